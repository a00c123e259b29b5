/*
 * Writes six games, INI, CFG and XML metadata and three format definitions, shared by tests that
 * each write their own project file. The first test traces values through the formats: the INI
 * format's sections as items with line names as keys and two kinds of skip, the CFG format's items
 * taken from file base names, and the XML format's attributes, child text and a transform. The
 * second test applies a filter with a command, a filter on a missing key, a file filter and a
 * group filter. The third test checks that duplicate player ids fail validation.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvanix.model.ItemSetItem;
import belvanix.model.Model;
import belvanix.model.XMLDataHelper;
import belvanix.model.directory.DirectoryEntry;
import belvanix.model.directory.DirectoryItem;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loading a project's item set: metadata sets through format definitions, then the modifiers. */
class ItemSetTest {

	static TestProject project;

	@BeforeAll
	static void makeProject() throws Exception {
		project = new TestProject();
		for (String game : new String[] {"pacman", "galaga", "dkong", "zaxxon", "digdug", "qix"})
			project.write("games/" + game + ".bin", game);
		// A spaced line, a commented header, a bracketed name with inner spaces, a second dkong
		// section and an unclosed header. The assertions expect galaga and dkong to get their
		// manufacturer and digdug to get none.
		project.write("meta/games.ini", "[pacman]\nmanufacturer=Namco\nsecret=x\n[galaga]\nmanufacturer = Namco\n; [dkong]\n"
			+ "[ digdug ]\nmanufacturer=Namco\n[dkong]\nmanufacturer=Nintendo\n[unclosed\n");
		project.write("meta/info/pacman.cfg", "[Hardware]\ncpu=Z80\n");
		project.write("meta/info/galaga.cfg", "[Hardware]\ncpu=Z80 x3\n");
		project.write("meta/games.xml", "<games>\n"
			+ "<game name=\"pacman\" year=\"1980\" manufacturer=\"Namco\"><description>Pac-Man</description></game>\n"
			+ "<game name=\"galaga\" year=\"1981\" manufacturer=\"Namco\"/>\n"
			+ "<game name=\"dkong\" year=\"1981\" manufacturer=\"Nintendo\"/>\n"
			+ "<game name=\"zaxxon\" year=\"1982\" manufacturer=\"Sega\"/>\n"
			+ "<game name=\"digdug\" year=\"1982\" manufacturer=\"Namco\"/>\n"
			+ "<game name=\"qix\" year=\"1981\" manufacturer=\"Taito\"/>\n</games>");
		// property_name to property_value makes each line's own name the key, so
		// "manufacturer=Namco" sets manufacturer. Sections matching "dig.*" are skipped, and lines
		// named "secret" are skipped in every section.
		project.write("frontend/formats/games_ini.xml", "<format id=\"games_ini\" type=\"ini\" files=\"games\\.ini\">"
			+ "<item key=\"name\" path=\"section\"/><property key=\"property_name\" path=\"property_value\"/>"
			+ "<skip on=\"section\" value=\"dig.*\"/><skip on=\"section\" value=\".*\" property=\"secret\"/></format>");
		// The item comes from the file's base name (pacman.cfg gives pacman), "source" from the
		// full file name and "cpu" from the Hardware section. The galaga.cfg file is skipped
		// whole.
		project.write("frontend/formats/info_ini.xml", "<format id=\"info_ini\" type=\"ini\" files=\".*\\.cfg\">"
			+ "<item key=\"name\" path=\"file_basename\"/><property key=\"source\" path=\"file_name\"/>"
			+ "<property key=\"cpu\" path=\"[Hardware]cpu\"/><skip on=\"file\" value=\"galaga\\.cfg\"/></format>");
		// The label is built from the game element's attributes. For pacman, with year 1980, it
		// gives "pacman (1980)".
		project.write("frontend/formats/games_xml.xml", "<format id=\"games_xml\" type=\"xml\" files=\"games\\.xml\">"
			+ "<item key=\"name\" path=\"/games/game@name\"/><property key=\"year\" path=\"/games/game@year\"/>"
			+ "<property key=\"maker\" path=\"/games/game@manufacturer\"/>"
			+ "<property key=\"description\" path=\"/games/game/description\"/>"
			+ "<property key=\"label\" path=\"/games/game\" transform=\"attributes.name + ' (' + attributes.year + ')'\"/></format>");
	}

