/*
 * A ServletException whose text is a numbered message with its arguments filled in.
 */
package oracle.ord.im;

import javax.servlet.ServletException;

/**
 * Thrown by the HTTP handlers with a numbered message from OrdHttpMessage.
 */
public class OrdHttpResponseException
  extends ServletException
{
  public OrdHttpResponseException(int number, Object... arguments)
  {
    // Number 4 with the argument "FTP" gives "unrecognized source type: FTP".
    super(String.format(OrdHttpMessage.getMessage(number), arguments));
  }
}
