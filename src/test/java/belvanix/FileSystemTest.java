/*
 * Builds plain files in two folders, a zip with three text entries and a 7z with a text and a
 * binary entry, then loads a project whose item set takes both archive kinds and drops .bin
 * contents. One test covers the path forms FileSystem.find and findAll accept: lists, globs, root
 * patterns, regexes and paths inside archives. Another covers the contents listed for each archive
 * item.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import belvanix.model.FileSystem;
import belvanix.model.ItemSetItem;
import belvanix.model.ItemSetItemContentItem;
import belvanix.model.directory.DirectoryEntry;
import belvanix.model.directory.DirectoryItem;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileSystem lookups over the roots, and the contents of archive items. */
class FileSystemTest {

	static TestProject project;

	@BeforeAll
	static void makeProject() throws Exception {
		project = new TestProject();
		project.write("a/x.ini", "");
		project.write("a/sub/y.ini", "");
		project.write("b/z.cfg", "");
		project.write("roms/readme.txt", "");
		// The entry names are also written as the entries' bytes, so each entry is non-empty.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(project.path("roms/game.zip")))) {
			for (String disk : new String[] {"disk1.txt", "disk2.txt", "disk3.txt"}) {
				zip.putNextEntry(new ZipEntry(disk));
				zip.write(disk.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (SevenZOutputFile sevenZ = new SevenZOutputFile(project.dir.resolve("roms/other.7z").toFile())) {
			for (String name : new String[] {"a.txt", "b.bin"}) {
				SevenZArchiveEntry entry = new SevenZArchiveEntry();
				entry.setName(name);
				sevenZ.putArchiveEntry(entry);
				sevenZ.write(name.getBytes(StandardCharsets.UTF_8));
				sevenZ.closeArchiveEntry();
			}
		}
		// Two patterns separated by ";" give one item per archive. The content filter hides b.bin
		// inside other.7z.
		project.write("project.xml", "<project><items id=\"archives\" path=\"roms/*.zip;roms/*.7z\">"
			+ "<contentfilter remove-if=\"content.ext == 'bin'\"/></items></project>");
		project.load("project.xml");
	}

	/**
	 * Reduces paths to file names in a sorted set, so assertions ignore folders and order.
	 */
	static Set<String> names(Set<String> paths) {
		return paths.stream().map(path -> Path.of(path).getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void findsOverTheRootsWithListsGlobsRegexesAndRootPatterns() {
		FileSystem fs = FileSystem.get();
		assertEquals(project.path("a/x.ini"), fs.find("a/x.ini"));
		assertNull(fs.find("a/none.ini"));
		// ";" joins patterns, and their results are merged.
		assertEquals("[x.ini, z.cfg]", names(fs.findAll("a/*.ini;b/*.cfg")).toString());
		// "?" stands for one character. The subfolder's y.ini is not reached at this level.
		assertEquals("[x.ini]", names(fs.findAll("a/*.i?i")).toString());
		assertEquals("[y.ini]", names(fs.findAll("a|**/*.ini")).toString());
		// An absolute root followed by two patterns finds the file at both levels.
		assertEquals("[x.ini, y.ini]", names(fs.findAll(project.path("a") + "|*.ini|**/*.ini")).toString());
		// "/regex:" after a folder matches names by regular expression and reaches both levels.
		assertEquals("[x.ini, y.ini]", names(fs.findAll(project.path("a") + "/regex:.*\\.ini")).toString());
	}

	@Test
	void findsPathsInsideAZip() throws Exception {
		// "!/" continues the path inside the archive, where globs work as in folders.
		assertEquals("[disk1.txt, disk2.txt, disk3.txt]", names(FileSystem.get().findAll("roms/game.zip!/*.txt")).toString());
		assertEquals("[disk2.txt]", names(FileSystem.get().findAll("roms/game.zip!/disk2.txt")).toString());
		assertEquals("[disk3.txt]", names(FileSystem.get().findAll(project.path("roms/game.zip") + "!/disk3.txt")).toString());
		project.write("bad/broken.zip", "not a zip");
		// An archive that cannot be opened yields an empty result.
		assertEquals("[]", names(FileSystem.get().findAll("bad/broken.zip!/*.txt")).toString(), "an archive that cannot be opened");
	}

	@Test
	void listsTheContentsOfZipAnd7zItemsInArchiveOrder() throws Exception {
		Map<String, List<String>> contents = new TreeMap<>();
		for (DirectoryEntry entry : project.load("project.xml").getRootFolder().getEntries()) {
			ItemSetItem item = ((DirectoryItem) entry).getItem();
			List<String> names = new ArrayList<>();
			for (ItemSetItemContentItem content : item.getContents())
				names.add(content.get("fullname"));
			contents.put(item.get("fullname"), names);
		}
		// Keys are sorted by the TreeMap. Content lists keep archive order, and other.7z has lost
		// b.bin to the content filter.
		assertEquals("{game.zip=[disk1.txt, disk2.txt, disk3.txt], other.7z=[a.txt]}", contents.toString());
	}
}