	static Map<String, ItemSetItem> rootItems(Model model) {
		Map<String, ItemSetItem> items = new TreeMap<>();
		for (DirectoryEntry entry : model.getRootFolder().getEntries())
			items.put(entry.get("name"), ((DirectoryItem) entry).getItem());
		return items;
	}

	@Test
	void readsIniAndXmlMetadataThroughTheirFormats() throws Exception {
		// Only games.xml names a format. The INI and CFG files carry no format attribute, and
		// games_ini and info_ini are the formats whose files patterns match their names.
		project.write("meta.xml", "<project><items id=\"meta\" path=\"games/*.bin\">"
			+ "<properties path=\"meta/games.ini\"/><properties path=\"meta/info/*.cfg\"/>"
			+ "<properties path=\"meta/games.xml\" format=\"games_xml\"/></items></project>");
		Map<String, ItemSetItem> items = rootItems(project.load("meta.xml"));
		// There is one item per .bin file, whatever the metadata covers.
		assertEquals(6, items.size());

		ItemSetItem pacman = items.get("pacman");
		assertEquals("Namco", pacman.get("manufacturer"));
		// The "secret" line is dropped by the skip that has a property pattern.
		assertFalse(pacman.has("secret"), "a skipped line");
		assertEquals("Z80", pacman.get("cpu"));
		assertEquals("pacman.cfg", pacman.get("source"));
		assertEquals("1980", pacman.get("year"));
		assertEquals("Pac-Man", pacman.get("description"));
		assertEquals("pacman (1980)", pacman.get("label"));

		assertEquals("Namco", items.get("galaga").get("manufacturer"), "a spaced line");
		assertFalse(items.get("galaga").has("cpu"), "a skipped file");
		assertFalse(items.get("digdug").has("manufacturer"), "a skipped section");
		assertEquals("Nintendo", items.get("dkong").get("manufacturer"));
		// The XML format stores the manufacturer under "maker", separate from the INI key.
		assertEquals("Taito", items.get("qix").get("maker"));
	}

	@Test
	void filtersFileFiltersAndGroupFiltersRemoveItemsAndCommandsRun() throws Exception {
		// The file's expression removes qix.
		project.write("old.filter", "item.name == 'qix'");
		// Years above 1981 remove zaxxon and digdug and run the command. "year < 0" never holds,
		// so the group filter removes only the items without the highest year of their maker,
		// which is pacman beside galaga for Namco.
		project.write("mods.xml", "<project><items id=\"mods\" path=\"games/*.bin\">"
			+ "<properties path=\"meta/games.xml\" format=\"games_xml\"/>"
			+ "<filter remove-if=\"item.year &gt; 1981\"><command cmd=\"'touch ' + data.root + '/filtered'\"/></filter>"
			+ "<filter remove-if=\"item.rating == ''\"/>"
			+ "<filefilter remove-if=\"data.root + '/old.filter'\"/>"
			+ "<groupfilter by=\"maker\"><filter remove-if=\"item.year &lt; 0 || !ismax('year', item, groupitems)\"/></groupfilter>"
			+ "</items></project>");
		Map<String, ItemSetItem> items = rootItems(project.load("mods.xml"));
		assertEquals("[dkong, galaga]", items.keySet().toString(),
			"after 1981, qix from the file, and pacman, older than galaga of the same maker, are removed; the filter on an unknown key is not run");
		// The command's file is polled for, so the check does not depend on when the command
		// finishes.
		assertTrue(TestProject.eventually(() -> Files.exists(project.dir.resolve("filtered"))));
	}

	@Test
	void twoPlayersWithOneIdFailTheValidation() {
		// The root is built in memory, with two players that share the id "mame".
		Element root = new Element("project").addContent(new Element("player").setAttribute("id", "mame"))
			.addContent(new Element("player").setAttribute("id", "mame"));
		assertFalse(XMLDataHelper.validateData(root));
	}
}
