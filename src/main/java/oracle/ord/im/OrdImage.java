/*
 * Image media object: OrdMedia's fields plus a caller-given length, which the test shows is sent
 * instead of the BLOB's length, so 3 over a 5-byte BLOB sends 3 bytes.
 */
package oracle.ord.im;

import java.sql.Connection;
import java.sql.Timestamp;

import oracle.sql.BLOB;

/**
 * An image read from the database; it also knows its content length.
 */
public class OrdImage
  extends OrdMedia
{
  private int contentLength;

  public OrdImage(Connection conn, String mimeType, int contentLength, BLOB content, String sourceType, String sourceLocation, String sourceName, Timestamp updateTime)
  {
    super(conn, mimeType, content, sourceType, sourceLocation, sourceName, updateTime);
    this.contentLength = contentLength;
  }

  public int getContentLength()
  {
    return this.contentLength;
  }
}
