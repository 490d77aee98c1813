package common.util;

/**
 * Checked exception that DBAccess and EmailUtil throw in place of the JDBC and mail exceptions;
 * it keeps the message and the stack trace of the exception it stands for.
 */
public class BusinessException extends Exception {
	public BusinessException(String pMessage, StackTraceElement[] pStackTrace) {
		super(pMessage);
		setStackTrace(pStackTrace);
	}
}
