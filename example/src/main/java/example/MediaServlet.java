/*
 * Answers GET /media?id=N from one database row: doGet wraps the exchange in an
 * OrdHttpResponseHandler, and send looks the row up, builds an OrdImage, OrdAudio, OrdVideo or
 * OrdDoc from its kind column, sets it on the handler and has the handler write the response. The
 * connection is opened per request and handed to the media object, so it stays open until
 * sendResponse returns.
 */
package example;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.ord.im.OrdAudio;
import oracle.ord.im.OrdDoc;
import oracle.ord.im.OrdHttpResponseHandler;
import oracle.ord.im.OrdImage;
import oracle.ord.im.OrdVideo;
import oracle.sql.BLOB;

/**
 * Serves the media row /media?id=N. The JDBC URL is the system property media.url; by default an
 * in-memory H2 database is built from WEB-INF/media.sql for each connection.
 */
@WebServlet("/media")
public class MediaServlet
  extends HttpServlet
{
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    send(request, response, new OrdHttpResponseHandler(request, response));
  }

  /**
   * Reads the row named by the request's id, gives its media object to the handler and sends it;
   * an id with no row answers 404.
   */
  public static void send(HttpServletRequest request, HttpServletResponse response, OrdHttpResponseHandler handler)
    throws ServletException, IOException
  {
    String dir = request.getServletContext().getRealPath("/WEB-INF");
    // With no media.url set, an unnamed in-memory H2 database is opened, which is new and private
    // to each connection; its INIT sets @DIR to the WEB-INF path and then runs media.sql, the two
    // commands split by the escaped semicolon.
    String url = System.getProperty("media.url", "jdbc:h2:mem:;INIT=SET @DIR='" + dir + "'\\;RUNSCRIPT FROM '" + dir + "/media.sql'");
    try (Connection conn = DriverManager.getConnection(url);
         PreparedStatement statement = conn.prepareStatement("SELECT * FROM media WHERE id = ?"))
    {
      // A missing id parameter binds SQL NULL, which matches no row and so answers 404.
      statement.setString(1, request.getParameter("id"));
      try (ResultSet row = statement.executeQuery())
      {
        if (!row.next())
        {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        String kind = row.getString("kind");
        String mimeType = row.getString("mime_type");
        Blob blob = row.getBlob("content");
        // A NULL content column leaves content null, so the media object is not local and the
        // handler goes by its source fields instead.
        BLOB content = (blob == null) ? null : new BLOB(blob);
        int length = row.getInt("content_length");
        String sourceType = row.getString("source_type");
        String location = row.getString("source_location");
        String name = row.getString("source_name");
        Timestamp updateTime = row.getTimestamp("update_time");
        // Only image, audio and video are matched; any other kind is sent as a document. Audio and
        // video take no length column.
        if (kind.equals("image")) {
          handler.setMedia(new OrdImage(conn, mimeType, length, content, sourceType, location, name, updateTime));
        } else if (kind.equals("audio")) {
          handler.setMedia(new OrdAudio(conn, mimeType, content, sourceType, location, name, updateTime));
        } else if (kind.equals("video")) {
          handler.setMedia(new OrdVideo(conn, mimeType, content, sourceType, location, name, updateTime));
        } else {
          handler.setMedia(new OrdDoc(conn, mimeType, length, content, sourceType, location, name, updateTime));
        }
        // Called inside the try so the result set and connection are still open while the content
        // is read.
        handler.sendResponse();
      }
    }
    catch (SQLException e)
    {
      throw new ServletException(e);
    }
  }
}
