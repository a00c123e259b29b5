/*
 * Holds hiscore rows as an ordered list of entries, plus column headers whose positions tell where
 * rank, score and name sit inside each entry. The index fields are set only when addHeader sees
 * RANK, SCORE or NAME in any case, so headers must be added before rows are read by column. Every
 * insertion goes through add(int, HiscoreEntry), which links the entry to this table and then
 * trims the list to maxSize. Inserting by position also renumbers all ranks.
 */
package belvanix.model.hiscore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HiscoreTable extends ArrayList<HiscoreEntry> {

	List<String> headers = new ArrayList<String>();
	/**
	 * -1 marks a missing header; alignRanks does nothing while rankIndex is negative.
	 */
	int rankIndex = -1;
	int scoreIndex = -1;
	int nameIndex = -1;

	/**
	 * A negative value means no limit, since truncate only acts when maxSize is 0 or more.
	 */
	int maxSize = -1;

	public HiscoreTable() {
		super();

	}
	public HiscoreTable(int max) {
		super();
		this.maxSize = max;

	}

	public HiscoreTable(int max, String header1, String header2, String header3) {
		this(max);
		addHeaders(header1,header2,header3);
	}


	public void addHeader(String header) {
		if (header.equalsIgnoreCase("RANK")) {
			// The index is read before the header is appended, so it equals the header's position:
			// headers RANK, SCORE, NAME get 0, 1, 2. A repeated header overwrites the earlier
			// index.
			rankIndex = this.headers.size();
		} else if (header.equalsIgnoreCase("SCORE")) {
			scoreIndex = this.headers.size();
		} else if (header.equalsIgnoreCase("NAME")) {
			nameIndex = this.headers.size();
		}
		this.headers.add(header);
	}


	public HiscoreTable(HiscoreTable table) {
		// The limit is set before rows are added, so the copy is trimmed to the same maximum.
		this.setMaxSize(table.getMaxSize());
		for(String header : table.getHeaders()) {
			addHeader(header);
		}
		for(HiscoreEntry entry : table) {
			// Each row is rebuilt in a fresh HiscoreEntry and added here, so it is linked to this
			// table instead of the source.
			HiscoreEntry newEntry = new HiscoreEntry();
			newEntry.addAll(entry);
			this.add(newEntry);
		}
	}



	public void addHeaders(String header1, String header2, String header3) {
		addHeader(header1);
		addHeader(header2);
		addHeader(header3);
	}

	public List<String> getHeaders() {
		return this.headers;
	}
	public int rankIdx() {
		return this.rankIndex;
	}

	public int scoreIdx() {
		return this.scoreIndex;
	}


	public int nameIdx() {
		return this.nameIndex;
	}

	private void truncate() {
		if (maxSize >= 0 && this.size() > maxSize) {
			// Removes from the end down to maxSize: with maxSize 3 and 5 rows, indices 4 then 3
			// go, keeping the first three rows.
			for (int i = this.size() - 1; i >= maxSize; i--) {
				this.remove(i);
			}
		}
	}

	/**
	 * Rewrites every rank as its 1-based position, so row 0 gets "1". A table without a rank
	 * header has no rank to rewrite.
	 */
	private void alignRanks() {
		for (int i = 0; rankIdx() >= 0 && i < this.size(); i++) {
			HiscoreEntry entry = this.get(i);
			entry.set(rankIdx(), String.valueOf(i + 1));
		}
	}


	@Override
	public boolean add(HiscoreEntry entry) {
		// Passing -1 appends at the end; true is returned even when truncate at once drops the
		// entry from a full table.
		add(-1, entry);

		return true;
	}

	@Override
	public void add(int index, HiscoreEntry entry) {
		entry.setParentTable(this);
		// Any non-negative index inserts at the top, not at that index: add(5, e) puts e at row 0.
		if (index < 0) {
			super.add(entry);
		} else {
			super.add(0, entry);
		}
		truncate();
	}


	/**
	 * Cells always go in the order rank, score, name, whatever the header order.
	 */
	public boolean add(String rank, String score, String name) {
		HiscoreEntry entry = new HiscoreEntry();
		entry.add(rank);
		entry.add(score);
		entry.add(name);

		return add(entry);
	}

	public void add(int index, String score, String name) {
		HiscoreEntry entry = new HiscoreEntry();
		// The first rank is provisional; the entry lands at row 0 for any non-negative index, and
		// alignRanks then renumbers every row from 1.
		entry.add(String.valueOf(index+1));
		entry.add(score);
		entry.add(name);
		add(index, entry);
		alignRanks();
	}

	public void setMaxSize(int max) {
		this.maxSize = max;
	}

	public int getMaxSize() {
		return this.maxSize;
	}

	@Override
	public HiscoreEntry get(int index) {
		// An index at or past the end gives null instead of throwing; a negative index still
		// reaches ArrayList.get and throws.
		return index<this.size() ? super.get(index) : null;
	}

	public Integer getRank(int idx) {
		if (idx >= 0 && idx < this.size()) {
			HiscoreEntry entry = get(idx);
			return entry != null ? entry.getRank() : null;
		}
		return null;
	}

	public BigInteger getScore(int idx) {
		if (idx >= 0 && idx < this.size()) {
			HiscoreEntry entry = get(idx);
			return entry != null ? entry.getScore() : null;
		}
		return null;
	}

	public String getName(int idx) {
		if (idx >= 0 && idx < this.size()) {
			HiscoreEntry entry = get(idx);
			return entry != null ? entry.getName() : null;
		}
		return null;
	}

	/**
	 * Collects distinct non-empty names; the HashSet keeps no row order.
	 */
	public Set<String> getNames() {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < this.size(); i++) {
			String name = this.get(i).getName();
			if (name != null && !name.isEmpty()) {
				names.add(name);
			}
		}

		return names;
	}

	/**
	 * Returns the score of the first row in table order whose name matches and has a score. A null
	 * targetName never matches.
	 */
	public BigInteger getBestScore(String targetName) {
		for(HiscoreEntry entry : this) {
			String name = entry.getName();
			if (name != null && !name.isEmpty() && name.equals(targetName)) {
				BigInteger score = entry.getScore();
				if (score != null) {
					return score;
				}
			}
		}
		return null;

	}
	public Integer getBestRank(String targetName) {
		for(HiscoreEntry entry : this) {
			String name = entry.getName();
			if (name != null && !name.isEmpty() && name.equals(targetName)) {
				Integer rank = entry.getRank();
				if (rank != null) {
					return rank;
				}
			}
		}
		return null;
	}

}
