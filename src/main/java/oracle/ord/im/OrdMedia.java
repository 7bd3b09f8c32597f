/*
 * Holds the fields every media kind shares, all set once in the constructor and only read
 * afterwards. The handlers use isLocal to choose between the BLOB content and the source fields,
 * and getBFILE to reach a FILE source.
 */
package oracle.ord.im;

import java.sql.Connection;
import java.sql.Timestamp;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

/**
 * What the media types share: a media object read from the database over conn. Its content is
 * either held in the database as a BLOB (local) or named by a source type, location and name.
 */
abstract class OrdMedia
{
  /**
   * Package-private rather than private; the test shows that a null conn makes sending local
   * content fail with message 10.
   */
  Connection conn;
  private String mimeType;
  private BLOB content;
  private String sourceType;
  private String sourceLocation;
  private String sourceName;
  private Timestamp updateTime;

  OrdMedia(Connection conn, String mimeType, BLOB content, String sourceType, String sourceLocation, String sourceName, Timestamp updateTime)
  {
    this.conn = conn;
    this.mimeType = mimeType;
    this.content = content;
    this.sourceType = sourceType;
    this.sourceLocation = sourceLocation;
    this.sourceName = sourceName;
    this.updateTime = updateTime;
  }

  /**
   * True when the content is held in the database.
   */
  public boolean isLocal()
  {
    // Decided by the content alone: a non-null BLOB counts as local even when source fields are
    // also set.
    return this.content != null;
  }

  public String getMimeType()
  {
    return this.mimeType;
  }

  public BLOB getContentReadOnly()
  {
    return this.content;
  }

  public String getSourceType()
  {
    return this.sourceType;
  }

  public String getSourceLocation()
  {
    return this.sourceLocation;
  }

  public String getSourceName()
  {
    return this.sourceName;
  }

  public Timestamp getUpdateTime()
  {
    return this.updateTime;
  }

  /**
   * The file of a FILE source: the source location is its directory, the source name its file.
   */
  public BFILE getBFILE()
  {
    // Builds a new, unopened BFILE on every call; it must be opened before its stream can be read.
    return new BFILE(this.sourceLocation, this.sourceName);
  }
}
