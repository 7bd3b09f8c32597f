/*
 * Reads a local file directly, not through the database as the driver's BFILE does.
 */
package oracle.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Stand-in for the database driver's BFILE type: a file outside the database, named by a directory
 * (here a plain path) and a file name. openFile opens it for getBinaryStream, closeFile closes it.
 */
public class BFILE
{
  private File file;
  private InputStream stream;

  public BFILE(String directory, String name)
  {
    this.file = new File(directory, name);
  }

  public void openFile()
    throws SQLException
  {
    try
    {
      this.stream = new FileInputStream(this.file);
    }
    catch (IOException e)
    {
      throw new SQLException("cannot open " + this.file, e);
    }
  }

  public InputStream getBinaryStream()
    throws SQLException
  {
    return this.stream;
  }

  public void closeFile()
    throws SQLException
  {
    try
    {
      this.stream.close();
    }
    catch (IOException e)
    {
      throw new SQLException(e);
    }
    this.stream = null;
  }

  public long length()
    throws SQLException
  {
    return this.file.length();
  }
}
