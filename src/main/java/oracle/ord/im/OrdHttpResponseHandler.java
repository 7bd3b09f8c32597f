/*
 * Streams stored media content into an HTTP servlet response. The media send methods check the
 * object and its connection, then write locally held content, stream a FILE source, or redirect
 * the client to an HTTP source. Each sendResponse variant first compares the client's
 * If-Modified-Since header with the content's update time and answers 304 with no body when the
 * client copy is current; otherwise it sets Content-Type, Content-Length and Last-Modified and
 * copies the content in bufferSize chunks, optionally entity-encoding text/html bodies. Request
 * and response must be set, by the constructor or the setters, before sending, and setMedia stores
 * the object that sendResponse() sends.
 */
package oracle.ord.im;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

public class OrdHttpResponseHandler
{
  /**
   * Chunk size in bytes used by sendResponseBody until setBufferSize replaces it.
   */
  public static final int DEFAULT_BUFFER_SIZE = 32768;
  private HttpServletRequest request;
  private HttpServletResponse response;
  private int bufferSize;
  private boolean multiBuffering;
  private Object mediaObject;
  /**
   * Recorded by setTypeLengthHeaders so the body copy can tell whether it is sending text/html; it
   * stays null until headers are set, so a direct sendResponseBody call before any sendResponse is
   * never encoded.
   */
  private String responseContentType;
  private boolean doEncode = false;
  /**
   * Characters that encodeHtml replaces, changed only through setEncoderCharSet.
   */
  private String encoderCharSet = "!\"%&'();<>";
  /**
   * Charset used both to decode each chunk and to re-encode it after replacement.
   */
  private String encoderEncoding = "ISO-8859-1";
  private static final String HTTP_IF_MODIFIED_SINCE = "If-Modified-Since";
  private static final String HTTP_LAST_MODIFIED = "Last-Modified";
  private static final String SOURCE_TYPE_FILE = "FILE";
  private static final String SOURCE_TYPE_HTTP = "HTTP";
  private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
  
  public OrdHttpResponseHandler()
  {
    this(null, null);
  }
  
  public OrdHttpResponseHandler(HttpServletRequest request, HttpServletResponse response)
  {
    this.request = request;
    this.response = response;
    this.bufferSize = DEFAULT_BUFFER_SIZE;
    this.multiBuffering = false;
  }
  
