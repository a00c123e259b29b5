/*
 * Holds a loaded project. It reads the model document into its own metadata and builds a tree of
 * DirectoryFolder entries, either from the document's player, items and pi elements or from a
 * separate directory document. Call setModelFile and setDirectoryFile before load, which installs
 * the root folder. The selected folder and its selected entry are announced through two integer
 * properties whose value flips sign on every change. The selection can be saved to a small XML
 * file as a path of entry names ending in an index, and read back later, and root-level items can
 * be exported as JSON or JS.
 */
package belvanix.model;

import belvanix.Json;
import belvanix.Main;
import belvanix.Xml;
import belvanix.model.directory.DirectoryEntry;
import belvanix.model.directory.DirectoryFolder;
import belvanix.model.directory.DirectoryItem;
import belvanix.model.directory.DirectoryPlayerItemSet;
import belvanix.script.ExpressionObject;
import belvanix.script.ScriptContext;

import common.system.GenericFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class Model extends ObjectWithMetadatas implements ScriptContext, ExpressionObject
{
	public static final String ITEMSETS_ONAME = "itemsets";
	public static final String PLAYERS_ONAME = "players";
	public static final String DATA_ONAME = "data";
	public static final String THIS_ONAME = "vis";
	/**
	 * Names returned by getObjectNames for expression lookup; the static block puts only
	 * DATA_ONAME in it.
	 */
	public static final Collection<String> ONAMES;
	static
	{
		ONAMES = new HashSet<>();
		ONAMES.add(DATA_ONAME);
	}
	
	GenericFile modelFile = null;
	GenericFile directoryFile = null;
	
	private DirectoryFolder rootFolder = null;
	private DirectoryFolder selectedFolder = null;
	
	/**
	 * Sort key given to the root folder that load builds, so it must be set through
	 * setRootFolderSortBy before load is called.
	 */
	protected String rootFolderSortBy = "label";
	
	/**
	 * These are change counters, not indices: they start at -1 and the change methods negate them,
	 * so the value alternates between -1 and 1 and listeners see a new value on every call.
	 */
	IntegerProperty selectedEntryChanged = new SimpleIntegerProperty(this, "SELECTED_ITEM_INDEX", -1);
	IntegerProperty selectedFolderChanged = new SimpleIntegerProperty(this, "SELECTED_FOLDER_INDEX", -1);
	public Property selectedEntryChangedProperty()
	{
		return selectedEntryChanged;
	}
	public Property selectedFolderChangedProperty()
	{
		return selectedFolderChanged;
	}
	public void selectedEntryChange()
	{
		selectedEntryChanged.set(selectedEntryChanged.get() * -1);
	}
	public void selectedFolderChange()
	{
		selectedFolderChanged.set(selectedFolderChanged.get() * -1);
	}
	
	public DirectoryFolder getSelectedFolder()
	{
		return selectedFolder;
	}
	public DirectoryFolder getRootFolder()
	{
		return rootFolder;
	}
	/**
	 * Adds the folder to sctx() on every call, even when it is already selected. Only a different
	 * folder changes the selection: if it has entries but none selected, entry 0 is selected and
	 * an entry change fires before the folder change. The folder must be non-null unless nothing
	 * is selected yet, because its selected index is read.
	 */
	public void setSelectedFolder(DirectoryFolder folder)
	{
		sctx().add(folder);
		if (folder != selectedFolder)
		{
			this.selectedFolder = folder;
			int selectedIndex = selectedFolder.getSelectedEntryIndex();
			if (selectedIndex < 0 && selectedFolder.getEntriesSize() > 0)
			{
				selectedFolder.setSelectedEntry(0);
				selectedEntryChange();
			}
			selectedFolderChange();
		}
	}
	/**
	 * The new root is selected only when nothing is selected yet, so a folder chosen earlier stays
	 * selected after the root is replaced.
	 */
	public void setRootFolder(DirectoryFolder folder)
	{
		this.rootFolder = folder;
		if (selectedFolder == null)
		{
			setSelectedFolder(rootFolder);
		}
	}
	
	public Model setRootFolderSortBy(String sortBy)
	{
		this.rootFolderSortBy = sortBy;
		return this;
	}
	
	public boolean isSelectedFolderTheRoot()
	{
		return selectedFolder == rootFolder;
	}
	/**
	 * Requires a selected folder; the index is handed to it and the entry change fires afterwards.
	 */
	public void setSelectedFolderEntry(int index)
	{
		getSelectedFolder().setSelectedEntry(index);
		selectedEntryChange();
	}
	
	/**
	 * Exposes the file location as metadata: for a model at C:\games\set.xml, "root" becomes
	 * "C:/games" with backslashes turned into slashes, and "drive" gets the drive letter from
	 * GenericFile. A null file clears the field but leaves earlier metadata in place.
	 */
	public Model setModelFile(GenericFile modelFile) throws IOException, URISyntaxException
	{
		this.modelFile = modelFile;
		if (modelFile != null)
		{
			File file = this.modelFile.getAsFile();
			set("root", file.getParent().replace("\\", "/"));
			set("drive", this.modelFile.getDriveLetter());
		}
		
		return this;
	}
	public Model setDirectoryFile(GenericFile directoryFile) throws IOException, URISyntaxException
	{
		this.directoryFile = directoryFile;
		return this;
	}
	
	/**
	 * Returns without building anything when no model file is set or its document has no root
	 * element. Otherwise the model stays added to sctx() until the folder tree is built, and the
	 * root folder is replaced.
	 */
	public void load() throws Exception
	{
		Element data = null;
		if (modelFile != null)
			data = modelFile.getAsDocument().getRootElement();
		if (data == null)
			return;
		
		// Attributes of the root element become this object's metadata before the data is
		// validated.
		Xml.loadAttributes(data, this);
		sctx().add(this);
		XMLDataHelper.validateData(data);
		
		// Without a directory document, the tree is derived from the model's own player, items and
		// pi elements.
		if (directoryFile == null)
		{
			// Players and item sets without an id are dropped; when ids repeat, the later element
			// replaces the earlier one in the map.
			Map<String, Player> players = new HashMap<String, Player>();
			List<Element> nodes = Xml.getChildren(data, "player");
			for (Element node : nodes)
			{
				Player player = new Player();
				// Each object is added to sctx() only while it loads and is removed right after.
				sctx().add(player);
				player.load(node);
				if (player.hasId())
				{
					players.put(player.get("id"), player);
				}
				sctx().remove(player);
			}
			Map<String, ItemSet> itemsets = new HashMap<String, ItemSet>();
			nodes = Xml.getChildren(data, "items");
			for (Element node : nodes)
			{
				ItemSet itemset = new ItemSet();
				sctx().add(itemset);
				itemset.load(node);
				if (itemset.hasId())
				{
					itemsets.put(itemset.get("id"), itemset);
				}
				sctx().remove(itemset);
			}
			Map<String, DirectoryPlayerItemSet> dpis = new HashMap<String, DirectoryPlayerItemSet>();
			nodes = Xml.getChildren(data, "pi");
			for (Element node : nodes)
			{
				DirectoryPlayerItemSet dpi = new DirectoryPlayerItemSet();
				sctx().add(dpi);
				// A pi element is kept only when it ends up with an id, a player and an item set;
				// dpi.load receives both maps and the data element for that.
				dpi.load(node, data, players, itemsets);
				if (dpi.hasId() && dpi.hasPlayer() && dpi.hasItemSet())
				{
					dpis.put(dpi.get("id"), dpi);
				}
				sctx().remove(dpi);
			}

	
			// Add a PlayerItemSet for each Player not yet covered, pairing it with the ItemSet of the same id
			for (Player player : players.values())
			{
				String playerId = player.get("id");
				
				// A player counts as covered when some pair uses its id as the pair id or holds
				// that player. Example: player "p1" with no pi element and an item set "p1" gets a
				// new pair "p1"; a player "p2" with no item set of the same id gets none.
				boolean dpiExistsWithSameId = false;
				boolean dpiExistsWithSamePlayerId = false;
				for (DirectoryPlayerItemSet dpi : dpis.values())
				{
					if (playerId.equals(dpi.get("id")))
					{
						dpiExistsWithSameId = true;
					}
					
					// getPlayer is non-null here because each stored pair either passed hasPlayer
					// or was built with a player.
					if (playerId.equals(dpi.getPlayer().get("id")))
					{
						dpiExistsWithSamePlayerId = true;
					}
				}
				if (dpiExistsWithSamePlayerId == false && dpiExistsWithSameId == false)
				{
					 for (ItemSet itemset : itemsets.values())
					 {
						if (playerId.equals(itemset.get("id")))
						{
							DirectoryPlayerItemSet dpi = new DirectoryPlayerItemSet();
							dpi.set("id", playerId);
							dpi.setPlayer(player);
							dpi.setItemSet(itemset);
							dpis.put(dpi.get("id"), dpi);
							break;
						}
					 }
				}
			}
	
			// Add a PlayerItemSet for each ItemSet not yet covered, pairing it with the Player of the same id
			for (ItemSet itemset : itemsets.values())
			{
				// Same coverage test from the item set side. A pair made by the previous loop
				// already carries this id, so it is not created twice, and getItemSet is non-null
				// for every stored pair at this point.
				String itemsetId = itemset.get("id");
				boolean dpiExistsWithSameId = false;
				boolean dpiExistsWithSameItemSetId = false;
				for (DirectoryPlayerItemSet dpi : dpis.values())
				{
					if (itemsetId.equals(dpi.get("id")))
					{
						dpiExistsWithSameId = true;
					}
					
					if (itemsetId.equals(dpi.getItemSet().get("id")))
					{
						dpiExistsWithSameItemSetId = true;
					}
				}
				if (dpiExistsWithSameItemSetId == false && dpiExistsWithSameId == false)
				{
					 for (Player player : players.values())
					 {
						if (itemsetId.equals(player.get("id")))
						{
							DirectoryPlayerItemSet dpi = new DirectoryPlayerItemSet();
							dpi.set("id", itemsetId);
							dpi.setPlayer(player);
							dpi.setItemSet(itemset);
							dpis.put(dpi.get("id"), dpi);
							break;
						}
					 }
				}
			}
			
			// A single item set without any player gets an entry of its own
			if (itemsets.size() == 1)
			{
				if (players.isEmpty())
				{
					// This pair takes the item set's id and has no player.
					DirectoryPlayerItemSet dpi= new DirectoryPlayerItemSet();
					ItemSet itemSet = itemsets.values().iterator().next();
					dpi.set("id", itemSet.get("id"));
					dpi.setItemSet(itemSet);
					dpis.put(dpi.get("id"), dpi);
				}
			}
			
			// Build the default folder structure
			DirectoryFolder defaultFolder = new DirectoryFolder();
			// With several pairs, each one gets its own sub-folder, and the labels of those
			// entries are shortened together by optimizeItemsLabel. A single pair goes directly
			// into the root, and with none the root stays empty. HashMap hands over the pairs in
			// no defined order.
			defaultFolder.setSortBy(this.rootFolderSortBy);
			
			if (dpis.size() > 1)
			{
				for (DirectoryPlayerItemSet dpi : dpis.values())
				{
					DirectoryFolder dpiFolder = new DirectoryFolder();
					dpiFolder.addEntrySpecification(dpi);
					defaultFolder.addEntrySpecification(dpiFolder);
				}
				ItemSet.optimizeItemsLabel(defaultFolder.getEntries());
			}
			else if (dpis.size() == 1)
			{
				defaultFolder.addEntrySpecification(dpis.values().iterator().next());
			}
			
			setRootFolder(defaultFolder);
		}
		else
		{
			// With a directory document, the folder tree is loaded from it; the player and item
			// set maps start empty and go to DirectoryFolder.load together with the model data.
			Element directory = directoryFile.getAsDocument().getRootElement();
			XMLDataHelper.validateDirectory(directory);
			
			Map<String, Player> players = new HashMap<String, Player>();
			Map<String, ItemSet> itemsets = new HashMap<String, ItemSet>();
			DirectoryFolder defaultFolder = new DirectoryFolder();
			defaultFolder.setSortBy(rootFolderSortBy);
			defaultFolder.load(directory, data, players, itemsets);
			
			setRootFolder(defaultFolder);
		}
		
		// Removed before the check below, so a failed check still leaves sctx() without this
		// model.
		sctx().remove(this);
		
		// Without a root folder the project cannot be opened
		if (getRootFolder() == null)
		{
			throw new Exception("no folder to be displayed. Check logfile for more information.");
		}
	}
	
	/**
	 * Requires a selected folder; that folder builds the path.
	 */
	public List<String> getSelectionHierarchy()
	{
		return getSelectedFolder().getSelectionHierarchy();
	}

	/**
	 * Writes <selection> with one escaped <level> per entry to the last-selection path, replacing
	 * its contents. Returns true when there is nothing to write or no path, and false only when
	 * the file cannot be opened for writing, which is logged at trace level.
	 */
	public static boolean serializeSelectionHierarchy(List<String> selections)
	{
		if (selections != null && selections.size() > 0)
		{			
			String file = FileSystem.getLastSelectionSavePath();
			if (file != null)
			{
				try
				{
					PrintWriter pw = new PrintWriter(file);
					pw.println("<selection>");
					for (String selection : selections)
					{
						pw.println("  <level>" + StringEscapeUtils.escapeXml10(selection) + "</level>");
					}
					pw.println("</selection>");
					pw.close();
				} 
				catch (FileNotFoundException ex)
				{
					Main.logger.trace("Unable to save selections", ex);
					return false;
				}				
			}
		}
		return true;
	}
	
	/**
	 * Reads back, in order, the levels written by serializeSelectionHierarchy. A missing path, an
	 * unreadable file or malformed XML gives an empty list, and the failure is logged as a
	 * warning.
	 */
	public static List<String> deserializeSelectionHierarchy()
	{
		List<String> hierarchy = new ArrayList<String>();
		String file = FileSystem.getLastSelectionSavePath();
		if (file != null)
		{
			SAXBuilder documentBuilder = new SAXBuilder();
			// The saved selection never has a DOCTYPE; refusing one blocks external entities
			documentBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder.setExpandEntities(false);

			try
			{
				Element root = documentBuilder.build(file).getRootElement();
				for(Element level : root.getChildren("level"))
				{
					hierarchy.add(level.getText());
				}
			}
			catch (JDOMException | IOException ex)
			{
				Main.logger.warn("Unable to read 'Last Selection Save'", ex);
			}
		}
		
		return hierarchy;
	}
	
	/**
	 * Walks down from the root: every level but the last is an entry name matched against the
	 * "name" metadata, and the last is a numeric index. For ["games", "arcade", "3"], entry
	 * "games" is selected in the root and, being a folder, becomes the selected folder; "arcade"
	 * is handled the same way; then entry 3 is selected if that folder has more than 3 entries. An
	 * empty list changes nothing.
	 */
	public void setSelectionHierarchy(List<String> hierarchy)
	{
		DirectoryFolder currentFolder = getRootFolder();
		for (int i = 0 ; i < hierarchy.size() && currentFolder != null; i++)
		{
			boolean levelFound = false;
			List<DirectoryEntry> entries = currentFolder.getEntries();
			String level = hierarchy.get(i);
			if (i != hierarchy.size() -1)
			{
				for (int j = 0 ; j < entries.size() ; j++)
				{
					DirectoryEntry entry = entries.get(j);
					if (entry.get("name").equals(level))
					{
						currentFolder.setSelectedEntry(j);
						levelFound = true;
						// A matched entry that is not a folder is still selected, but the walk
						// stays in the same folder for the next level.
						if (entry instanceof DirectoryFolder)
						{
							currentFolder = (DirectoryFolder)entry;
							setSelectedFolder(currentFolder);
						}
						break;
					}
				}
				// The first unmatched name ends the walk and keeps the selection made so far.
				if (!levelFound)
				{
					return;
				}
			}
			else
			{
				// Integer.valueOf throws NumberFormatException for a non-numeric last level; an
				// index at or past the end is ignored.
				int index = Integer.valueOf(level);
				if (index < entries.size())
				{
					currentFolder.setSelectedEntry(index);
				}
				break;
			}
		}
	}
	
	public void dumpAsJson(File outputFile, List<String> exportFields) throws FileNotFoundException
	{
		dumpAsJsonOrJs(outputFile, exportFields, "");
	}
	public void dumpAsJs(File outputFile, List<String> exportFields) throws FileNotFoundException
	{
		// The prefix turns the array into a JS variable assignment.
		dumpAsJsonOrJs(outputFile, exportFields, "var data = ");
	}
	/**
	 * Writes only items that sit directly in the root folder, one object each, and skips
	 * sub-folders. An empty exportFields exports every property, otherwise only the listed ones,
	 * and each property gives only the first value resolved by get. The two flags place commas
	 * between objects and between properties, never before the first one; with no root folder the
	 * file holds just the brackets.
	 */
	public void dumpAsJsonOrJs(File outputFile, List<String> exportFields, String prefix) throws FileNotFoundException
	{
		PrintWriter pw = new PrintWriter(outputFile.getAbsolutePath());
		pw.println(prefix + "[");
		
		if (getRootFolder() != null)
		{
			List<DirectoryEntry> entries = getRootFolder().getEntries();
			boolean previousItemPrintend = false;
			for (DirectoryEntry entry : entries)
			{
				if (entry instanceof DirectoryItem)
				{
					if (previousItemPrintend)
						pw.println(",");
					pw.println("    {");
					DirectoryItem item = (DirectoryItem) entry;
					boolean previousPropertyPrintend = false;
					for (String property : item.getItem().getProperties() )
					{
						if (exportFields.contains(property) || exportFields.isEmpty())
						{
							if (previousPropertyPrintend)
								pw.println(",");
							
							String value = item.getItem().get(property);
	                        pw.print("      \"" + property + "\": " + Json.quote(value));
							previousPropertyPrintend = true;
						}
					}
					pw.println();
					pw.print("    }");
					previousItemPrintend = true;
				}
			}
			pw.println();
		}
		pw.println("]");
		
		pw.flush();
		pw.close();
	}

	/**
	 * Logs the names and properties of the application and OS objects, then this project's
	 * properties, then the folder tree indented by two spaces.
	 */
	public void dumpAsTxt()
	{
		for (String id : Application.get().getObjectNames())
			Main.logger.info(id);
		for (String property : Application.get().getProperties())
			Main.logger.info("  {}={}", property, Application.get().get(property));
		for (String id : OperatingSystem.get().getObjectNames())
			Main.logger.info(id);
		for (String property : OperatingSystem.get().getProperties())
			Main.logger.info("  {}={}", property, OperatingSystem.get().get(property));
		Main.logger.info("project");
		for (String property : this.getProperties())
			Main.logger.info("  {}={}", property, this.get(property));
		if (getRootFolder() != null)
		{
			getRootFolder().dumpAsTxt("  ");
		}
	}
	
	@Override
	public Collection<String> getObjectNames()
	{
		return ONAMES;
	}
}
