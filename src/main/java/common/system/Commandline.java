package common.system;

import java.util.ArrayList;

/**
 * Splits a command line into its parts.
 * 
 */
public class Commandline {

	/**
	 * Splits on blanks; a single- or double-quoted part stays whole without its quotes, and an
	 * empty quoted part gives an empty string.
	 */
	public static ArrayList<String> translateCommandline(String line) {
		ArrayList<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inPart = false;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				inPart = true;
			} else if (Character.isWhitespace(c)) {
				if (inPart) {
					parts.add(current.toString());
					current.setLength(0);
					inPart = false;
				}
			} else {
				current.append(c);
				inPart = true;
			}
		}
		if (inPart) {
			parts.add(current.toString());
		}
		return parts;
	}
}
