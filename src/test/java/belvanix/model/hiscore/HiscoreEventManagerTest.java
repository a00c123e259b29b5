/*
 * Builds hiscore tables as XML, compares a table before and after with
 * HiscoreEventManager.compareXMLs, and checks the event's id and messages by their position. Equal
 * tables give no event. One test also checks that inserting into a HiscoreTable renumbers the rank
 * column.
 */
package belvanix.model.hiscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The kind of change between two hiscore tables, and its messages. */
public class HiscoreEventManagerTest {

	final HiscoreEventManager manager = new HiscoreEventManager();

	/** A table from "NAME SCORE" pairs, ranked in the order given. */
	public static String table(String... entries) {
		// The columns are RANK, NAME and SCORE, and row i gets rank i + 1.
		StringBuilder xml = new StringBuilder("<x><table><col>RANK</col><col>NAME</col><col>SCORE</col>");
		for (int i = 0; i < entries.length; i++) {
			// Splits on the space: entry[0] is the name and entry[1] the score, so names can't
			// contain spaces.
			String[] entry = entries[i].split(" ");
			xml.append("<row><cell>" + (i + 1) + "</cell><cell>" + entry[0] + "</cell><cell>" + entry[1] + "</cell></row>");
		}
		return xml.append("</table></x>").toString();
	}

	/**
	 * Copies the event's messages into a list by index, so tests can pick one out by position.
	 */
	List<String> messages(HiscoreEvent event) {
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < event.size(); i++)
			messages.add(event.get(i));
		return messages;
	}

	HiscoreEvent compare(String[] before, String... after) {
		return manager.compareXMLs(table(before), table(after));
	}

	static final String[] FOUR = {"A 900", "B 800", "D 700", "C 600"};

	@Test
	void aNewLeader() {
		// C goes from rank 4 with 600 points to rank 1 with 950.
		HiscoreEvent event = compare(FOUR, "C 950", "A 900", "B 800", "D 700");
		assertEquals("NEW_LEADER", event.getId());
		assertEquals("Bow to C, the new Leader with 950 points!", messages(event).get(3));
	}

	@Test
	void aBetterRankCountsFromRankOne() {
		// C goes from rank 4 to rank 2, an improvement of 4 - 2 = 2 places.
		HiscoreEvent event = compare(FOUR, "A 900", "C 850", "B 800", "D 700");
		assertEquals("BETTER_RANK", event.getId());
		List<String> messages = messages(event);
		assertEquals("C jumps from rank 4 to 2!", messages.get(1));
		assertEquals("Rank improved for 2 place(s) for C!", messages.get(2));
	}

	@Test
	void aBetterScoreAtTheSameRank() {
		// B stays at rank 2, and its score goes from 800 to 850, which is 50 points.
		HiscoreEvent event = compare(FOUR, "A 900", "B 850", "D 700", "C 600");
		assertEquals("BETTER_SCORE", event.getId());
		List<String> messages = messages(event);
		assertEquals("B jumps from score 800 to 850!", messages.get(1));
		assertEquals("Score improved for 50 point(s) for B!", messages.get(2));
		assertEquals("B has improved again his top score, reaching 850!", messages.get(3));

		// The same kind of change for the leader, 900 to 990 = 90 points, gets its own id.
		HiscoreEvent leader = compare(FOUR, "A 990", "B 800", "D 700", "C 600");
		assertEquals("BETTER_SCORE_1", leader.getId());
		assertEquals("Score improved for 90 point(s) for the Leader A!", messages(leader).get(3));
	}

	@Test
	void aNewPlayer() {
		// E enters at rank 2. A new player entering at rank 1 gives NEW_LEADER instead.
		HiscoreEvent event = compare(FOUR, "A 900", "E 850", "B 800", "D 700", "C 600");
		assertEquals("NEW_PLAYER", event.getId());
		assertEquals("E is now part of the hiscores at rank 2!", messages(event).get(0));
		assertEquals("NEW_LEADER", compare(FOUR, "E 999", "A 900", "B 800", "D 700", "C 600").getId());
	}

	@Test
	void aPlayerOut() {
		HiscoreEvent event = compare(FOUR, "A 900", "B 800", "D 700");
		assertEquals("PLAYER_OUT", event.getId());
		assertEquals("C has been kicked out of the hiscores!", messages(event).get(0));
	}

	@Test
	void aPlayerWhoFalls() {
		// A's second entry rises from 700 to 850 and passes B, so B drops from rank 2 to rank 3.
		HiscoreEvent event = compare(new String[] {"A 900", "B 800", "A 700"}, "A 900", "A 850", "B 800");
		assertEquals("LOWER_RANK", event.getId());
		assertEquals("B has lost 1 place(s) in the hiscores...", messages(event).get(0));
	}

	@Test
	void anInsertRenumbersTheRanksOfATableThatHasThem() {
		// add(0, ...) inserts at the top, so B pushes A from rank 1 down to rank 2.
		HiscoreTable ranked = new HiscoreTable(-1, "RANK", "SCORE", "NAME");
		ranked.add(0, "900", "A");
		ranked.add(0, "950", "B");
		assertEquals("[[1, 950, B], [2, 900, A]]", ranked.toString());
		HiscoreTable unranked = new HiscoreTable(-1, "NO", "SCORE", "NAME");
		unranked.add(0, "900", "A");
		assertEquals("[[1, 900, A]]", unranked.toString());
	}

	@Test
	void allRanksToOnePlayer() {
		// B's only entry is replaced by A's, so A holds every rank.
		HiscoreEvent event = compare(new String[] {"A 900", "B 800"}, "A 900", "A 850");
		assertEquals("ALL_RANKS", event.getId());
		assertEquals("A has kicked out his last challenger(s)B from the hiscores!", messages(event).get(1));

		// A holds every rank both times, and the top score rises from 900 to 950, which is 50
		// points.
		HiscoreEvent top = compare(new String[] {"A 900", "A 800"}, "A 950", "A 800");
		assertEquals("BETTER_TOPSCORE_ALL_RANKS", top.getId());
		assertEquals("A has improved top score by 50 point(s)!", messages(top).get(2));
		assertNull(compare(FOUR, FOUR));
	}
}