  /**
   * Returns true after setting status 304 when the client's date is at or after the update time,
   * e.g. header 10:00:00 against update 09:59:59; getDateHeader gives -1 when the header is
   * absent, so a missing header always means a full response. Callers have already checked that
   * response is set.
   */
  private boolean cacheIsUpToDate(Timestamp updateTime)
    throws OrdHttpResponseException
  {
    if (this.request == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(1));
    }
    long ifModifiedSince = this.request.getDateHeader(HTTP_IF_MODIFIED_SINCE);
    if ((ifModifiedSince != -1L) && (ifModifiedSince >= updateTime.getTime())) {
      this.response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return true;
    }
    // Last-Modified is sent only with a full response, giving the client the date to send back on
    // its next request.
    this.response.setDateHeader(HTTP_LAST_MODIFIED, updateTime.getTime());
    return false;
  }
  
  /**
   * Decodes the bytes, replaces each character found in charSet with a numeric entity, and encodes
   * again. The result is longer, e.g. "a<b" (3 chars) becomes "a&#60;b" (7 chars).
   */
  private byte[] encodeHtml(byte[] data, int offset, int length, String charSet, String encoding)
    throws IOException
  {
    String text = new String(data, offset, length, encoding);
    StringBuffer buffer = new StringBuffer(text);
    // Every entity is five characters long, so after a replacement the index skips past the
    // inserted text and never rescans it.
    int i = 0;
    while (i < buffer.length())
    {
      char c = buffer.charAt(i);
      if (charSet.indexOf(c) >= 0)
      {
        switch (c)
        {
        case '<': 
          buffer.replace(i, i + 1, "&#60;");
          break;
        case '>': 
          buffer.replace(i, i + 1, "&#62;");
          break;
        case '&': 
          buffer.replace(i, i + 1, "&#38;");
          break;
        case '"': 
          buffer.replace(i, i + 1, "&#34;");
          break;
        case '\'': 
          buffer.replace(i, i + 1, "&#39;");
          break;
        case '(': 
          buffer.replace(i, i + 1, "&#40;");
          break;
        case ')': 
          buffer.replace(i, i + 1, "&#41;");
          break;
        case '%': 
          buffer.replace(i, i + 1, "&#37;");
          break;
        case ';': 
          buffer.replace(i, i + 1, "&#59;");
          break;
        case '!': 
          buffer.replace(i, i + 1, "&#33;");
          break;
        default: 
          // characters in the set without an entity are dropped
          buffer.deleteCharAt(i);
          // Together with the following increment this leaves i unchanged, so the character that
          // moved into position i after the deletion is examined next.
          i -= 5;
        }
        i += 5;
      }
      else
      {
        i++;
      }
    }
    return buffer.toString().getBytes(encoding);
  }
  
  public void sendAudio(OrdAudio audio)
    throws ServletException, SQLException, IOException
  {
    if (audio == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(9));
    }
    if (audio.conn == null) {
      throw new OrdHttpResponseException(10);
    }
    if (audio.isLocal())
    {
      // A length of 0 means none is known here; the BLOB and BFILE overloads then measure the
      // content themselves.
      sendResponse(audio.getMimeType(), 0, audio.getContentReadOnly(), audio.getUpdateTime());
    }
    else
    {
      String sourceType = audio.getSourceType();
      if (sourceType.equalsIgnoreCase(SOURCE_TYPE_FILE)) {
        sendResponse(audio.getMimeType(), 0, audio.getBFILE(), audio.getUpdateTime());
      } else if (sourceType.equalsIgnoreCase(SOURCE_TYPE_HTTP)) {
        this.response.sendRedirect("http://" + audio.getSourceLocation() + "/" + audio.getSourceName());
      } else {
        // Any other source type fails, naming the type in the exception.
        throw new OrdHttpResponseException(4, sourceType);
      }
    }
  }
  
  public void sendDoc(OrdDoc doc)
    throws ServletException, SQLException, IOException
  {
    if (doc == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(9));
    }
    if (doc.conn == null) {
      throw new OrdHttpResponseException(10);
    }
    if (doc.isLocal())
    {
      // Unlike audio and video, documents pass their stored length, and 0 there still falls back
      // to the measured length.
      sendResponse(doc.getMimeType(), doc.getContentLength(), doc.getContentReadOnly(), doc.getUpdateTime());
    }
    else
    {
      String sourceType = doc.getSourceType();
      if (sourceType.equalsIgnoreCase(SOURCE_TYPE_FILE)) {
        sendResponse(doc.getMimeType(), doc.getContentLength(), doc.getBFILE(), doc.getUpdateTime());
      } else if (sourceType.equalsIgnoreCase(SOURCE_TYPE_HTTP)) {
        this.response.sendRedirect("http://" + doc.getSourceLocation() + "/" + doc.getSourceName());
      } else {
        throw new OrdHttpResponseException(4, sourceType);
      }
    }
  }
  
  public void sendImage(OrdImage image)
    throws ServletException, SQLException, IOException
  {
    if (image == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(9));
    }
    if (image.conn == null) {
      throw new OrdHttpResponseException(10);
    }
    if (image.isLocal())
    {
      sendResponse(image.getMimeType(), image.getContentLength(), image.getContentReadOnly(), image.getUpdateTime());
    }
    else
    {
      String sourceType = image.getSourceType();
      if (sourceType.equalsIgnoreCase(SOURCE_TYPE_FILE)) {
        sendResponse(image.getMimeType(), image.getContentLength(), image.getBFILE(), image.getUpdateTime());
      } else if (sourceType.equalsIgnoreCase(SOURCE_TYPE_HTTP)) {
        this.response.sendRedirect("http://" + image.getSourceLocation() + "/" + image.getSourceName());
      } else {
        throw new OrdHttpResponseException(4, sourceType);
      }
    }
  }
  
  public void sendResponse()
    throws ServletException, SQLException, IOException
  {
    if (this.mediaObject == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(9));
    }
    // setMedia only accepts these four types, so any non-null mediaObject matches one branch.
    if (this.mediaObject instanceof OrdImage) {
      sendImage((OrdImage)this.mediaObject);
    } else if (this.mediaObject instanceof OrdAudio) {
      sendAudio((OrdAudio)this.mediaObject);
    } else if (this.mediaObject instanceof OrdVideo) {
      sendVideo((OrdVideo)this.mediaObject);
    } else if (this.mediaObject instanceof OrdDoc) {
      sendDoc((OrdDoc)this.mediaObject);
    }
  }
  
  public void sendResponse(String mimeType, int contentLength, InputStream stream, Timestamp updateTime)
    throws ServletException, IOException
  {
    if (stream == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(13));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    // The cache check comes before the headers, because a 304 answer must carry no body or content
    // headers.
    if ((updateTime != null) && (cacheIsUpToDate(updateTime))) {
      return;
    }
    // With contentLength 0 no Content-Length is sent and the stream is copied until it ends.
    setTypeLengthHeaders(mimeType, contentLength);
    sendResponseBody(contentLength, stream);
  }
  
  public void sendResponse(String mimeType, int contentLength, BFILE bfile, Timestamp updateTime)
    throws ServletException, SQLException, IOException
  {
    if (bfile == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(12));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    if ((updateTime != null) && (cacheIsUpToDate(updateTime))) {
      return;
    }
    // The measured long length is narrowed to int before it becomes the header value and the copy
    // limit.
    if (contentLength == 0) {
      contentLength = (int)bfile.length();
    }
    setTypeLengthHeaders(mimeType, contentLength);
    sendResponseBody(contentLength, bfile);
  }
  
  public void sendResponse(String mimeType, int contentLength, BLOB blob, Timestamp updateTime)
    throws ServletException, SQLException, IOException
  {
    if (blob == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(11));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    if ((updateTime != null) && (cacheIsUpToDate(updateTime))) {
      return;
    }
    if (contentLength == 0) {
      contentLength = (int)blob.length();
    }
    setTypeLengthHeaders(mimeType, contentLength);
    sendResponseBody(contentLength, blob);
  }
  
  /**
   * Example: with bufferSize 32768 and contentLength 40000, the first read asks for up to 32768
   * bytes; if all 32768 arrive, 7232 remain and the next read is capped at 7232. If contentLength
   * is 1000, the buffer itself is only 1000 bytes. A read returning 0 or -1 ends the copy early
   * without error, even if fewer bytes than the declared length were sent.
   */
  public void sendResponseBody(int contentLength, InputStream stream)
    throws ServletException, IOException
  {
    if (stream == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(13));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    if (contentLength < 0) {
      throw new IllegalArgumentException();
    }
    // set while reading the source, so only read errors are rethrown and write errors to the client are ignored
    boolean reading = false;
    try
    {
      OutputStream outputStream = this.response.getOutputStream();
      int size = this.bufferSize;
      if ((size > contentLength) && (contentLength > 0)) {
        size = contentLength;
      }
      byte[] buffer = new byte[size];
      for (;;)
      {
        reading = true;
        // never reads past a known length, so a positive length stops the copy there
        int read = stream.read(buffer, 0, ((contentLength > 0) && (contentLength < size)) ? contentLength : size);
        reading = false;
        if (read <= 0) {
          return;
        }
        // Encoding applies only when it is switched on and the last headers declared text/html.
        if ((this.doEncode) && (this.responseContentType != null) && (this.responseContentType.trim().startsWith("text/html")))
        {
          byte[] encoded = encodeHtml(buffer, 0, read, this.encoderCharSet, this.encoderEncoding);
          outputStream.write(encoded, 0, encoded.length);
        }
        else
        {
          outputStream.write(buffer, 0, read);
        }
        if (contentLength > 0)
        {
          contentLength -= read;
          if (contentLength == 0) {
            return;
          }
        }
      }
    }
    catch (IOException e)
    {
      // A failed write to the client is swallowed and the method returns normally; the finally
      // block closes the stream in every case, so the caller's stream is always consumed and
      // closed.
      if (reading) {
        throw e;
      }
    }
    finally
    {
      stream.close();
    }
  }
  
  public void sendResponseBody(int contentLength, BFILE bfile)
    throws ServletException, SQLException, IOException
  {
    if (bfile == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(12));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    // The BFILE must be opened before its stream is read, and the finally block closes it again
    // even when the copy fails; the nested call closes the stream itself first.
    bfile.openFile();
    try
    {
      sendResponseBody(contentLength, bfile.getBinaryStream());
    }
    finally
    {
      bfile.closeFile();
    }
  }
  
  public void sendResponseBody(int contentLength, BLOB blob)
    throws ServletException, SQLException, IOException
  {
    if (blob == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(11));
    }
    if (this.response == null) {
      throw new IllegalStateException(OrdHttpMessage.getMessage(2));
    }
    // The nested call closes the BLOB's stream when the copy ends.
    sendResponseBody(contentLength, blob.getBinaryStream());
  }
  
  public void sendVideo(OrdVideo video)
    throws ServletException, SQLException, IOException
  {
    if (video == null) {
      throw new NullPointerException(OrdHttpMessage.getMessage(9));
    }
    if (video.conn == null) {
      throw new OrdHttpResponseException(10);
    }
    if (video.isLocal())
    {
      // Video, like audio, always passes 0 and relies on the overload to measure the length.
      sendResponse(video.getMimeType(), 0, video.getContentReadOnly(), video.getUpdateTime());
    }
    else
    {
      String sourceType = video.getSourceType();
      if (sourceType.equalsIgnoreCase(SOURCE_TYPE_FILE)) {
        sendResponse(video.getMimeType(), 0, video.getBFILE(), video.getUpdateTime());
      } else if (sourceType.equalsIgnoreCase(SOURCE_TYPE_HTTP)) {
        this.response.sendRedirect("http://" + video.getSourceLocation() + "/" + video.getSourceName());
      } else {
        throw new OrdHttpResponseException(4, sourceType);
      }
    }
  }
  
  public void setBufferSize(int bufferSize)
    throws IllegalArgumentException
  {
    // Zero and negative sizes are rejected; a new size takes effect on the next body copy.
    if (bufferSize > 0) {
      this.bufferSize = bufferSize;
    } else {
      throw new IllegalArgumentException();
    }
  }
  
  public void setEncodeHtml(boolean doEncode)
  {
    this.doEncode = doEncode;
  }
  
  private void setEncoderCharSet(String encoderCharSet, String encoderEncoding)
  {
    if (encoderCharSet != null) {
      this.encoderCharSet = encoderCharSet;
    }
    if (encoderEncoding != null) {
      this.encoderEncoding = encoderEncoding;
    }
  }
  
  /**
   * These setters go straight to the servlet response with no null check, so a response must be
   * set first, and they must run before the body is written, since the servlet container ignores
   * headers once the response is committed.
   */
  public void setHeader(String name, int value)
  {
    this.response.setIntHeader(name, value);
  }
  
  public void setHeader(String name, long date)
  {
    this.response.setDateHeader(name, date);
  }
  
  public void setHeader(String name, String value)
  {
    this.response.setHeader(name, value);
  }
  
  public void setMedia(OrdAudio mediaObject)
  {
    // Each setMedia call replaces the previous object; sendResponse() sends only the last one set.
    this.mediaObject = mediaObject;
  }
  
  public void setMedia(OrdDoc mediaObject)
  {
    this.mediaObject = mediaObject;
  }
  
  public void setMedia(OrdImage mediaObject)
  {
    this.mediaObject = mediaObject;
  }
  
  public void setMedia(OrdVideo mediaObject)
  {
    this.mediaObject = mediaObject;
  }
  
  public void setServletRequest(HttpServletRequest request)
  {
    this.request = request;
  }
  
  public void setServletResponse(HttpServletResponse response)
  {
    this.response = response;
  }
  
  private void setTypeLengthHeaders(String contentType, int contentLength)
  {
    // A null or empty type falls back to application/octet-stream.
    if ((contentType == null) || (contentType.length() == 0)) {
      contentType = APPLICATION_OCTET_STREAM;
    }
    this.responseContentType = contentType;
    this.response.setContentType(contentType);
    // encoded HTML changes the length, so no Content-Length is sent for it
    if ((contentLength > 0) && ((!this.doEncode) || (!contentType.trim().startsWith("text/html")))) {
      this.response.setContentLength(contentLength);
    } else if (contentLength < 0) {
      throw new IllegalArgumentException();
    }
  }
}
