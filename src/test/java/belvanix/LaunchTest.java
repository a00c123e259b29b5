/*
 * Tests that launching a directory entry runs its player's commands and stores the hiscore output,
 * using a project written to a temporary folder. The player "arcade" has three commands: one
 * echoes the entry's name into played.txt, one is switched off with if="false", and one touches a
 * file named after the player in the work folder. Its hiscore command prints hiscore.xml, which
 * each test writes before it launches. The launch helper binds the item in the script context,
 * runs it with a latch as its callback, and unbinds it once the latch opens.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvanix.model.Model;
import belvanix.model.directory.DirectoryItem;
import belvanix.model.hiscore.HiscoreEventManagerTest;
import belvanix.script.Script;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Launching an entry runs its player's commands, then its hiscore command, then the callback. */
class LaunchTest {

	/**
	 * Written once by makeProject and shared by both tests, which reload project.xml from it.
	 */
	static TestProject project;

	@BeforeAll
	static void makeProject() throws Exception {
		project = new TestProject();
		project.write("roms/pacman.zip", "");
		project.write("roms/galaga.zip", "");
		// Two commands use this folder as their workdir, so it has to exist before any launch.
		Files.createDirectories(project.dir.resolve("work"));
		// Attribute values are script expressions. For galaga, 'echo ' + selecteditem.name gives
		// "echo galaga", and 'touch ' + selectedplayer.id gives "touch arcade".
		project.write("project.xml", "<project><player id=\"arcade\">"
			+ "<command cmd=\"'echo ' + selecteditem.name\" stdout=\"data.root + '/played.txt'\"/>"
			+ "<command cmd=\"touch skipped\" workdir=\"data.root + '/work'\" if=\"false\"/>"
			+ "<command cmd=\"'touch ' + selectedplayer.id\" workdir=\"data.root + '/work'\" sleep=\"10\"/>"
			+ "<hiscore cmd=\"'cat ' + data.root + '/hiscore.xml'\"/>"
			+ "</player><items id=\"arcade\" path=\"roms/*.zip\"/></project>");
	}

	static DirectoryItem entry(Model model, String name) {
		return (DirectoryItem) model.getRootFolder().getEntryFromName(name);
	}

	/**
	 * The item is added to the script context before it runs and removed afterwards, so the next
	 * launch starts with only its own item bound.
	 */
	static void launch(DirectoryItem item) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Script.get().add(item);
		item.run(done::countDown);
		// await returns false when 30 seconds pass before the callback runs, which fails the test.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		Script.get().remove(item);
	}

	@Test
	void runsThePlayersCommandsWithTheSelectedEntryThenTheCallback() throws Exception {
		// An empty file still gives the hiscore command something to print.
		project.write("hiscore.xml", "");
		launch(entry(project.load("project.xml"), "galaga"));
		assertEquals("galaga", project.read("played.txt").trim());
		assertTrue(Files.exists(project.dir.resolve("work/arcade")));
		// The command guarded by if="false" must not have run.
		assertFalse(Files.exists(project.dir.resolve("work/skipped")));
	}

	@Test
	void keepsTheHiscoreItsTableAndFromTheSecondRunAMessageInTheCache() throws Exception {
		DirectoryItem pacman = entry(project.load("project.xml"), "pacman");
		String first = HiscoreEventManagerTest.table("A 900", "B 800");
		project.write("hiscore.xml", first);
		launch(pacman);
		// hiscorexml holds the hiscore command's output, which matches the table written to
		// hiscore.xml.
		assertEquals(first, pacman.get("hiscorexml").trim());
		assertTrue(pacman.get("hiscore").contains("RANK NAME SCORE"), pacman.get("hiscore"));
		// A first run has no earlier table to compare with, so the message is empty.
		assertEquals("", pacman.get("hiscoremessage"));

		// C 700 enters at rank 3, so the second run's message names C.
		project.write("hiscore.xml", HiscoreEventManagerTest.table("A 900", "B 800", "C 700"));
		launch(pacman);
		assertTrue(pacman.get("hiscoremessage").contains("C"), pacman.get("hiscoremessage"));

		// A fresh load makes a new model, so equal values show that all three properties were kept
		// in the cache.
		DirectoryItem cached = entry(project.load("project.xml"), "pacman");
		assertEquals(pacman.get("hiscorexml"), cached.get("hiscorexml"));
		assertEquals(pacman.get("hiscore"), cached.get("hiscore"));
		assertEquals(pacman.get("hiscoremessage"), cached.get("hiscoremessage"));
	}
}
