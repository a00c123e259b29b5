/*
 * Builds a project with two item sets, runs it once with an export so the cache knows both, then
 * reloads a project file that names only "arcade" and calls Database.clean. It checks that the
 * ITEMSET table keeps one row, for arcade with its current hash, and that the usage file of the
 * dropped "consoles" set is gone.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvanix.db.Database;
import belvanix.model.directory.DirectoryItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Database.clean() drops the cached item sets that the loaded project no longer has. */
class CacheCleanTest {

	@Test
	void cleaningDropsOldHashesAndItemSetsNoLongerNamedWithTheirUsageFile() throws Exception {
		TestProject project = new TestProject();
		project.write("roms/pacman.zip", "");
		project.write("iso/saturn.iso", "");
		project.write("project.xml", "<project><player id=\"arcade\"/><player id=\"consoles\"/>"
			+ "<items id=\"arcade\" path=\"roms/*.zip\"/><items id=\"consoles\" path=\"iso/*.iso\"/></project>");
		// The first run must exit with 0 so that cache rows exist for both item sets.
		assertEquals(0, project.main("-data", "project.xml", "-export-txt", "x").exit);
		Path consolesUsage = project.write("frontend/cache/properties/consoles.usage.ini", "[playcount]\nsaturn = 1\n");

		// Adding galaga changes arcade's content, so the row left after clean must carry the new
		// hash rather than the one from the first run.
		project.write("roms/galaga.zip", "");
		project.write("project.xml", "<project><items id=\"arcade\" path=\"roms/*.zip\"/></project>");
		DirectoryItem galaga = (DirectoryItem) project.load("project.xml").getRootFolder().getEntryFromName("galaga");
		Database.get().clean();

		// Opens the H2 database file directly, with its fixed user and password, to see the rows
		// that clean left.
		try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + project.path("frontend/cache/db/cabview"), "mycabview", "mycabview");
			ResultSet rows = db.createStatement().executeQuery("SELECT name, hash FROM ITEMSET")) {
			assertTrue(rows.next());
			assertEquals("arcade " + galaga.getItemset().getHash(), rows.getString(1) + " " + rows.getString(2));
			assertFalse(rows.next());
		}
		assertFalse(Files.exists(consolesUsage));
	}
}
