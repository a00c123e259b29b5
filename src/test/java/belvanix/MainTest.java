/*
 * Runs belvanix.Main the way a user does, each time in a separate JVM started in a project folder,
 * and checks the exit code, the combined stdout and stderr, and the files written. Most tests
 * share one copy of the example project, made without its cache folder, and write their exports
 * under different names. The cache test and the best-match test each make their own folder, so
 * they start with no cache and no earlier files.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command-line jobs, each run as a user runs it: belvanix.Main in a JVM of its own. */
class MainTest {

	static TestProject example;

	@BeforeAll
	static void copyExample() throws Exception {
		// Copied once for the whole class, because these tests only read the project and write new
		// export files.
		example = TestProject.example();
	}

	@Test
	void helpPrintsTheUsageAndAMissingDataFileStops() throws Exception {
		TestProject.Run help = example.main("-help");
		assertEquals(0, help.exit);
		assertTrue(help.out.contains("-export-json"), help.out);
		// A run with no arguments also prints the usage.
		assertTrue(example.main().out.contains("-export-json"));

		TestProject.Run missing = example.main("-data", "missing.xml");
		// A missing data file gives a nonzero exit code along with the message.
		assertNotEquals(0, missing.exit);
		assertTrue(missing.out.contains("should be existing file"), missing.out);
	}

	@Test
	void exportsTheRootItemsAsJsonWithAllOrTheNamedFields() throws Exception {
		assertEquals(0, example.main("-data", "project.xml", "-export-json", "all.json").exit);
		String all = example.read("all.json");
		assertTrue(all.contains("\"name\": \"pacman\""), all);
		assertTrue(all.contains("\"manufacturer\": \"Nintendo\""), all);
		assertTrue(all.contains("\"label\": \"galaga (2P)\""), all);
		assertFalse(all.contains("zaxxon"), "the filter removes the games after 1981");

		example.main("-data", "project.xml", "-export-json", "fields.json", "-export-fields", "name,year");
		// Whitespace is removed so that the JSON layout doesn't matter. The order of keys in an
		// object isn't fixed, so both orders are accepted.
		String fields = example.read("fields.json").replaceAll("\\s", "");
		assertTrue(fields.startsWith("[{"), fields);
		assertTrue(fields.contains("{\"year\":\"1980\",\"name\":\"pacman\"}") || fields.contains("{\"name\":\"pacman\",\"year\":\"1980\"}"), fields);
		assertFalse(fields.contains("manufacturer"), fields);
	}

	@Test
	void exportsJsBehindAVariable() throws Exception {
		example.main("-data", "project.xml", "-export-js", "out.js", "-export-fields", "name");
		String js = example.read("out.js").replaceAll("\\s", "");
		// After whitespace is removed, a leading "var data = [" reads "vardata=[".
		assertTrue(js.startsWith("vardata=[{\"name\":"), js);
		assertTrue(js.contains("\"dkong\""), js);
	}

	@Test
	void dumpsTheAppOsProjectAndFolderTree() throws Exception {
		// The checks read the run's output: the dump of the app, OS and project properties, then
		// the items.
		String log = example.main("-data", "project.xml", "-export-txt", "x").out;
		assertTrue(log.contains("app\n") && log.contains("version=1.0"), log);
		assertTrue(log.contains("os\n") && log.contains("processors="), log);
		assertTrue(log.contains("project\n") && log.contains("name=Example"), log);
		assertTrue(log.contains("item: name=galaga") && log.contains("p:description=Galaga"), log);
	}

	@Test
	void aSecondRunReadsTheCacheUntilAMetadataFileOrFormatChanges() throws Exception {
		// A fresh copy, so the first run finds no cache and has to expand the items.
		TestProject project = TestProject.example();
		String[] export = {"-data", "project.xml", "-export-json", "out.json"};
		assertTrue(project.main(export).out.contains("expanding items 'arcade'"));
		String first = project.read("out.json");

		// The second run reads the items from the database and writes exactly the same JSON.
		TestProject.Run second = project.main(export);
		assertTrue(second.out.contains("loading items 'arcade' from database"), second.out);
		assertFalse(second.out.contains("expanding"), second.out);
		assertEquals(first, project.read("out.json"));

		// Changing one value in a metadata file makes the next run expand again and pick up
		// "Midway".
		project.write("metadata/arcade.ini", project.read("metadata/arcade.ini").replace("pacman=Namco", "pacman=Midway"));
		assertTrue(project.main(export).out.contains("expanding items 'arcade'"));
		assertTrue(project.read("out.json").contains("Midway"));

		// Editing the format file's label expression also forces a rebuild: "pacman (2P)" becomes
		// "pacman (2 players)".
		project.write("frontend/formats/arcade_xml.xml", project.read("frontend/formats/arcade_xml.xml").replace(" + 'P)'", " + ' players)'"));
		assertTrue(project.main(export).out.contains("expanding items 'arcade'"));
		assertTrue(project.read("out.json").contains("pacman (2 players)"));
	}

	@Test
	void bestMatchCopiesEachReferencesSourceUnderTheReferencesName() throws Exception {
		TestProject project = new TestProject();
		project.write("ref/Zaxxon.zip", "");
		project.write("ref/Pac-Man (Japan).zip", "");
		project.write("ref/Tempest.zip", "");
		project.write("src/zaxxon", "z");
		project.write("src/pacman.png", "p");
		// Each reference file is matched by name to a source file and copied into tgt under the
		// reference's base name with the source's extension. zaxxon becomes tgt/Zaxxon, pacman.png
		// becomes "Pac-Man (Japan).png", and Tempest has no match.
		TestProject.Run run = project.main("--bestmatch", "--ref", "ref/*.zip", "--src", "src/*", "--tgt", "tgt");
		assertEquals(0, run.exit);
		assertEquals("z", project.read("tgt/Zaxxon"));
		assertEquals("p", project.read("tgt/Pac-Man (Japan).png"));
		assertTrue(run.out.contains("...nothing found for '" + project.path("ref/Tempest.zip") + "'"), run.out);
		// Two of the three references were found. The missing one is reported and nothing is
		// copied for it.
		assertTrue(run.out.contains("Found: 2/3, Missing: 1/3"), run.out);
		assertFalse(Files.exists(project.dir.resolve("tgt/Tempest.zip")));
	}
}
