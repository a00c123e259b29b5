/*
 * Builds one project shared by every test: five games with year and category from an XML metadata
 * file, and a directory of six folders that cover a pi filter with sort and top, grouping,
 * explicit item lists, external content and a filter that removes everything. The model is loaded
 * once. Tests read folder contents through names, which sorts entry names so assertions ignore
 * order. Some tests change filters, restrictions or the selection on this shared model.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvanix.model.Model;
import belvanix.model.directory.DirectoryEntry;
import belvanix.model.directory.DirectoryFolder;
import belvanix.model.directory.DirectoryItem;
import belvanix.script.Script;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Directory mode: folders of pis, restrictions, groups, external content, filters, media, selection. */
class DirectoryTest {

	static TestProject project;
	static Model model;

	@BeforeAll
	static void makeProject() throws Exception {
		project = new TestProject();
		StringBuilder games = new StringBuilder("<games>");
		// Each "name year category" triple gives an empty rom file and one game element of the
		// metadata file.
		for (String game : new String[] {"pacman 1980 Maze", "galaga 1981 Shooter", "dkong 1981 Platform", "zaxxon 1982 Shooter", "digdug 1982 Maze"}) {
			String[] g = game.split(" ");
			project.write("roms/" + g[0] + ".zip", "");
			games.append("<game name=\"" + g[0] + "\" year=\"" + g[1] + "\" category=\"" + g[2] + "\"/>");
		}
		project.write("meta/games.xml", games + "</games>");
		// The format maps game@name to the item key "name" and reads year and category from the
		// same element. Its files pattern matches meta/games.xml.
		project.write("frontend/formats/games_xml.xml", "<format id=\"games_xml\" type=\"xml\" files=\"games\\.xml\">"
			+ "<item key=\"name\" path=\"/games/game@name\"/><property key=\"year\" path=\"/games/game@year\"/>"
			+ "<property key=\"category\" path=\"/games/game@category\"/></format>");
		project.write("snap/pacman.png", "");
		project.write("media/root.png", "");
		project.write("media/picks.png", "");
		// The snap path resolves against each item's folder, giving snap/<name>.png. Only pacman
		// has that file.
		project.write("data.xml", "<project name=\"Dir\"><player id=\"mame\"/>"
			+ "<items id=\"mame\" path=\"roms/*.zip\"><properties path=\"meta/games.xml\" format=\"games_xml\"/>"
			+ "<media category=\"snap\" path=\"item.dir + '/../snap/' + item.name + '.png'\"/></items>"
			+ "<pi id=\"mame\" player=\"mame\" items=\"mame\"/></project>");
		// In "old", removing years above 1981 and keeping the top 2 by name leaves dkong and
		// galaga. In "none", every year is above 0. "picks" lists two items with its own logo, and
		// "ext" has no pi of its own.
		project.write("directory.xml", "<directory><media category=\"logo\" path=\"data.root + '/media/root.png'\"/>"
			+ "<folder name=\"old\" sortby=\"name\" top=\"2\"><pi ref=\"mame\"><filter remove-if=\"item.year &gt; 1981\"/></pi></folder>"
			+ "<folder name=\"bycat\" groupby=\"category\"><pi ref=\"mame\"/></folder>"
			+ "<folder name=\"picks\"><media category=\"logo\" path=\"data.root + '/media/picks.png'\"/>"
			+ "<pi ref=\"mame\"><item name=\"galaga\"/><item name=\"dkong\"/></pi></folder>"
			+ "<folder name=\"ext\"/><folder name=\"all\" sortby=\"name\"><pi ref=\"mame\"/></folder>"
			+ "<folder name=\"none\"><pi ref=\"mame\"><filter remove-if=\"item.year &gt; 0\"/></pi></folder></directory>");
		// Content of the "ext" folder: two pi blocks for the same pi, naming zaxxon and digdug,
		// then pacman.
		project.write("directory.ext.xml", "<folder><pi ref=\"mame\"><item name=\"zaxxon\"/><item name=\"digdug\"/></pi>"
			+ "<pi ref=\"mame\"><item name=\"pacman\"/></pi></folder>");
		model = project.load("data.xml", "directory.xml");
	}

	static String names(List<DirectoryEntry> entries) {
		return entries.stream().map(entry -> entry.get("name")).sorted().collect(Collectors.toList()).toString();
	}

	static DirectoryFolder folder(String name) {
		return (DirectoryFolder) model.getRootFolder().getEntryFromName(name);
	}

