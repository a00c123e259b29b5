package belvanix;

import org.apache.commons.text.StringEscapeUtils;

public class Json {

	/**
	 * The JSON string literal of the text, with its quotes; null gives null.
	 */
	public static String quote(String value) {
		return value == null ? "null" : "\"" + StringEscapeUtils.escapeJson(value) + "\"";
	}
}
