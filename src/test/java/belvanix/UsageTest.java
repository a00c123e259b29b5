/*
 * Checks that plays are counted across separate runs. The main method is one front-end session,
 * and the test starts it in a new JVM through TestProject.java, so every run loads the project
 * from scratch. Between the two runs the database cache is deleted, so the second count can only
 * come from the usage file.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import belvanix.model.directory.DirectoryItem;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** A play counts in the cache and in the item set's usage file, read back when the cache is rebuilt. */
class UsageTest {

	/** Loads the project in the working folder and plays the entry named: one run of a front end. */
	public static void main(String[] args) throws Exception {
		// The JVM is started in the project folder, so the working directory is the project.
		TestProject project = new TestProject(Path.of("").toAbsolutePath());
		DirectoryItem entry = (DirectoryItem) project.load(args[0]).getRootFolder().getEntryFromName(args[1]);
		entry.updateUsage();
		System.out.println("count=" + entry.get(DirectoryItem.COUNT) + " date=" + entry.get(DirectoryItem.DATE));
		// Exits explicitly so the JVM ends even though loading started JavaFX.
		System.exit(0);
	}

	@Test
	void aPlayIsCountedAndReadBackFromTheUsageFileWhenTheCacheIsRebuilt() throws Exception {
		TestProject project = new TestProject();
		project.write("roms/pacman.zip", "");
		project.write("roms/galaga.zip", "");
		project.write("project.xml", "<project><items id=\"arcade\" path=\"roms/*.zip\"/></project>");
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));

		TestProject.Run first = project.java(UsageTest.class, "project.xml", "pacman");
		assertTrue(first.out.contains("count=1 date=" + today), first.out);
		String usage = project.read("frontend/cache/properties/arcade.usage.ini");
		assertTrue(usage.contains("[playcount]") && usage.contains("pacman = 1"), usage);
		assertTrue(usage.contains("[lastplaydate]") && usage.contains("pacman = " + today), usage);

		// With the database gone, the items are expanded again. A count of 2 then shows the first
		// play was read back from arcade.usage.ini.
		FileUtils.deleteDirectory(project.dir.resolve("frontend/cache/db").toFile());
		TestProject.Run second = project.java(UsageTest.class, "project.xml", "pacman");
		assertTrue(second.out.contains("expanding items 'arcade'") && second.out.contains("count=2"), second.out);
		assertTrue(project.read("frontend/cache/properties/arcade.usage.ini").contains("pacman = 2"));
	}
}
