/*
 * Adapts the servlet response handler to JSP pages by taking the request and response from a
 * PageContext and, before each send, clearing whatever the page has buffered in its output so that
 * only the media body reaches the client. Each overridden send method calls clearOutput first and
 * then delegates to the superclass. A page context must be supplied, by the one-argument
 * constructor or setPageContext, before any send, or clearOutput throws IllegalStateException.
 */
package oracle.ord.im;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

public class OrdHttpJspResponseHandler
  extends OrdHttpResponseHandler
{
  /**
   * Null until a page context is supplied; clearOutput refuses to run while it is null.
   */
  private PageContext pageContext;
  
  /**
   * Leaves request, response and page context all unset, so setPageContext must be called before
   * any send method.
   */
  public OrdHttpJspResponseHandler()
  {
    this.pageContext = null;
  }
  
  public OrdHttpJspResponseHandler(PageContext pageContext)
  {
    super((HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());
    this.pageContext = pageContext;
  }
  
  /**
   * Discards template text the JSP has already written to its buffer, which would otherwise be
   * mixed into the media bytes; the JSP writer's clear throws IOException if that buffer has
   * already been flushed.
   */
  private void clearOutput()
    throws OrdHttpResponseException, IOException
  {
    if (this.pageContext != null) {
      this.pageContext.getOut().clear();
    } else {
      throw new IllegalStateException(OrdHttpMessage.getMessage(6));
    }
  }
  
  public void sendAudio(OrdAudio audio)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    // The superclass then calls sendResponse, which is overridden here, so the page buffer is
    // cleared a second time before the body is written.
    super.sendAudio(audio);
  }
  
  public void sendDoc(OrdDoc doc)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendDoc(doc);
  }
  
  public void sendImage(OrdImage image)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendImage(image);
  }
  
  public void sendResponse()
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendResponse();
  }
  
  public void sendResponse(String mimeType, int contentLength, InputStream stream, Timestamp updateTime)
    throws ServletException, IOException
  {
    clearOutput();
    super.sendResponse(mimeType, contentLength, stream, updateTime);
  }
  
  public void sendResponse(String mimeType, int contentLength, BFILE bfile, Timestamp updateTime)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendResponse(mimeType, contentLength, bfile, updateTime);
  }
  
  public void sendResponse(String mimeType, int contentLength, BLOB blob, Timestamp updateTime)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendResponse(mimeType, contentLength, blob, updateTime);
  }
  
  public void sendVideo(OrdVideo video)
    throws ServletException, SQLException, IOException
  {
    clearOutput();
    super.sendVideo(video);
  }
  
  /**
   * Replaces request, response and page context together so that the superclass and clearOutput
   * work on the same page.
   */
  public void setPageContext(PageContext pageContext)
  {
    setServletRequest((HttpServletRequest)pageContext.getRequest());
    setServletResponse((HttpServletResponse)pageContext.getResponse());
    this.pageContext = pageContext;
  }
}
