package common.utils;

/**
 * Useful computation related to boolean type and conversion.
 * 
 */
public class BooleanUtils {

	/**
	 * Obtain the boolean value corresponding to a string representation.
	 * 
	 * @param s
	 *            string containing a boolean value
	 * @param def
	 *            default value
	 * @return the corresponding boolean type
	 */
	public static boolean booleanValue(String s, boolean def) {
		s = s != null ? s.trim() : "";

		if (!s.isEmpty()) {
			// Only values opposite to def are recognised; anything else, including unknown text,
			// returns def, e.g. ("maybe", true) gives true.
			if (def) {
				if ("no".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s)
						|| "0.0".equalsIgnoreCase(s)) {
					return false;
				}
			} else {
				if ("yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)
						|| "1.0".equalsIgnoreCase(s)) {
					return true;
				}
			}
		}
		return def;
	}

}
