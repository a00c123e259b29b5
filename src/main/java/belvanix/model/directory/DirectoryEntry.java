/*
 * Abstract base for directory entries that carry metadata and are visible to scripts. Subclasses
 * define how an entry runs with its callbacks and how it prints itself.
 */
package belvanix.model.directory;

import belvanix.model.ObjectWithMetadatas;
import belvanix.script.ExpressionObject;

public abstract class DirectoryEntry extends ObjectWithMetadatas implements ExpressionObject {

	public static final String ONAME = "entry";

	public static final String ONAME_SELECTED = "selected" + ONAME;

	public abstract void run(Runnable callback, Runnable callbackInCaseOfSuccess);

	public abstract void run(Runnable callback);

	public abstract void dumpAsTxt(String tab);
}
