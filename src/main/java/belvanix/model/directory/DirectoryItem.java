/*
 * Directory entry that ties a player, an item set and one item of that set together and exposes
 * them to scripts as child objects. Setters return this so calls can be chained. resolve copies
 * every value of every item property into this entry, and run hands off to the player when one is
 * set. updateUsage bumps the play count and last-play date, saves both through the item, then
 * rewrites the set's usage file with the counts and dates of all its items.
 */
package belvanix.model.directory;

import belvanix.Main;
import belvanix.model.FileSystem;
import belvanix.model.ItemSet;
import belvanix.model.ItemSetItem;
import belvanix.model.Player;
import belvanix.script.ExpressionObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DirectoryItem extends DirectoryEntry {

	public static final Collection<String> ONAMES = new HashSet<>();
	static {
		ONAMES.add(ONAME);
		ONAMES.add(ONAME_SELECTED);
	}

	Player playerReference = null;
	ItemSet itemsetReference = null;
	ItemSetItem itemReference = null;

	public static final String COUNT = "usageplaycount";
	public static final String DATE = "usagelastplaydate";
	public static final String DATEFORMAT = "dd MMM yyyy";
	/**
	 * Fixed English locale, so "MMM" always gives English month abbreviations whatever the default
	 * locale is.
	 */
	private static Locale enLocale = new Locale("en");

	public DirectoryItem setPlayer(Player player) {
		this.playerReference = player;
		return this;
	}

	public Player getPlayer() {
		return this.playerReference;
	}

	public DirectoryItem setItemset(ItemSet itemset) {
		this.itemsetReference = itemset;
		return this;
	}

	public ItemSet getItemset() {
		return this.itemsetReference;
	}

	public DirectoryItem setItem(ItemSetItem item) {
		this.itemReference = item;
		setRedirection(item);
		return this;
	}

	public ItemSetItem getItem() {
		return this.itemReference;
	}

	/**
	 * Copy the item values into this entry
	 * 
	 * @return this entry
	 */
	public DirectoryItem resolve() {
		if (itemReference != null) {
			Set<String> keys = itemReference.getProperties();
			for (String key : keys) {
				Collection<String> values = itemReference.getAll(key, null);
				for (String value : values) {
					add(key, value);
				}
			}
		}
		return this;
	}

	public String media(String... category) {
		return getMedia(category);
	}

	public String getMedia(String... category) {
		String media = "";

		// Categories are tried in order and the first non-empty media wins. If none match, the
		// last value tried is returned. With no categories the result is "". Any category needs
		// itemReference to be non-null.
		for (String cat : category) {
			media = itemReference.media(cat);
			if (!StringUtils.isEmpty(media)) {
				return media;
			}
		}

		return media;
	}

	@Override
	public void dumpAsTxt(String tab) {
		// Needs both the item and the item set to be set.
		this.itemReference.dumpAsTxt(tab, this.itemsetReference.medias, this.itemsetReference.mediaCategories);
	}

	@Override
	public void run(Runnable callback) {
		run(callback, null);
	}

	@Override
	public void run(Runnable callback, Runnable callbackInCaseOfSuccess) {
		// Check player
		if (this.playerReference != null) {
			// Without a player nothing runs and neither callback is called.
			this.playerReference.run(callback, callbackInCaseOfSuccess);
		}
	}

	public void updateUsage() {
		// Update play count
		int countInt = 0;
		String count = get(COUNT);
		if (!StringUtils.isEmpty(count)) {
			// A non-numeric count falls back to 0, so "abc" becomes 1 and "4" becomes 5.
			try {
				countInt = Integer.valueOf(count);
			} catch (NumberFormatException ignored) {
			}
		}
		countInt++;
		set(COUNT, String.valueOf(countInt));
		// Needs getItem() to be non-null. Only the changed key is saved.
		getItem().save(COUNT);

		// Update last play date
		LocalDate localDate = LocalDate.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATEFORMAT, enLocale);
		String formattedDate = localDate.format(formatter);
		set(DATE, formattedDate);
		getItem().save(DATE);

		// Collect usage of all items
		StringBuilder sb = new StringBuilder(1000);
		ItemSet itemset = getItemset();
		for (ItemSetItem item : itemset.getItems()) {
			// Property
			String pc = item.get(COUNT);

			// Save iif there is something to save
			if (!StringUtils.isEmpty(pc)) {
				// Items whose count is empty or "0" are left out, so only played items are listed
				// as "name = count".
				if (!pc.equals("0")) {
					sb.append(item.get("name")).append(" = ").append(pc).append(System.lineSeparator());
				}
			}
		}
		// Prepare usage
		if (sb.length() > 0) {
			// COUNT without "usage" gives the section header "[playcount]".
			sb.insert(0,
					"[" + (COUNT.replace("usage", "")) + "]" + System.lineSeparator());
		}

		StringBuilder sb2 = new StringBuilder(1000);
		// Dates have no zero filter: every item with a non-empty date is listed.
		for (ItemSetItem item : itemset.getItems()) {
			// Property
			String pd = item.get(DATE);

			// Save iif there is something to save
			if (!StringUtils.isEmpty(pd)) {
				sb2.append(item.get("name")).append(" = ").append(pd).append(System.lineSeparator());
			}
		}
		// Prepare usage
		if (sb2.length() > 0) {
			// DATE without "usage" gives the header "[lastplaydate]".
			sb2.insert(0, "[" + (DATE.replace("usage", "")) + "]" + System.lineSeparator());
		}

		// Write usage file: delete it first, then recreate it
		String itemsetId = itemset.getBestId();
		// Without an item set id, no usage file is written.
		if (!StringUtils.isEmpty(itemsetId)) {
			String file = FileSystem.getItemsetUsageFile(itemsetId);
			if (file != null) {
				boolean result;
				// The file is rebuilt from scratch on every play, holding counts then dates for
				// all items of the set.
				// A missing file has nothing to delete.
				result = !new File(file).exists() || new File(file).delete();

				if (result) {
					try {
						// If the file can't be created, or the delete above failed, nothing is
						// written and nothing is logged.
						result = new File(file).createNewFile();
						if (result) {
							// Both sections are printed even when empty, each followed by a line
							// separator.
							try (PrintWriter pw = new PrintWriter(file)) {
								pw.println(sb.toString());
								pw.println(sb2.toString());
							}
						}
					} catch (IOException ex) {
						// I/O errors are logged only at trace level, so usage saving never
						// interrupts the caller.
						Main.logger.trace("Unable to save usage properties", ex);
					}
				}
			}
		}
	}

	@Override
	public Collection<String> getObjectNames() {
		return ONAMES;
	}

	@Override
	public Collection<ExpressionObject> getChildrenObjects() {
		// Children come in the order player, item set, item, and null references are skipped.
		List<ExpressionObject> children = new ArrayList<>();

		if (playerReference != null) {
			children.add(playerReference);
		}

		if (itemsetReference != null) {
			children.add(itemsetReference);
		}

		if (itemReference != null) {
			children.add(itemReference);
		}

		return children;
	}
}
