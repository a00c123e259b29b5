package common.utils;

/**
 * Useful functions on strings.
 * 
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean areEqual(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * The number in the text, or the default when the text is no number.
	 */
	public static double asDouble(String s, double def) {
		try {
			return isEmpty(s) ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/**
	 * Two lower-case hex characters per byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
