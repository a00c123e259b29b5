/*
 * Lists the names of the file entries in a .zip or .7z archive, using Apache Commons Compress and
 * choosing the reader by the path's suffix. Directory entries are skipped. Any other suffix gives
 * an empty list.
 */
package common.utils;

import belvanix.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Helper for simple processing inside an archive file.
 * 
 */
public class Archive {

	/**
	 * Get the list of path contained into an archive.
	 * 
	 * @param path
	 * @return list of paths stored into the archive
	 */
	public static List<String> getEntries(String path) {
		List<String> entries = new ArrayList<String>();
		try {
			// The suffix test is case-sensitive, so "DATA.ZIP" matches neither branch and gives an
			// empty list.
			if (path.endsWith(".zip")) {
				ZipFile zipFile = new ZipFile(path);
				Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries();
				while (zipEntries.hasMoreElements()) {
					ZipArchiveEntry zipEntry = zipEntries.nextElement();
					if (!zipEntry.isDirectory()) {
						entries.add(zipEntry.getName());
					}
				}
				zipFile.close();
			} else if (path.endsWith(".7z")) {
				SevenZFile sevenZFile = new SevenZFile(new File(path));
				Iterable<SevenZArchiveEntry> sevenZEntries = sevenZFile.getEntries();
				for (SevenZArchiveEntry sevenZEntry : sevenZEntries) {
					if (!sevenZEntry.isDirectory()) {
						entries.add(sevenZEntry.getName());
					}
				}
				sevenZFile.close();
			}

		} catch (IOException ex) {
			// A read error is only logged at trace level. Names gathered before the error are
			// still returned, so the list may be partial.
			Main.logger.trace("unable to read entries from archive '" + path + "'", ex);
		}

		return entries;
	}

}
