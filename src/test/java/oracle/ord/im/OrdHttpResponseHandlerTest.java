/*
 * Drives OrdHttpResponseHandler and OrdHttpJspResponseHandler through Spring's mock request,
 * response and page objects, checking status, headers and body for each way of sending: by media
 * object, by source type, by a raw BLOB or stream, and with HTML escaping. Each test starts from
 * newExchange and calls it again between sends, because the mock response keeps whatever was
 * written to it.
 */
package oracle.ord.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialBlob;

import oracle.sql.BLOB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Calls the handlers as a servlet or JSP page would, with mock requests and responses.
 */
class OrdHttpResponseHandlerTest
{
  /**
   * Every method of this proxy returns null; it only has to be a non-null connection so the
   * handler's connection check passes.
   */
  private static final Connection CONN = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> null);
  /**
   * A whole number of seconds, so it survives the Last-Modified header, which carries no
   * milliseconds, and compares equal in assertSent.
   */
  private static final Timestamp TIME = new Timestamp(1700000000000L);
  private MockHttpServletRequest request;
  private MockHttpServletResponse response;
  private OrdHttpResponseHandler handler;
  @TempDir
  Path dir;

  @BeforeEach
  void newExchange()
  {
    this.request = new MockHttpServletRequest();
    this.response = new MockHttpServletResponse();
    this.handler = new OrdHttpResponseHandler(this.request, this.response);
  }

  private static BLOB blob(String text)
    throws Exception
  {
    // ISO-8859-1 gives one byte per character, so BLOB lengths equal string lengths, e.g. "audio"
    // is 5 bytes.
    return new BLOB(new SerialBlob(text.getBytes("ISO-8859-1")));
  }

  private void assertSent(String type, int length, String body)
    throws Exception
  {
    assertEquals(200, this.response.getStatus());
    assertEquals(type, this.response.getContentType());
    assertEquals(length, this.response.getContentLength());
    assertEquals(body, this.response.getContentAsString());
    assertEquals(TIME.getTime(), this.response.getDateHeader("Last-Modified"));
  }

  @Test
  void sendsEachKindSetAsMedia()
    throws Exception
  {
    // Image and document send the object's length, here shorter than the BLOB; audio and video the BLOB's.
    this.handler.setMedia(new OrdImage(CONN, "image/png", 3, blob("image"), null, null, null, TIME));
    this.handler.sendResponse();
    assertSent("image/png", 3, "ima");
    newExchange();
    this.handler.setMedia(new OrdDoc(CONN, "text/plain", 3, blob("document"), null, null, null, TIME));
    this.handler.sendResponse();
    assertSent("text/plain", 3, "doc");
    newExchange();
    this.handler.setMedia(new OrdAudio(CONN, "audio/wav", blob("audio"), null, null, null, TIME));
    this.handler.sendResponse();
    assertSent("audio/wav", 5, "audio");
    newExchange();
    this.handler.setMedia(new OrdVideo(CONN, "video/mp4", blob("video"), null, null, null, TIME));
    this.handler.sendResponse();
    assertSent("video/mp4", 5, "video");
  }

  @Test
  void readsFileSourcesRedirectsHttpAndRejectsTheRest()
    throws Exception
  {
    // The file is 11 bytes; sendVideo with a FILE source reads it from the directory and name
    // through a BFILE, and the length comes from the file.
    Files.write(this.dir.resolve("clip.mp4"), "from a file".getBytes("ISO-8859-1"));
    this.handler.sendVideo(new OrdVideo(CONN, "video/mp4", null, "FILE", this.dir.toString(), "clip.mp4", TIME));
    assertSent("video/mp4", 11, "from a file");
    newExchange();
    this.handler.sendImage(new OrdImage(CONN, "image/png", 0, null, "HTTP", "example.com/media", "a.png", TIME));
    assertEquals("http://example.com/media/a.png", this.response.getRedirectedUrl());
    OrdAudio ftp = new OrdAudio(CONN, "audio/wav", null, "FTP", "host", "a.wav", TIME);
    // FTP is refused with message 4, whose text names the source type.
    assertTrue(assertThrows(OrdHttpResponseException.class, () -> this.handler.sendAudio(ftp)).getMessage().contains("FTP"));
    // Local content with a null connection is refused with message 10.
    OrdDoc unread = new OrdDoc(null, "text/plain", 0, blob("doc"), null, null, null, TIME);
    assertEquals(OrdHttpMessage.getMessage(10), assertThrows(OrdHttpResponseException.class, () -> this.handler.sendDoc(unread)).getMessage());
    // A handler with no media set fails with NullPointerException, not with message 9.
    assertThrows(NullPointerException.class, () -> new OrdHttpResponseHandler(this.request, this.response).sendResponse());
  }

  @Test
  void answersConditionalRequestsAndDefaultsTheType()
    throws Exception
  {
    // If-Modified-Since equal to the update time gives 304 and an empty body.
    this.request.addHeader("If-Modified-Since", TIME.getTime());
    this.handler.sendResponse("text/plain", 0, blob("body"), TIME);
    assertEquals(304, this.response.getStatus());
    assertEquals("", this.response.getContentAsString());
    newExchange();
    // One second older than the update time, so the full body is sent; the null MIME type falls
    // back to application/octet-stream.
    this.request.addHeader("If-Modified-Since", TIME.getTime() - 1000);
    this.handler.sendResponse(null, 4, new ByteArrayInputStream("body".getBytes()), TIME);
    assertSent("application/octet-stream", 4, "body");
    newExchange();
    // An empty type also falls back, and a null update time leaves out Last-Modified.
    this.handler.sendResponse("", 4, new ByteArrayInputStream("body".getBytes()), null);
    assertEquals("application/octet-stream", this.response.getContentType());
    assertNull(this.response.getHeader("Last-Modified"));
    // The no-argument handler has no request or response, so sending throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new OrdHttpResponseHandler().sendResponse("text/plain", 4, blob("body"), TIME));
  }

  @Test
  void escapesHtmlBodiesAndSendsNoLength()
    throws Exception
  {
    // With escaping on, each of < > ! " % & ' ( ) ; becomes a decimal character reference, and no
    // Content-Length is sent.
    this.handler.setEncodeHtml(true);
    this.handler.sendResponse("text/html", 0, blob("a<b>!\"%&'();"), TIME);
    assertEquals("a&#60;b&#62;&#33;&#34;&#37;&#38;&#39;&#40;&#41;&#59;", this.response.getContentAsString());
    assertNull(this.response.getHeader("Content-Length"));
  }

  @Test
  void copiesInBlocksUpToTheLengthAndClosesTheStream()
    throws Exception
  {
    // A file stream is used because reading it after close throws IOException, which shows the
    // handler closed it.
    InputStream stream = new FileInputStream(Files.write(this.dir.resolve("body"), "0123456789".getBytes()).toFile());
    // A 3-byte buffer copies the 10 bytes in reads of 3, 3, 3 and 1; length 0 means copy to the
    // end.
    this.handler.setBufferSize(3);
    this.handler.sendResponseBody(0, stream);
    assertEquals("0123456789", this.response.getContentAsString());
    assertThrows(IOException.class, stream::read);
    this.response.reset();
    // Length 5 stops the copy after "01234" though the stream holds more.
    this.handler.sendResponseBody(5, new ByteArrayInputStream("0123456789".getBytes()));
    assertEquals("01234", this.response.getContentAsString());
    // A negative length and a zero buffer size are both rejected.
    assertThrows(IllegalArgumentException.class, () -> this.handler.sendResponseBody(-1, stream));
    assertThrows(IllegalArgumentException.class, () -> this.handler.setBufferSize(0));
  }

  @Test
  void setsHeadersOfEachForm()
  {
    // The int, long and String overloads: the int is written as text, the long as a date header.
    this.handler.setHeader("Max-Forwards", 3);
    this.handler.setHeader("Expires", TIME.getTime());
    this.handler.setHeader("Cache-Control", "no-cache");
    assertEquals("3", this.response.getHeader("Max-Forwards"));
    assertEquals(TIME.getTime(), this.response.getDateHeader("Expires"));
    assertEquals("no-cache", this.response.getHeader("Cache-Control"));
  }

  @Test
  void jspHandlerDiscardsThePageOutput()
    throws Exception
  {
    // Page output written before sendResponse does not appear in the body, so the JSP handler
    // discards it.
    MockPageContext page = new MockPageContext(null, this.request, this.response);
    page.getOut().print("<p>markup</p>");
    new OrdHttpJspResponseHandler(page).sendResponse("text/plain", 0, blob("media"), TIME);
    assertEquals("media", this.response.getContentAsString());
    OrdHttpJspResponseHandler noPage = new OrdHttpJspResponseHandler();
    // Without a page context sending throws IllegalStateException with message 6.
    assertEquals(OrdHttpMessage.getMessage(6), assertThrows(IllegalStateException.class, () -> noPage.sendResponse("text/plain", 0, blob("media"), TIME)).getMessage());
  }
}
