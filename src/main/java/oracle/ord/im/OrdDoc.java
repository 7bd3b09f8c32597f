/*
 * Document media object: OrdMedia's fields plus a caller-given length, which the test shows is
 * sent as the response length even when shorter than the BLOB.
 */
package oracle.ord.im;

import java.sql.Connection;
import java.sql.Timestamp;

import oracle.sql.BLOB;

/**
 * A document read from the database; it also knows its content length.
 */
public class OrdDoc
  extends OrdMedia
{
  private int contentLength;

  public OrdDoc(Connection conn, String mimeType, int contentLength, BLOB content, String sourceType, String sourceLocation, String sourceName, Timestamp updateTime)
  {
    super(conn, mimeType, content, sourceType, sourceLocation, sourceName, updateTime);
    this.contentLength = contentLength;
  }

  public int getContentLength()
  {
    return this.contentLength;
  }
}
