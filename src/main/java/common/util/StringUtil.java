package common.util;

/**
 * String helpers.
 */
public class StringUtil {
	/**
	 * True for a non-empty string of the digits 0 to 9 only.
	 */
	public static boolean isNumeric(String pString) {
		return pString != null && pString.matches("[0-9]+");
	}
}
