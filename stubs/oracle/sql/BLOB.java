/*
 * Unlike the driver's BLOB, it needs no database connection.
 */
package oracle.sql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Stand-in for the database driver's BLOB type: it wraps a java.sql.Blob and hands the calls the
 * library makes on to it.
 */
public class BLOB
{
  private Blob blob;

  public BLOB(Blob blob)
  {
    this.blob = blob;
  }

  public long length()
    throws SQLException
  {
    return this.blob.length();
  }

  public InputStream getBinaryStream()
    throws SQLException
  {
    return this.blob.getBinaryStream();
  }
}
