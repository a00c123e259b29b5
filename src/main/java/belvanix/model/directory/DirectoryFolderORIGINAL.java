/*
 * Folder-type directory entry that also acts as a script context. Its name set lets script
 * expressions reach it as folder, entry or selectedentry. The one-argument run passes null as the
 * success callback to the two-argument form.
 */
package belvanix.model.directory;

import belvanix.script.ScriptContext;

import java.util.Collection;
import java.util.HashSet;

public class DirectoryFolderORIGINAL extends DirectoryEntry implements ScriptContext {

	public static final String ONAME = "folder";
	public static final Collection<String> ONAMES = new HashSet<>();
	static {
		ONAMES.add(ONAME);
		ONAMES.add(DirectoryEntry.ONAME);
		ONAMES.add(ONAME_SELECTED);
	}

	/**
	 * Package-private link to the enclosing folder; it starts as null.
	 */
	DirectoryFolderORIGINAL parentFolder = null;

	public DirectoryFolderORIGINAL() {
	}

	@Override
	public void dumpAsTxt(String tab) {
	}

	@Override
	public void run(Runnable callback) {
		run(callback, null);
	}

	@Override
	public void run(Runnable callback, Runnable callbackInCaseOfSuccess) {
	}

	@Override
	public Collection<String> getObjectNames() {
		return ONAMES;
	}
}