	@Test
	void foldersHoldTheirPisItemsFilteredRestrictedGroupedAndExternal() throws Exception {
		// The root entries are the six folders, each named by its name attribute.
		assertEquals("[all, bycat, ext, none, old, picks]", names(model.getRootFolder().getEntries()));
		assertEquals("[]", names(folder("none").getEntries()), "a pi whose items are all filtered out");
		assertNull(Script.get().get("entryset"), "the expanded pis leave the script context");
		// pacman 1980, galaga 1981 and dkong 1981 pass the filter. Sorted by name they are dkong,
		// galaga, pacman, and top 2 keeps the first two.
		assertEquals("[dkong, galaga]", names(folder("old").getEntries()), "the pi's filter, the sort by name and the top 2");
		assertEquals("[dkong, galaga]", names(folder("picks").getEntries()));

		DirectoryFolder byCategory = folder("bycat");
		// groupby makes one subfolder per category value, each holding the items of that value.
		assertEquals("[Maze, Platform, Shooter]", names(byCategory.getEntries()));
		assertEquals("[digdug, pacman]", names(((DirectoryFolder) byCategory.getEntryFromName("Maze")).getEntries()));

		DirectoryFolder external = folder("ext");
		assertEquals("[digdug, pacman, zaxxon]", names(external.getEntries()));
		// Removing the restriction for zaxxon drops it from the folder.
		external.removeEntryRestriction((DirectoryItem) external.getEntryFromName("zaxxon"));
		assertEquals("[digdug, pacman]", names(external.getEntries()));
		// Writes the folder's remaining restrictions back to directory.ext.xml. The file is read
		// afterward to check the order and that zaxxon is absent.
		external.writeExternalContentFile();
		String written = project.read("directory.ext.xml");
		assertTrue(written.contains("<pi ref=\"mame\">") && written.indexOf("\"digdug\"") < written.indexOf("\"pacman\""), written);
		assertFalse(written.contains("zaxxon"), written);
	}

	@Test
	void folderFiltersNarrowCountAndAutocomplete() {
		DirectoryFolder all = folder("all");
		assertEquals(5, all.getEntries().size());
		// The lower-case value still selects the two "Maze" items.
		all.addFilter("category", "maze");
		assertEquals("maze", all.getFilter("category"));
		assertEquals("[digdug, pacman]", names(all.getEntries()));
		// The current maze filter (pacman, digdug) or year 1982 (zaxxon, digdug) gives pacman,
		// digdug and zaxxon, which is 3.
		assertEquals(3, all.getFilteredEntriesCount(all.getFilters(), "year", "1982"), "filters are or'ed");
		// The counts cover all five items, although the maze filter is set. Values are listed
		// highest count first.
		assertEquals("[Maze=2, Shooter=2, Platform=1]", all.getAutocompletedValues(new HashMap<>(), "category", "*", 0).toString());
		// "s*" selects Shooter, so the pattern's case does not have to match.
		assertEquals("[Shooter=2]", all.getAutocompletedValues(new HashMap<>(), "category", "s*", 5).toString());
		all.clearFilters();
		assertEquals(5, all.getEntries().size());
	}

	@Test
	void mediaOfItemsAndFolders() {
		DirectoryItem pacman = (DirectoryItem) folder("all").getEntryFromName("pacman");
		// pacman is put into the script context for the media lookup and taken out again
		// afterward, so later tests do not see it.
		Script.get().add(pacman);
		assertEquals(project.path("snap/pacman.png"), pacman.getMedia("logo", "snap"));
		Script.get().remove(pacman);

		assertEquals(project.path("media/picks.png"), folder("picks").getDirectMedia("logo"));
		// "old" has no logo of its own, but the heritable lookup finds the one set on the
		// directory root.
		assertEquals("", folder("old").getDirectMedia("logo"));
		assertEquals(project.path("media/root.png"), folder("old").getHeritableMedia("logo"));
		DirectoryFolder byCategory = folder("bycat");
		// The groups are built by getEntries first. Only pacman has a snap, so the random pick has
		// one possible result.
		byCategory.getEntries();
		assertEquals(project.path("snap/pacman.png"), byCategory.randomSubItemMedia("snap"));
	}

	@Test
	void theSelectionIsSavedAndSelectedAgainOnANewLoad() throws Exception {
		model.setSelectedFolder(folder("old"));
		// The hierarchy records the folder name followed by the selected entry index.
		model.setSelectedFolderEntry(1);
		List<String> selection = model.getSelectionHierarchy();
		assertEquals("[old, 1]", selection.toString());
		assertTrue(Model.serializeSelectionHierarchy(selection));
		assertTrue(new File(project.path("frontend/cache/lastselection.xml")).exists());

		// A fresh load of the same files, given the deserialized hierarchy, selects the same
		// folder and index again.
		Model again = project.load("data.xml", "directory.xml");
		again.setSelectionHierarchy(Model.deserializeSelectionHierarchy());
		assertEquals("old", again.getSelectedFolder().get("name"));
		assertEquals(1, again.getSelectedFolder().getSelectedEntryIndex());
	}
}
