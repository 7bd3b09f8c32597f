/*
 * Video media object: hands every field to OrdMedia and keeps no length, so the BLOB's own length
 * is what gets sent.
 */
package oracle.ord.im;

import java.sql.Connection;
import java.sql.Timestamp;

import oracle.sql.BLOB;

/**
 * A video read from the database; its length is taken from the content itself.
 */
public class OrdVideo
  extends OrdMedia
{
  public OrdVideo(Connection conn, String mimeType, BLOB content, String sourceType, String sourceLocation, String sourceName, Timestamp updateTime)
  {
    super(conn, mimeType, content, sourceType, sourceLocation, sourceName, updateTime);
  }
}
