/*
 * Checked exception that ICForm's read and save methods throw, keeping an error code, a
 * description and the underlying exception in its own fields.
 */
package form.icf5992;

          /**#9&&**********************************************************************************************
          * ICFormExceptions are thrown by <I>public void vReadData(String fyl)</I> and
          * <I>public void vSaveFile(String fyl)</I> of class ICForm
          ***************************************************************************************************
          *
          * @see ICForm#vReadData
          * @see ICForm#vSaveFile
          ***************************************************************************************************
          **/
public class ICFormException extends Exception
	{
	private String desc;
	private int err;
	private Exception exp;
	private static final int ICF_ERROR = 0;

	/**
	 * Nothing is passed to the Exception superclass, so getMessage and getCause return null;
	 * callers read getDescription and getPropagatedException instead.
	 */
	public ICFormException(int errorCode, String description, Exception origException)
		{
		desc = description;
		err = errorCode;
		exp = origException;
		}

	public ICFormException(int errorCode, String description)
		{
		this(errorCode, description, null);
		}

	public String getDescription()
		{
		return desc;
		}

	public int getErrorCode()
		{
		return err;
		}

	public Exception getPropagatedException()
		{
		return exp;
		}
	}

/**  end class   **/
/**************************************************************************************************/
