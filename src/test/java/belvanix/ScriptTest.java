/*
 * Checks the helper functions of script expressions through Script.resolve, with one ItemSetItem
 * bound once for every test and compared by its string results. The item's name is never set, yet
 * item.name resolves to "Pac Man", which comes from the file name in path. Other properties feed
 * the edge cases: "0" and its empty substring test empty input, a multi-line title tests
 * flattening, and a date 400 days back tests the date counts.
 */
package belvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import belvanix.model.ItemSetItem;
import belvanix.script.ExpressionObjectList;
import belvanix.script.Script;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Script.resolve over the helper functions that ScriptEngineContext defines. */
class ScriptTest {

	static TestProject project;
	static ItemSetItem item = new ItemSetItem();

	@BeforeAll
	static void bindItem() throws Exception {
		project = new TestProject();
		// 2048 bytes, so size gives 2048 and size in 'kb' gives 2048 / 1024 = 2.
		Path rom = project.write("roms/arcade/Pac Man.zip", "x".repeat(2048));
		item.set("path", rom.toString());
		item.set("year", "1980");
		// item.zero.substring(1) turns "0" into an empty string, used to test helpers on empty
		// input.
		item.set("zero", "0");
		item.set("title", "pac-man\nplus");
		// Written in the same "dd MMM yyyy" English format that the date helpers read. 400 days
		// back counts as 13 whole months and 1 whole year.
		item.set("played", LocalDate.now().minusDays(400).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)));
		// Bound once here and read by every test as item.
		Script.get().add(item);
	}

	static String resolve(String expression) {
		return Script.resolve(expression);
	}

	@Test
	void textHelpers() {
		assertEquals("pac man", resolve("lc(item.name)"));
		assertEquals("PAC MAN", resolve("uc(item.name)"));
		// uc1 upper-cases only the first character and keeps the newline.
		assertEquals("Pac-man\nplus", resolve("uc1(item.title)"));
		// uc12 gives the first two characters with the first upper-cased. Empty input gives an
		// empty result.
		assertEquals("Pa", resolve("uc12(item.title)"));
		assertEquals("", resolve("uc12(item.zero.substring(1))"));
		assertEquals("Pac Man!", resolve("suffix(item.name, '!')"));
		assertEquals("#1980", resolve("prefix('#', item.year)"));
		assertEquals("Pac Man - 1980", resolve("concat(item.name, ' - ', item.year)"));
		// When a part is empty, the separator next to it is dropped as well, so only "1980"
		// remains.
		assertEquals("1980", resolve("concat(item.zero.substring(1), ' - ', item.year)"));
		assertEquals("", resolve("notzero(item.zero)"));
		assertEquals("true", resolve("isempty(item.zero.substring(1))"));
		// flat turns the newline into a space.
		assertEquals("pac-man plus", resolve("flat(item.title)"));
		assertEquals("true", resolve("matches(item.year, /^19/)"));
		// 1980 matches, and group 1 is "8", so '$10s' gives "80s". A name that doesn't match gives
		// an empty string.
		assertEquals("80s", resolve("replaceOrEmpty(item.year, /^19(\\d)\\d$/, '$10s')"));
		assertEquals("", resolve("replaceOrEmpty(item.name, /^19/, 'x')"));
	}

	@Test
	void fileHelpers() {
		String dir = new File(item.get("path")).getParent();
		assertEquals("true", resolve("fileexists(item.path)"));
		assertEquals("false", resolve("fileexists(item.path + '.not')"));
		// The size may come back as a decimal such as "2048.0", so ".0" is removed before
		// comparing.
		assertEquals("2048", resolve("size(item.path)").replace(".0", ""));
		assertEquals("2", resolve("size(item.path, 'kb')").replace(".0", ""));
		assertEquals("Pac Man", resolve("name(item.path)"));
		assertEquals("Pac Man.zip", resolve("fullname(item.path)"));
		// directories, dir and dirname all give the full parent path. parent gives only the last
		// folder's name.
		assertEquals(dir, resolve("directories(item.path)"));
		assertEquals(dir, resolve("dir(item.path)"));
		assertEquals(dir, resolve("dirname(item.path)"));
		assertEquals("arcade", resolve("parent(item.path)"));
		assertEquals("Pac Man.zip", resolve("lastname(item.path)"));
		assertEquals("zip", resolve("extension(item.path)"));
		assertEquals("zip", resolve("ext(item.path)"));
		assertEquals("true", resolve("hasfolder(item.path, 'arcade')"));
		// The folder test ignores case, because the path contains "roms".
		assertEquals("true", resolve("hasfolder(item.path, 'ROMS')"));
		assertEquals("false", resolve("hasfolder(item.path, 'snap')"));
	}

	@Test
	void listHelpersCompareTheItemWithTheGroup() {
		ItemSetItem older = new ItemSetItem();
		older.set("year", "1979");
		ItemSetItem undated = new ItemSetItem();
		// The group is 1979, 1980 and no year, in that order. The item has the highest year but
		// not the lowest, sits at zero-based index 1, and is neither first nor last.
		Script.get().add(new ExpressionObjectList<>(java.util.List.of(older, item, undated)));
		// an expression is evaluated only when it reads an object's property
		assertEquals("true", resolve("item.year && ismax('year', item, groupitems)"));
		assertEquals("false", resolve("item.year && ismin('year', item, groupitems)"));
		assertEquals("false", resolve("item.year && isfirst(item, groupitems)"));
		assertEquals("false", resolve("item.year && islast(item, groupitems)"));
		assertEquals("1", resolve("item.year && index(item, groupitems)"));
	}

	@Test
	void dateHelpersCountFromToday() {
		assertEquals("400", resolve("days(item.played)"));
		assertEquals("13", resolve("months(item.played)"));
		assertEquals("1", resolve("years(item.played)"));
		// A value that isn't a date counts as 0 days.
		assertEquals("0", resolve("days(item.zero)"));
	}
}
