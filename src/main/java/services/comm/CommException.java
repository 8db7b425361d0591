package services.comm;

/**
 * An exception thrown specifically when communication errors occur.
 */
public class CommException extends Exception
{
  /**
   * The original, underlying Exception.
   */
  private Throwable origException;

  /**
   * Construct an exception based on another exception.
   * @param origException The exception that caused this CommException to be
   * thrown.
   */
  public CommException(String description, Throwable origException)
  {
    super(description);
    this.origException = origException;
  }

  /**
   * Construct an exception based on another exception.
   * @param origException The exception that caused this CommException to be
   * thrown.
   */
  public CommException(Throwable origException)
  {
    // A null origException throws NullPointerException here, because its message is read before
    // delegating.
    this(origException.getMessage(), origException);
  }

  /**
   * Construct an exception based on a message.  No original exception.
   * @param description The reason why this CommException was thrown.
   */
  public CommException(String description)
  {
    // getOrigException returns null for exceptions built this way.
    this(description, null);
  }

  /**
   * Return the Throwable which caused this Exception to be thrown.
   */
  public Throwable getOrigException()
  {
    return origException;
  }
}
