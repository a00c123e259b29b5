package common.utils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Useful functions on files.
 * 
 */
public class MyFileUtils {

	/**
	 * Get drive letter (window only).
	 * 
	 * @return the letter, or empty string if none/directory/applet
	 */
	public static String getDriveLetter(File file) {

		if (file == null) {
			return "";
		}
		String path = file.getPath();

		if (path.startsWith("jar:")) {
			// URL prefixes are removed before FilenameUtils.getPrefix, which returns e.g. "C:\"
			// for "C:\a" and "/" for "/a", not just the letter.
			path = path.replaceFirst("jar:", "");
		}

		if (path.startsWith("file:")) {
			path = path.replaceFirst("file:", "");
		}

		if (path.length() > 0) {
			String prefix = FilenameUtils.getPrefix(path);
			return prefix;
		}
		return "";
	}

	/**
	 * Get the extension of a filename, ex ".csv".
	 * 
	 * @param pFileName
	 * @return
	 */
	public static String getExtension(String pFileName) {
		// Only the name counts, e.g. "dir.v2/file" gives ""; with no dot the extension is empty.
		String lName = new File(pFileName).getName();
		int lIndex = lName.lastIndexOf(".");
		if (lIndex >= 0) {
			return lName.substring(lIndex, lName.length());
		}

		return "";
	}

	/**
	 * Get the base name of a filename.
	 * 
	 * @param pFileName
	 * @return
	 */
	public static String getBasename(String pFileName) {
		if (pFileName != null) {
			// Directory parts are dropped first, and only the last extension is removed, e.g.
			// "a/b.tar.gz" gives "b.tar".
			pFileName = new File(pFileName).getName();
			int lIndex = pFileName.lastIndexOf(".");
			if (lIndex >= 0) {
				return pFileName.substring(0, lIndex);
			}

			return pFileName;
		}
		return null;
	}

	/**
	 * Add a suffix to a file name, before the extension.
	 * 
	 * @param file
	 * @param suffix
	 * @return
	 */
	public static String addSuffixBeforeFileExtension(String file, String suffix) {
		// Requires a dot: "data.csv" with "_v2" gives "data_v2.csv"; no dot throws
		// StringIndexOutOfBoundsException.
		return file.substring(0, file.lastIndexOf(".")) + suffix + file.substring(file.lastIndexOf("."));
	}

	/**
	 * Obtain a name safe for the file system, replacing unsupported characters by '_'.
	 * 
	 * @param uri
	 * @return
	 */
	public static String safeForFileSystem(String uri) {
		if (uri != null) {
			// Separators are replaced too, e.g. "a b/c.txt" gives "a_b_c.txt", so distinct names
			// can map to the same result.
			return uri.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
		}
		return uri;
	}
}
