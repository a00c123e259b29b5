/*
 * Checks the shared state that the front end reads. The Clipboard takes key/value pairs in one
 * call and keeps the non-empty "vmfilters_filter_key_" entries as filters. Progress notifies its
 * listeners only when the message changes. A folder whose pi names no ref and filters against
 * "itemforsuggestion" is rebuilt for each item given to Suggestion.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import belvanix.model.Clipboard;
import belvanix.model.Model;
import belvanix.model.Progress;
import belvanix.model.Suggestion;
import belvanix.model.directory.DirectoryFolder;
import belvanix.model.directory.DirectoryItem;
import belvanix.script.Script;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The state that the front end keeps in the model: clipboard, suggestion, progress. */
class FrontEndStateTest {

	@Test
	void theClipboardKeepsFiltersUntilClearedByRegex() {
		Clipboard clipboard = Clipboard.get();
		List<Object> changes = new ArrayList<>();
		clipboard.clipboardChangedProperty().addListener((property, before, after) -> changes.add(after));
		// Arguments alternate key and value, making three pairs.
		clipboard.setContent("vmfilters_filter_key_year", "1981", "vmfilters_filter_key_name", "", "other", "x");
		// The whole call produces one change notification.
		assertEquals(1, changes.size());
		// The empty name filter and the key without the filter prefix do not appear among the
		// filters.
		assertEquals("{vmfilters_filter_key_year=1981}", clipboard.getFilters().toString());
		assertEquals("1981", clipboard.getFilterValue("year"));
		assertEquals("1981", Script.resolve("clipboard.vmfilters_filter_key_year"));
		// Only keys matching the regex are removed, so "other" survives.
		clipboard.clearOnRegex("vmfilters_.*");
		assertEquals("{}", clipboard.getFilters().toString());
		assertEquals("x", clipboard.get("other"));
	}

	@Test
	void theProgressMessageReachesItsListenersAndScripts() {
		List<Object> messages = new ArrayList<>();
		Progress.get().addListener((property, before, after) -> messages.add(after));
		Progress.get().setMessage("loading");
		// Setting the same message again produces no second notification.
		Progress.get().setMessage("loading");
		assertEquals("[loading]", messages.toString());
		assertEquals("loading", Script.resolve("progress.message"));
	}

	@Test
	void aFolderOfSuggestionsIsRebuiltForEachSuggestedItem() throws Exception {
		TestProject project = new TestProject();
		for (String game : new String[] {"pacman", "galaga", "digdug", "zaxxon"})
			project.write("roms/" + game + ".zip", "");
		// Section names are the categories, and each line below a section is a game name.
		project.write("meta/category.ini", "[Maze]\npacman\ndigdug\n[Shooter]\ngalaga\nzaxxon\n");
		// Takes the item from each line's property name and the category from its section.
		project.write("frontend/formats/category_ini.xml", "<format id=\"category_ini\" type=\"ini\" files=\"category\\.ini\">"
			+ "<item key=\"name\" path=\"property_name\"/><property key=\"category\" path=\"section\"/></format>");
		// The properties element has no format attribute. category_ini is the only format whose
		// files pattern matches category.ini.
		project.write("data.xml", "<project><player id=\"mame\"/><items id=\"mame\" path=\"roms/*.zip\"><properties path=\"meta/category.ini\"/></items>"
			+ "<pi id=\"mame\" player=\"mame\" items=\"mame\"/></project>");
		// The second folder's pi has no ref. Its filter keeps items whose category equals that of
		// the suggested item.
		project.write("directory.xml", "<directory><folder name=\"all\"><pi ref=\"mame\"/></folder>"
			+ "<folder name=\"sugg\" sortby=\"name\"><pi><filter remove-if=\"item.category != itemforsuggestion.category\"/></pi></folder></directory>");
		Model model = project.load("data.xml", "directory.xml");
		DirectoryFolder all = (DirectoryFolder) model.getRootFolder().getEntryFromName("all");
		DirectoryFolder suggestions = (DirectoryFolder) model.getRootFolder().getEntryFromName("sugg");

		Suggestion.get().set((DirectoryItem) all.getEntryFromName("pacman"));
		// pacman is in Maze, so the folder holds the Maze games, pacman included.
		assertEquals("[digdug, pacman]", DirectoryTest.names(suggestions.getEntries()));
		Suggestion.get().set((DirectoryItem) all.getEntryFromName("galaga"));
		// galaga is a Shooter, and the same folder now lists the Shooter games.
		assertEquals("[galaga, zaxxon]", DirectoryTest.names(suggestions.getEntries()));
	}
}
