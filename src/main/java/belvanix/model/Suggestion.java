/*
 * Keeps the directory item to suggest in the script engine under "itemforsuggestion" and tells
 * DirectoryFolder that this dynamic value changed.
 */
package belvanix.model;

import belvanix.model.directory.DirectoryFolder;
import belvanix.model.directory.DirectoryItem;
import belvanix.script.Script;

public class Suggestion {

	private static Suggestion suggestion = null;

	public static Suggestion get() {
		if (suggestion == null) {
			suggestion = new Suggestion();
		}

		return suggestion;
	}

	public void set(DirectoryItem item) {
		DirectoryItem scriptItem = null;
		Object scriptObj = Script.get().get("itemforsuggestion");
		// A stored value of any other type counts as no current item, so it is replaced.
		if (scriptObj != null && scriptObj instanceof DirectoryItem) {
			scriptItem = (DirectoryItem) scriptObj;
		}
		// Only notify when the suggested item actually changes
		if (scriptItem == null || scriptItem != item) {
			Script.get().add("itemforsuggestion", item);

			DirectoryFolder.dynamicDataChanged("itemforsuggestion");
		}
	}
}
