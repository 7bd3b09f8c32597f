/*
 * Looks message text up by number as an array index; numbers whose slot is null have no text.
 */
package oracle.ord.im;

/**
 * The numbered messages of the HTTP handlers. A %s in a message takes the argument given with the
 * number.
 */
public class OrdHttpMessage
{
  private static final String[] MESSAGES = {
    null,
    "no servlet request has been set",
    "no servlet response has been set",
    null,
    "unrecognized source type: %s",
    null,
    "no page context has been set",
    null,
    null,
    "no media object has been set",
    "the media object has no database connection",
    "the BLOB is null",
    "the BFILE is null",
    "the InputStream is null"
  };

  public static String getMessage(int number)
  {
    // A number outside 0 to 13 throws ArrayIndexOutOfBoundsException.
    return OrdHttpMessage.MESSAGES[number];
  }
}
