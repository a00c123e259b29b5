/*
 * Builds a tree of directory folders from XML and gives each folder a list of entries that is
 * computed only when read, then filtered and sorted for display. A folder keeps three lists.
 * entriesSpecification holds entries as loaded or added. allEntries holds the expansion, where
 * player item sets become their items and may be split into grouping subfolders. filteredEntries
 * holds allEntries after the dynamic regex filters, sorting and the top limit. getEntries rebuilds
 * whichever derived list is null; specification changes null both, and filter changes null the
 * filtered one. Parent links serve paths, inherited media and the selection hierarchy, while a
 * static multimap ties dynamic data ids to folders that must be rebuilt.
 */
package belvanix.model.directory;

import belvanix.Main;
import belvanix.Xml;
import belvanix.model.FileSystem;
import belvanix.model.ItemSet;
import belvanix.model.ItemSetFilter;
import belvanix.model.ItemSetItemCache;
import belvanix.model.ItemSetMedia;
import belvanix.model.ItemSetModifier;
import belvanix.model.ObjectWithMetadatas;
import belvanix.model.Player;
import belvanix.model.XMLDataHelper;
import belvanix.script.Script;
import belvanix.script.ScriptContext;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import common.system.GenericFile;
import common.utils.MyFileUtils;
import common.utils.StringUtils;
import common.utils.XMLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class DirectoryFolder extends DirectoryEntry implements ScriptContext
{
    public final static String ONAME = "folder";
    /**
     * Returned by getObjectNames and filled once by the static block with the three element names
     * a folder answers to; the same set object is shared by every folder.
     */
    public final static Collection<String> ONAMES = new HashSet<>();
    static {
        ONAMES.add(ONAME);
        ONAMES.add("entry");
        ONAMES.add("selectedentry");
    }
    /**
     * Set when this folder is added to another folder's specification or entries, or when it is
     * created as a grouping subfolder; null for a root. getPath, getLocation, getHeritableMedia
     * and getSelectionHierarchy all walk this link upward.
     */
    DirectoryFolder parentFolder;
    List<DirectoryEntry> entriesSpecification; // XML specification
    /**
     * Expansion of entriesSpecification in which player item sets are replaced by their items, or
     * by grouping subfolders when groupby applies; null means getEntries must rebuild it. Grouping
     * subfolders get their entries put straight in here and keep an empty specification.
     */
    List<DirectoryEntry> allEntries;
    /**
     * The list getEntries returns; null means stale. When no dynamic filter is set, filterEntries
     * hands back allEntries itself, so this may be the same list object, which the filtered remove
     * methods test by identity.
     */
    List<DirectoryEntry> filteredEntries;
    /**
     * Reset to 0 by filterAllEntries, so an index only holds for the filtered list current when it
     * was set.
     */
    int lastSelectedEntryIndex;
    List<ItemSetMedia> medias;
    ItemSetItemCache cache;
    /**
     * Entry property used as the case-insensitive sort key in filterAllEntries. It can be replaced
     * by the sortby attribute or by setSortBy; null turns sorting off.
     */
    String sortBy;
    /**
     * Each inner list is one grouping chain such as [genre, year]; filled by setGroupBy and read
     * by groupAllEntriesBy.
     */
    List<List<String>> groupBy;
    FolderTop top;
    FolderOrder orderBy;
    FoldersGroups groupsBy;
    /**
     * Key to regex pattern. An entry is kept when any of its values for any key fully matches the
     * pattern, ignoring case.
     */
    Map<String, String> dynamicFilters;
    /**
     * Key to literal value. These are turned into remove-if filters when player item sets are
     * expanded, so matching items never reach allEntries.
     */
    Map<String, String> staticFilters;
    /**
     * Stored by load with empty maps in place of null; the recursive loads of child elements are
     * passed the caller's original arguments instead.
     */
    Map<String, Player> allExistingPlayersReference;
    Map<String, ItemSet> allExistingItemsetsReference;
    Element dataModelReference;
    {
        entriesSpecification = new ArrayList<>();
        allEntries = null;
        filteredEntries = null;
        parentFolder = null;
        lastSelectedEntryIndex = 0;
        medias = new ArrayList<>();
        cache = new ItemSetItemCache();
        sortBy = "label";
        groupBy = null;
        top = null;
        orderBy = null;
        groupsBy = null;
        dynamicFilters = new HashMap<>();
        staticFilters = new HashMap<>();
        allExistingPlayersReference = null;
        allExistingItemsetsReference = null;
        dataModelReference = null;
    }
    /**
     * Searches getEntries(), so the call may trigger expansion and filtering, and entries hidden
     * by a filter or cut by the top limit are not found. Returns the first exact match and skips
     * entries with an empty name.
     */
    public DirectoryEntry getEntryFromName(String targetName) {
        List<DirectoryEntry> entries = getEntries();
        for (DirectoryEntry entry : entries) {
            String name = entry.get("name");
            if(!StringUtils.isEmpty(name) && name.equals(targetName)) {
                return entry;
            }
        }
        return null;
    }
    /**
     * Same search as getEntryFromName, but takes the first entry whose name ends with the given
     * text; e.g. target "rock" matches "hardrock".
     */
    public DirectoryEntry getEntryFromNameSuffix(String targetName) {
        List<DirectoryEntry> entries = getEntries();
        for (DirectoryEntry entry : entries) {
            String name = entry.get("name");
            if(!StringUtils.isEmpty(name) && name.endsWith(targetName)) {
                return entry;
            }
        }
        return null;
    }
    /**
     * Reads one folder element and everything under it, recursing into child folders. players and
     * itemsets are handed on to every child folder and pi so references can be resolved.
     */
    public void load(Element element, Element data, Map<String, Player> players, Map<String, ItemSet> itemsets) {
        
        // Runs first because sortby, groupby, label and name are read from these attributes
        // further down.
        Xml.loadAttributes(element, this);
        
        allExistingPlayersReference = players;
        if(allExistingPlayersReference == null) {
            allExistingPlayersReference = new HashMap<>();
        }
        allExistingItemsetsReference = itemsets;
        if(allExistingItemsetsReference == null) {
            allExistingItemsetsReference = new HashMap<>();
        }
        dataModelReference = data;
        
        String sort = get("sortby");
        if(!StringUtils.isEmpty(sort)) {
            sortBy = sort;
        }
        
        String group = get("groupby");
        if(!StringUtils.isEmpty(group)) {
            setGroupBy(group);
        }
        
        // The three helpers each read their own settings from the same element.
        top = FolderTop.buildFromXML(element);
        orderBy = new FolderOrderBuilder().setKey("label").create(element);
        groupsBy = FoldersGroups.buildFromXML(element);
        
        // A missing or empty label takes the name, so getPath and the default label sort have a
        // value.
        String label = get("label");
        if(label == null || label.isEmpty()) {
            String name = get("name");
            if(name != null && !name.isEmpty()) {
                set("label", name);
            }
        }
        
        // Must run before the child loops: the external elements are appended to element, so the
        // media, folder and pi loops below load them like inline children.
        loadExternalContent(element);

        List<Element> mediaElts = Xml.getChildren(element, "media");
        for (Element mediaElt : mediaElts)
        {
            ItemSetMedia media = new ItemSetMedia();
            sctxr(media, () -> {
                if (media.load(mediaElt))
                {
                    medias.add(media);
                }
            });
        }
        // Child folders are loaded recursively and kept only when hasEntries is true. That check
        // counts specification entries without expanding them, so a folder whose only pi would
        // expand to no items is still kept.
        List<Element> folderNodes = Xml.getChildren(element, "folder");
        for (Element subFolderNode : folderNodes)
        {
            DirectoryFolder subFolder = new DirectoryFolder();
            subFolder.load(subFolderNode, data, players, itemsets);
            if (subFolder.hasEntries())
            {
                addEntrySpecification(subFolder);
            }
        }
        
        // Every pi element is added. An identical, same-source pi already present absorbs it
        // through mergeDirectoryPlayerItemSetSpecification instead of being duplicated.
        List<Element> dpiRefNodes = Xml.getChildren(element, "pi");
        for (Element dpiRefNode : dpiRefNodes)
        {
            DirectoryPlayerItemSet dpi = new DirectoryPlayerItemSet();
            dpi.load(dpiRefNode, data, players, itemsets);
            addEntrySpecification(dpi);
        }
    }
    /**
     * Marks elements that came from the external file, so writeExternalContentFile knows which
     * entries to write back.
     */
    static public final String ATT_EXTERNAL = "external-source";
    static public final String ATT_EXTERNAL_YES = "yes";
    private String externalContentFile = null;
    /**
     * Looks for a file named "directory.", then the folder name made safe for the file system,
     * then ".xml". When found, its root's children are merged into element and the path is
     * remembered for writing back. Does nothing for an unnamed folder or when no file is found.
     */
    private void loadExternalContent(Element element) {
        String name = get("name");
        if(!StringUtils.isEmpty(name)) {
            String file = FileSystem.get().find("directory." + MyFileUtils.safeForFileSystem(name) + ".xml");
            if(file != null) {
                GenericFile directoryFile = new GenericFile(file);
                try {
                    Element root = directoryFile.getAsDocument().getRootElement();
                    if(root != null) {
                        for (Element externalElement : root.getChildren()) {
                            // Only the top-level children are marked; elements nested inside them
                            // keep their attributes unchanged.
                            externalElement.setAttribute(ATT_EXTERNAL, ATT_EXTERNAL_YES);
                        }
                        XMLUtils.addContent(element, root.getChildren());
                        // Remembered only after a successful read, so a failed or missing file
                        // leaves writeExternalContentFile with nothing to do.
                        externalContentFile = file;
                    }
                } catch (JDOMException | IOException ex) {
                    // A read failure is only logged; the folder keeps its inline content and
                    // loading goes on.
                    Main.logger.warn("Unable to read file '" + file + "' to read related folder content", ex);
                }
            }
        }
    }
    // Escapes characters that would break a double-quoted XML attribute value
    private static String escapeXmlAttribute(String value) {
        if(value == null) { return null; }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; e.g. a<b&"c becomes a&lt;b&amp;&quot;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
    /**
     * Rewrites the remembered external file with a folder root holding one pi element per player
     * item set in the specification. A pi is written only when it came from that file or is marked
     * live-source yes. Folders and items are not written, even when marked. Does nothing unless
     * loadExternalContent found a file.
     */
    public void writeExternalContentFile() {
        if(externalContentFile != null) {
            try {
                PrintWriter pw = new PrintWriter(externalContentFile);
                pw.println("<" + DirectoryFolder.ONAME + ">");
                for (DirectoryEntry entry : entriesSpecification) {
                    String external = entry.get(ATT_EXTERNAL);
                    String live = entry.get("live-source");
                    if((external != null && external.equals(ATT_EXTERNAL_YES)) || (live != null && live.equals("yes"))) {
                        if(entry instanceof DirectoryPlayerItemSet) {
                            DirectoryPlayerItemSet dpi = (DirectoryPlayerItemSet) entry;
                            // The pi reference is chosen in order: its own id as ref, else player
                            // plus items ids, else a bare pi element.
                            String id = dpi.get("id");
                            String playerId = dpi.getPlayer().get("id");
                            String itemSetId = dpi.getItemSet().get("id");
                            if(!StringUtils.isEmpty(id)) {
                                pw.println("  <pi ref=\"" + escapeXmlAttribute(id) + "\">");
                            } else if(!StringUtils.isEmpty(playerId) && !StringUtils.isEmpty(itemSetId)) {
                                pw.println("  <pi player=\"" + escapeXmlAttribute(playerId) + "\" items=\"" + escapeXmlAttribute(itemSetId) + "\">");
                            } else {
                                pw.println("  <pi>");
                            }
                            if(dpi.hasItemRestrictions()) {
                                for (ObjectWithMetadatas item : dpi.getItemRestrictions()) {
                                    pw.print("    <item");
                                    // External entries write every item attribute. Live entries
                                    // write only name, or id when name is empty, or all attributes
                                    // when both are empty. Attribute keys are written unescaped;
                                    // only values pass through escapeXmlAttribute.
                                    if(external != null && external.equals(ATT_EXTERNAL_YES)) {
                                        for (Map.Entry<String, String> itemAttribute : item.entrySet()) {
                                            pw.print(" " + itemAttribute.getKey() + "" + "=\"" + escapeXmlAttribute(itemAttribute.getValue()) + "\"");
                                        }
                                    } else {
                                        String itemKey = "name";
                                        String itemValue = item.get(itemKey);
                                        if(StringUtils.isEmpty(itemValue)) {
                                            itemKey = "id";
                                            itemValue = item.get(itemKey);
                                        }
                                        if(!StringUtils.isEmpty(itemValue)) {
                                            pw.print(" " + itemKey + "" + "=\"" + escapeXmlAttribute(itemValue) + "\"");
                                        } else {
                                            for (Map.Entry<String, String> itemAttribute : item.entrySet()) {
                                                pw.print(" " + itemAttribute.getKey() + "" + "=\"" + escapeXmlAttribute(itemAttribute.getValue()) + "\"");
                                            }
                                        }
                                    }
                                    pw.println("/>");
                                }
                            }
                            pw.println("  </pi>");
                        }
                    }
                }
                pw.println("</" + DirectoryFolder.ONAME + ">");
                pw.close();
            } catch (FileNotFoundException ex) {
                // If the file cannot be opened for writing, the error is logged and nothing is
                // written.
                Main.logger.error("Unable to save selections", ex);
            }
        }
    }
    /**
     * Returns the most processed list that already exists without computing anything.
     * getEntriesSize and hasSubFolder use it so they never trigger expansion; before expansion a
     * single pi counts as one entry, however many items it would give.
     */
    private List<DirectoryEntry> getBestEntries() {
        if(filteredEntries != null) {
            return filteredEntries;
        }
        if(allEntries != null) {
            return allEntries;
        }
        if(entriesSpecification != null) {
            return entriesSpecification;
        }
        return null;
    }
    public int getEntriesSize() {
        List<DirectoryEntry> entries = getBestEntries();
        return (entries != null) ? entries.size() : 0;
    }
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }
    public String directMedia(String... category) { return getDirectMedia(category); }
    /**
     * Categories are tried in order and the first one the cache resolves wins; e.g. ("icon",
     * "cover") gives the icon path when one exists, else the cover path, else "".
     */
    public String getDirectMedia(String... category) {
        GenericFile gf = null;
        for (String cat : category)
        {
            gf = cache.getMedia(cat, medias);
            if (gf != null) { return gf.getCanonicalPath(); }
        }
        return "";
    }
    public String media(String... category) { return getHeritableMedia(category); }
    /**
     * Falls back through the parent chain. At the root it returns null rather than the "" that
     * getDirectMedia returns.
     */
    public String getHeritableMedia(String... category) {
        String media = getDirectMedia(category);
        if(!StringUtils.isEmpty(media)) {
            return media;
        }
        DirectoryFolder parent = getParentFolder();
        if(parent != null) {
            return parent.getHeritableMedia(category);
        }
        return null;
    }
    public void setName(String value) {
        add("name", value);
    }
    public boolean hasName() {
        return !StringUtils.isEmpty(get("name"));
    }
    public boolean hasGroupBy() {
        return groupBy != null && groupBy.size() > 0;
    }
    /**
     * A groupby setting counts as having subfolders even before any grouping folder exists.
     */
    public boolean hasSubFolder() {
        if(hasGroupBy()) { return true; }
        for (DirectoryEntry entry : getBestEntries()) {
            if(entry instanceof DirectoryFolder) { return true; }
        }
        return false;
    }
    public void setSelectedEntry(int index) {
        lastSelectedEntryIndex = index;
    }
    public int getSelectedEntryIndex() {
        return lastSelectedEntryIndex;
    }
    public String getPath() { return getPath("/"); }
    /**
     * Joins labels from the root down; e.g. root label Music with child Rock gives "Music/Rock"
     * for the default separator.
     */
    public String getPath(String separator) {
        String path = get("label");
        if(parentFolder != null) {
            path = Script.concat(parentFolder.getPath(separator), separator, path);
        }
        return path;
    }
    public String getLocation() { return getLocation("/"); }
    /**
     * The parent's path, so for Music/Rock the location of Rock is "Music"; a root gives "".
     */
    public String getLocation(String separator) {
        return (parentFolder != null) ? parentFolder.getPath(separator) : "";
    }
    public boolean hasEntries() {
        return getEntriesSize() > 0;
    }
    /**
     * The list also holds this folder's own name and its selected index as text, so a match can
     * come from this folder or the index and not only from a parent.
     */
    public boolean hasAParentWithName(String name) {
        List<String> names = getSelectionHierarchy();
        return (names != null && names.contains(name));
    }
    /**
     * Builds root-first names ending with this folder's selected index as text; e.g. folder rock
     * under music with entry 2 selected gives [music, rock, 2]. Folders with an empty name are
     * skipped.
     */
    public List<String> getSelectionHierarchy() {
        List<String> hierarchy = new ArrayList<>();
        DirectoryFolder currentFolder = this;
        // Inserted first so the later inserts at position 0 push it to the end.
        hierarchy.add(0, String.valueOf(currentFolder.getSelectedEntryIndex()));
        while(currentFolder != null) {
            String name = currentFolder.get("name");
            if(!StringUtils.isEmpty(name)) {
                hierarchy.add(0, name);
            }
            currentFolder = currentFolder.getParentFolder();
        }
        return hierarchy;
    }
    public List<DirectoryPlayerItemSet> getAllDirectoryPlayerItemSetsFromRoot() {
        DirectoryFolder rootFolder = this;
        while(rootFolder.parentFolder != null) {
            rootFolder = rootFolder.parentFolder;
        }
        return rootFolder.getAllDirectoryPlayerItemSets();
    }
    /**
     * Walks the specification depth-first in order, recursing into subfolders. It collects player
     * item sets and keeps the first of any that isIdenticalTo reports equal. Expanded entries are
     * not read, so grouping subfolders contribute nothing. An empty specification gives an empty
     * list.
     */
    public List<DirectoryPlayerItemSet> getAllDirectoryPlayerItemSets() {
        if(entriesSpecification != null && !entriesSpecification.isEmpty()) {
            List<DirectoryPlayerItemSet> directoryPlayerItemSets = new ArrayList<>();
            for (DirectoryEntry entry : entriesSpecification) {
                if(entry instanceof DirectoryPlayerItemSet) {
                    DirectoryPlayerItemSet directoryPlayerItemSetCandidate = (DirectoryPlayerItemSet) entry;
                    boolean alreadyPresent = false;
                    for (DirectoryPlayerItemSet directoryPlayerItemSet : directoryPlayerItemSets) {
                        if(directoryPlayerItemSetCandidate.isIdenticalTo(directoryPlayerItemSet)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if(!alreadyPresent) {
                        directoryPlayerItemSets.add(directoryPlayerItemSetCandidate);
                    }
                } else if(entry instanceof DirectoryFolder) {
                    List<DirectoryPlayerItemSet> subDirectoryPlayerItemSets = ((DirectoryFolder)entry).getAllDirectoryPlayerItemSets();
                    for (DirectoryPlayerItemSet directoryPlayerItemSetCandidate : subDirectoryPlayerItemSets) {
                        boolean alreadyPresent = false;
                        for (DirectoryPlayerItemSet directoryPlayerItemSet : directoryPlayerItemSets) {
                            if(directoryPlayerItemSetCandidate.isIdenticalTo(directoryPlayerItemSet)) {
                                alreadyPresent = true;
                                break;
                            }
                        }
                        if(!alreadyPresent) {
                            directoryPlayerItemSets.add(directoryPlayerItemSetCandidate);
                        }
                    }
                }
            }
            return directoryPlayerItemSets;
        }
        return new ArrayList<>();
    }
    /**
     * Removes one item selection from the specification, walking backwards so removals don't shift
     * unvisited indexes. Plain items with the same non-empty name are removed outright. A pi whose
     * id equals the restriction's pi-source loses the matching item restriction, and the pi itself
     * is removed once no restriction is left.
     */
    public void removeEntryRestriction(DirectoryItem restriction) {
        for (int j = entriesSpecification.size() - 1; j >= 0; j--) {
            DirectoryEntry entry = entriesSpecification.get(j);
            if(entry instanceof DirectoryItem) {
                // The non-empty check keeps two unnamed items from matching each other.
                if(StringUtils.areEqual(restriction.get("name"), entry.get("name")) && !StringUtils.isEmpty(restriction.get("name"))) {
                    removeEntrySpecification(entry);
                }
            } else if(entry instanceof DirectoryPlayerItemSet) {
                DirectoryPlayerItemSet pi = ((DirectoryPlayerItemSet)entry);
                if(pi.hasItemRestrictions() && StringUtils.areEqual(restriction.get("pi-source"), pi.get("id")) && !StringUtils.isEmpty(restriction.get("pi-source"))) {
                    for (int i = pi.getItemRestrictions().size() - 1; i >= 0; i--) {
                        ObjectWithMetadatas piRestriction = pi.getItemRestrictions().get(i);
                        // A named restriction matches by name; an unnamed one matches by both
                        // player and item set ids.
                        if(!StringUtils.isEmpty(piRestriction.get("name"))) {
                            if(StringUtils.areEqual(restriction.get("name"), piRestriction.get("name"))) {
                                pi.removeItemRestriction(restriction.get("name"));
                                entriesSpecificationModified();
                                if(!pi.hasItemRestrictions()) {
                                    removeEntrySpecification(j);
                                }
                                // Returns after the first restriction removed from a pi, so later
                                // specification entries are not examined.
                                return;
                            }
                        } else {
                            if(!StringUtils.isEmpty(piRestriction.get("player"))
                            && !StringUtils.isEmpty(piRestriction.get("items"))) {
                                if(StringUtils.areEqual(restriction.getPlayer().get("id"), piRestriction.get("player"))
                                && StringUtils.areEqual(restriction.getItemset().get("id"), piRestriction.get("items"))) {
                                    // Removal still goes by the restriction's name, even when the
                                    // match was made through player and item set ids.
                                    pi.removeItemRestriction(restriction.get("name"));
                                    entriesSpecificationModified();
                                    if(!pi.hasItemRestrictions()) {
                                        removeEntrySpecification(j);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Any specification change makes both derived lists stale. A folder gets this folder as its
     * parent.
     */
    private void entriesSpecificationAdded(DirectoryEntry entry) {
        allEntries = null;
        filteredEntries = null;
        if(entry instanceof DirectoryFolder) {
            ((DirectoryFolder)entry).setParentFolder(this);
        }
    }
    /**
     * Clears a removed folder's parent link in addition to dropping both derived lists.
     */
    private void entriesSpecificationRemoved(DirectoryEntry entry) {
        allEntries = null;
        filteredEntries = null;
        if(entry instanceof DirectoryFolder) {
            ((DirectoryFolder)entry).setParentFolder(null);
        }
    }
    private void entriesSpecificationModified() {
        allEntries = null;
        filteredEntries = null;
    }
    private void addEntrySpecification(List<? extends DirectoryEntry> entries) {
        addEntrySpecification(this.entriesSpecification.size(), entries);
    }
    /**
     * The index is raised once per entry so the given list order is kept.
     */
    private void addEntrySpecification(int index, List<? extends DirectoryEntry> entries) {
        if(entries != null) {
            for (DirectoryEntry entry : entries) {
                addEntrySpecification(index, entry);
                index++;
            }
        }
    }
    public void addEntrySpecification(DirectoryEntry entry) {
        addEntrySpecification(this.entriesSpecification.size(), entry);
    }
    /**
     * Adds one specification entry unless it is already present or merges into an identical pi.
     * Dynamic data ids of a pi are registered before those checks, so a duplicate or merged pi
     * still ties this folder to its data.
     */
    private void addEntrySpecification(int index, DirectoryEntry entry) {
        if(entry instanceof DirectoryPlayerItemSet) {
            DirectoryPlayerItemSet dpiEntry = ((DirectoryPlayerItemSet) entry);
            List<String> modifiersDynamicData = dpiEntry.getModifiersDynamicData();
            for (String dynamicData : modifiersDynamicData) {
                registerFolderUsingDynamicData(dynamicData, this);
            }
        }
        // contains goes by equals, so the same entry object added twice is kept once.
        if(this.entriesSpecification.contains(entry)) { return; }
        if(this.mergeDirectoryPlayerItemSetSpecification(entry)) { return; }
        entriesSpecificationAdded(entry);
        this.entriesSpecification.add(index, entry);
        // An unnamed folder takes the name of the first added entry with an id; if that id is
        // empty the folder stays unnamed and the next entry tries again.
        if(!hasName()) {
            setName(entry.get("id"));
        }
    }
    private void removeEntrySpecification(int index) {
        // Out-of-range indexes are ignored instead of throwing.
        if(index < 0 || index >= this.entriesSpecification.size()) { return; }
        DirectoryEntry entry = this.entriesSpecification.remove(index);
        entriesSpecificationRemoved(entry);
    }
    private void removeEntrySpecification(DirectoryEntry entry) {
        this.entriesSpecification.remove(entry);
        entriesSpecificationRemoved(entry);
    }
    public void removeEntriesSpecification() {
        if(this.entriesSpecification == null) { return; }
        // Walks backwards so each removal leaves the unvisited indexes unchanged.
        for (int i = this.entriesSpecification.size() - 1; i >= 0; i--) {
            removeEntrySpecification(this.entriesSpecification.get(i));
        }
    }
    /**
     * Returns true when the entry was folded into an identical pi of the same source type already
     * in the specification. If both carry item restrictions, the restrictions are combined. If
     * only the existing one does, it keeps them. If the new one has none, the existing one's
     * restrictions are cleared, so it covers all items.
     */
    private boolean mergeDirectoryPlayerItemSetSpecification(DirectoryEntry entry) {
        if(entry instanceof DirectoryPlayerItemSet) {
            DirectoryPlayerItemSet dpi = (DirectoryPlayerItemSet) entry;
            for (DirectoryEntry addedEntry : this.entriesSpecification) {
                if(addedEntry instanceof DirectoryPlayerItemSet) {
                    DirectoryPlayerItemSet addedDpi = (DirectoryPlayerItemSet) addedEntry;
                    if(dpi.isIdenticalTo(addedDpi) && dpi.hasSameSourceType(addedDpi)) {
                        if(dpi.hasItemRestrictions()) {
                            if(addedDpi.hasItemRestrictions()) {
                                addedDpi.addItemRestrictions(dpi.getItemRestrictions());
                            }
                        } else {
                            if(addedDpi.hasItemRestrictions()) {
                                addedDpi.removeItemRestrictions();
                            }
                        }
                        // Called on the existing pi so both derived lists are dropped, since its
                        // restrictions may have changed.
                        entriesSpecificationAdded(addedDpi);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Only a pi added to allEntries drops filteredEntries; items and folders added during
     * expansion leave it as it is.
     */
    private void entriesAdded(DirectoryEntry entry) {
        if(entry instanceof DirectoryPlayerItemSet) {
            filteredEntries = null;
        }
        if(entry instanceof DirectoryFolder) {
            ((DirectoryFolder)entry).setParentFolder(this);
        }
    }
    private void entriesRemoved(DirectoryEntry entry) {
        if(entry instanceof DirectoryPlayerItemSet) {
            filteredEntries = null;
        }
        if(entry instanceof DirectoryFolder) {
            // A folder still listed in the specification keeps its parent link.
            if(!this.entriesSpecification.contains(entry)) {
                ((DirectoryFolder)entry).setParentFolder(null);
            }
        }
    }
    private void addEntry(List<? extends DirectoryEntry> entries) {
        addEntry(allEntries != null ? allEntries.size() : 0, entries);
    }
    private void addEntry(int index, List<? extends DirectoryEntry> entries) {
        if(entries != null) {
            for (DirectoryEntry entry : entries) {
                addEntry(index, entry);
                index++;
            }
        }
    }
    public void addEntry(DirectoryEntry entry) {
        addEntry(allEntries != null ? allEntries.size() : 0, entry);
    }
    /**
     * The list is created on first use, and an entry already present is ignored.
     */
    private void addEntry(int index, DirectoryEntry entry) {
        if(allEntries == null) { allEntries = new ArrayList<>(); }
        if(allEntries.contains(entry)) { return; }
        entriesAdded(entry);
        allEntries.add(index, entry);
    }
    private void removeEntry(int index) {
        if(allEntries == null) { return; }
        if(index < 0 || index >= allEntries.size()) { return; }
        DirectoryEntry entry = allEntries.remove(index);
        entriesRemoved(entry);
    }
    private void removeEntry(DirectoryEntry entry) {
        if(allEntries == null) { return; }
        allEntries.remove(entry);
        entriesRemoved(entry);
    }
    /**
     * Empties the expansion backwards and then sets it to null, so the next getEntries expands the
     * specification again, or returns the specification when that is empty.
     */
    private void removeEntries() {
        if(allEntries == null) { return; }
        for (int i = allEntries.size() - 1; i >= 0; i--) {
            removeEntry(allEntries.get(i));
        }
        allEntries = null;
    }
    private boolean areAllEntriesObsolete() {
        return (allEntries == null);
    }
    /**
     * Turns allEntries into grouping subfolders, one per groupby chain, each carrying a copy of
     * this folder's properties, sort key, media list and all entries. With a single chain, the
     * result is instead one subfolder per distinct value of the chain's first key. An empty result
     * means no grouping.
     */
    private List<DirectoryFolder> groupAllEntriesBy() {
        List<DirectoryFolder> subfolders = new ArrayList<>();
        List<List<String>> groupbys = getGroupBy();
        if(groupbys != null) {
            for (List<String> groupby : groupbys) {
                String filter = groupby.get(0);
                // The joined chain includes its first key, so the By folder carries the whole
                // chain.
                String subgroupby = String.join(",", groupby);
                DirectoryFolder folder = new DirectoryFolder();
                for (String propertyName : getProperties()) {
                    for (String propertyValue : getAll(propertyName, null)) {
                        folder.add(propertyName, propertyValue);
                    }
                }
                // E.g. a folder named music with chain [genre] gives a folder named music_genre
                // labelled By genre.
                folder.set("name", Script.concat(get("name"), "_", filter));
                folder.set("label", "By " + filter);
                if(!subgroupby.isEmpty()) {
                    folder.set("groupby", subgroupby);
                    folder.setGroupBy(subgroupby);
                }
                folder.set("group", filter);
                folder.sortBy = this.sortBy;
                folder.parentFolder = this;
                // The same media list object is shared with this folder, not copied.
                folder.medias = this.medias;
                folder.addEntry(allEntries);
                subfolders.add(folder);
            }
            // One chain splits by value. E.g. chain [genre, year] over genres rock, jazz and empty
            // gives folders rock, jazz and ?, each with groupby year.
            if(subfolders.size() == 1) {
                DirectoryFolder folder = subfolders.get(0);
                List<String> subgroupby = folder.getGroupBy().get(0);
                String filter = subgroupby.get(0);
                String subgroupbyflat = subgroupby.stream().skip(1).collect(Collectors.joining(","));
                subfolders.clear();
                Set<String> filterValues = new HashSet<>();
                for (DirectoryEntry entry : allEntries) {
                    String value = entry.get(filter);
                    // Entries with an empty or missing value are gathered under ?.
                    filterValues.add(!StringUtils.isEmpty(value) ? value : "?");
                }
                // With fewer than two distinct values no subfolder is made, so the entries stay
                // flat.
                if(filterValues.size() > 1) {
                    for (String filterValue : filterValues) {
                        DirectoryFolder subfolder = new DirectoryFolder();
                        for (String propertyName : getProperties()) {
                            for (String propertyValue : getAll(propertyName, null)) {
                                subfolder.add(propertyName, propertyValue);
                            }
                        }
                        subfolder.set("name", filterValue);
                        subfolder.set("label", filterValue);
                        if(!subgroupbyflat.isEmpty()) {
                            subfolder.set("groupby", subgroupbyflat);
                            subfolder.setGroupBy(subgroupbyflat);
                        }
                        subfolder.set("group", filter);
                        subfolder.sortBy = this.sortBy;
                        subfolder.parentFolder = this;
                        subfolder.medias = this.medias;
                        for (DirectoryEntry entry : allEntries) {
                            String value = entry.get(filter);
                            // An entry goes to the ? folder when its value is empty or is
                            // literally ?.
                            if((!StringUtils.isEmpty(value) && filterValue.equals(value)) || (StringUtils.isEmpty(value) && filterValue.equals("?"))) {
                                subfolder.addEntry(entry);
                            }
                        }
                        subfolders.add(subfolder);
                    }
                }
            }
        }
        return subfolders;
    }
    /**
     * Builds allEntries from the specification. Each pi is expanded into items with the static
     * filters applied, and other entries, folders included, are copied as they are. Grouping may
     * then replace the whole list with subfolders.
     */
    private void expanseEntriesSpecificationToAllEntries() {
        // Expanded even when no entry comes out, so the folder is not expanded again
        if(allEntries == null) { allEntries = new ArrayList<>(); }
        for (int i = 0; i < entriesSpecification.size(); i++) {
            DirectoryEntry entry = entriesSpecification.get(i);
            if(entry instanceof DirectoryPlayerItemSet) {
                List<ItemSetModifier> itemSetFilters = null;
                if(!staticFilters.isEmpty()) {
                    for (Map.Entry<String, String> staticFilter : staticFilters.entrySet()) {
                        ItemSetFilter itemSetFilter = new ItemSetFilter();
                        // E.g. staticFilters {genre=rock} gives remove-if
                        // item.genre.equals("rock"), so rock items are left out.
                        itemSetFilter.set("remove-if", "item." + staticFilter.getKey() + ".equals(\"" + staticFilter.getValue() + "\")");
                        if(itemSetFilters == null) {
                            itemSetFilters = new ArrayList<>();
                        }
                        itemSetFilters.add(itemSetFilter);
                    }
                }
                List<DirectoryItem> items = ((DirectoryPlayerItemSet)entry).expanseIntoItems(this, itemSetFilters);
                if(items != null) {
                    addEntry(items);
                }
            } else {
                addEntry(entry);
            }
        }
        List<DirectoryFolder> subfolders = groupAllEntriesBy();
        if(!subfolders.isEmpty()) {
            // The flat entries are dropped and the grouping subfolders become the only entries.
            removeEntries();
            addEntry(subfolders);
            if(foldersUsingDynamicData != null) {
                for (String dataId : new ArrayList<>(foldersUsingDynamicData.keySet())) {
                    // Copied because registering subfolders adds to this same collection
                    for (DirectoryFolder folder : new ArrayList<>(foldersUsingDynamicData.get(dataId))) {
                        // Subfolders inherit every data id this folder is registered for, so a
                        // change of that data also clears them.
                        if(folder == this) {
                            for (DirectoryFolder subfolder : subfolders) {
                                registerFolderUsingDynamicData(dataId, subfolder);
                            }
                        }
                    }
                }
            }
        }
        
    }
    /**
     * Reads the top attribute; a missing or non-numeric value gives 0, which means no limit; e.g.
     * "10" gives 10 and "ten" gives 0.
     */
    public int getTop() {
        int topInt = 0;
        String top = get("top");
        if(top != null) {
            try{ topInt = Integer.valueOf(top); } catch(NumberFormatException e) { }
        }
        return topInt;
    }
    private void filteredEntriesRemoved(DirectoryEntry entry) {
        if(entry instanceof DirectoryFolder) {
            // A folder still present in the specification or in allEntries keeps its parent link.
            if(!this.entriesSpecification.contains(entry) && !allEntries.contains(entry)) {
                ((DirectoryFolder)entry).setParentFolder(null);
            }
        }
    }
    private void addFilteredEntry(List<? extends DirectoryEntry> entries) {
        addFilteredEntry(filteredEntries != null ? filteredEntries.size() : 0, entries);
    }
    private void addFilteredEntry(int index, List<? extends DirectoryEntry> entries) {
        if(entries != null) {
            for (DirectoryEntry entry : entries) {
                addFilteredEntry(index, entry);
                index++;
            }
        }
    }
    private void addFilteredEntry(DirectoryEntry entry) {
        addFilteredEntry(filteredEntries != null ? filteredEntries.size() : 0, entry);
    }
    private static List<DirectoryEntry> addFilteredEntry(DirectoryEntry entry, List<DirectoryEntry> fEntries) {
        return addFilteredEntry(fEntries != null ? fEntries.size() : 0, entry, fEntries);
    }
    private void addFilteredEntry(int index, DirectoryEntry entry) {
        filteredEntries = addFilteredEntry(index, entry, filteredEntries);
    }
    /**
     * Returns the list, which may be newly created, so callers must keep the returned value. An
     * entry already present is skipped.
     */
    private static List<DirectoryEntry> addFilteredEntry(int index, DirectoryEntry entry, List<DirectoryEntry> fEntries) {
        if(fEntries == null) { fEntries = new ArrayList<>(); }
        if(fEntries.contains(entry)) { return fEntries; }
        fEntries.add(index, entry);
        return fEntries;
    }
    private void removeFilteredEntry(int index) {
        if(filteredEntries == null) { return; }
        // When filteredEntries is the allEntries object, removing from it would shrink allEntries
        // too, so only the reference is dropped.
        if(filteredEntries == allEntries) {
            filteredEntries = null;
        } else {
            if(index < 0 || index >= filteredEntries.size()) { return; }
            DirectoryEntry entry = filteredEntries.remove(index);
            filteredEntriesRemoved(entry);
        }
        
    }
    private void removeFilteredEntry(DirectoryEntry entry) {
        if(filteredEntries == null) { return; }
        if(filteredEntries == allEntries) {
            filteredEntries = null;
        } else {
            filteredEntries.remove(entry);
            filteredEntriesRemoved(entry);
        }
    }
    /**
     * Both paths end with filteredEntries null, so the next getEntries filters again.
     */
    private void removeFilteredEntries() {
        if(filteredEntries == null) { return; }
        if(filteredEntries == allEntries) {
            filteredEntries = null;
        } else {
            for (int i = filteredEntries.size() - 1; i >= 0; i--) {
                removeFilteredEntry(filteredEntries.get(i));
            }
            filteredEntries = null;
        }
        
    }
    /**
     * Obsolete when the entries are expanded, even to none, and not filtered yet.
     */
    private boolean areFilteredEntriesObsolete() {
        return (allEntries != null && filteredEntries == null);
    }
    /**
     * Rebuilds filteredEntries from allEntries in three steps: filter, sort by sortBy ignoring
     * case, then cut to the top limit. The selection index is reset because positions change.
     */
    private void filterAllEntries() {
        filteredEntries = filterEntries(allEntries, dynamicFilters);
        lastSelectedEntryIndex = 0;
        if(sortBy != null) {
            // Sorts in place; with no dynamic filters this reorders allEntries itself, since both
            // names point to one list.
            Collections.sort(filteredEntries, (e1, e2) -> e1.get(sortBy).compareToIgnoreCase(e2.get(sortBy)));
        }
        int top = getTop();
        if(top > 0) {
            // E.g. top 3 over 10 entries keeps the first three after sorting; the copy detaches
            // the result from the sorted list.
            filteredEntries = new ArrayList<>(filteredEntries.subList(0, Math.min(filteredEntries.size(), top)));
        }
    }
    /**
     * Returns the input list itself when there are no filters. Otherwise an entry is kept when it
     * matches any filter, so filters combine as OR. E.g. {genre=rock, year=199.} keeps rock items
     * and items from the 1990s. Result order follows the map's iteration over filters.
     */
    private static List<DirectoryEntry> filterEntries(List<DirectoryEntry> entries, Map<String, String> iFilters) {
        List<DirectoryEntry> fEntries = new ArrayList<>();
        if(iFilters.isEmpty()) {
            fEntries = entries;
        } else {
            for (Map.Entry<String, String> filter : iFilters.entrySet()) {
                for (DirectoryEntry entry : entries) {
                    boolean addEntry = false;
                    Collection<String> entryValues = entry.getValues(filter.getKey());
                    for (String entryValue : entryValues) {
                        if(!StringUtils.isEmpty(entryValue)) {
                            try{
                                // The pattern must match the whole value, ignoring case: rock
                                // matches Rock but not rock and roll, which needs rock.*. A
                                // pattern that does not compile is logged at trace and matches
                                // nothing.
                                if(entryValue.matches("(?i:" + filter.getValue() + ")")) {
                                    addEntry = true;
                                }
                            }catch(PatternSyntaxException pse) {
                                Main.logger.trace("DirectoryFolder:getEntries:filter '" + filter.getKey() + "'", pse);
                            }
                        }
                    }
                    if(addEntry) {
                        // Entries are deduplicated, so an entry matching several filters appears
                        // once.
                        fEntries = addFilteredEntry(entry, fEntries);
                    }
                }
            }
        }
        return fEntries;
    }
    public void setParentFolder(DirectoryFolder parent) {
        parentFolder = parent;
    }
    public DirectoryFolder getParentFolder() {
        return this.parentFolder;
    }
    /**
     * Replaces the chains by splitting the text first with XMLDataHelper's default separator into
     * groups, then each group on commas; empty groups are skipped.
     */
    public void setGroupBy(String groupBy) {
        if(this.groupBy != null) { this.groupBy.clear(); }
        else { this.groupBy = new ArrayList<>(); }
        for (String groupbyGroup : XMLDataHelper.attributeValues(groupBy)) {
            List<String> groupbys = XMLDataHelper.attributeValues(groupbyGroup, ",");
            if(!groupbys.isEmpty()) {
                this.groupBy.add(groupbys);
            }
        }
    }
    public List<List<String>> getGroupBy() { return this.groupBy; }
    public void emptyFunction() {
    }
    /**
     * An empty specification is returned as is, unless entries were added directly (grouping).
     * Otherwise allEntries is expanded if missing, then re-filtered if filteredEntries is missing.
     */
    public List<DirectoryEntry> getEntries() {
        if(entriesSpecification.size() <= 0 && allEntries == null) { return entriesSpecification; }
        if(areAllEntriesObsolete()) { expanseEntriesSpecificationToAllEntries(); }
        if(areFilteredEntriesObsolete()) { filterAllEntries(); }
        return filteredEntries;
    }
    /**
     * Depth-first search through specification subfolders. Each child's name is checked before
     * descending into it, and the first match wins; grouping subfolders are not searched.
     */
    public DirectoryFolder getSubDirectoryFolderSpecification(String name) {
        if(entriesSpecification.size() <= 0) { return null; }
        for (DirectoryEntry entrySpecification : entriesSpecification) {
            if(entrySpecification instanceof DirectoryFolder) {
                DirectoryFolder folderSpecification = (DirectoryFolder)entrySpecification;
                String folderName = folderSpecification.get("name");
                if(StringUtils.areEqual(name, folderName)) {
                    return folderSpecification;
                }
                DirectoryFolder targetFolder = folderSpecification.getSubDirectoryFolderSpecification(name);
                if(targetFolder != null) {
                    return targetFolder;
                }
            }
        }
        return null;
    }
    /**
     * Turns wildcard input into a regex: * becomes .*, ? becomes ., and brackets, parentheses and
     * hyphen are escaped; e.g. ab*c? becomes ab.*c.. Other regex characters such as dot or plus
     * pass through unchanged.
     */
    private static String getFilterEditedValueAsRegex(String value) {
        if(!StringUtils.isEmpty(value)) {
            value = value.replace("*", ".*");
            value = value.replace("?", ".");
            value = value.replace("[", "\\[");
            value = value.replace("]", "\\]");
            value = value.replace("(", "\\(");
            value = value.replace(")", "\\)");
            value = value.replace("-", "\\-");
        }
        return value;
    }
    public static String getFilterEditedValueAsPermissive(String value) {
        // Appends .* unless already present, so abc becomes abc.* and matches any value starting
        // with abc.
        return !value.endsWith(".*") ? value + ".*" : value;
    }
    /**
     * Works on a copy, so the caller's map is never changed. It sets or removes key, removing on
     * an empty value, then converts every value to a regex with getFilterEditedValueAsRegex.
     */
    private static Map<String, String> addKeyValueInFilters(Map<String, String> filters, String key, String value) {
        if(filters != null && filters.size() > 0) {
            filters = new HashMap<>(filters);
        } else {
            filters = new HashMap<>();
        }
        if(key != null) {
            if(!StringUtils.isEmpty(value)) {
                filters.put(key, value);
            } else {
                filters.remove(key);
            }
        }
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            filter.setValue(getFilterEditedValueAsRegex(filter.getValue()));
        }
        return filters;
    }
    /**
     * Counts against allEntries as currently built, ignoring sorting and the top limit.
     */
    public long getFilteredEntriesCount(Map<String, String> filters, String key, String value) {
        filters = addKeyValueInFilters(filters, key, value);
        List<DirectoryEntry> fEntries = filterEntries(allEntries, filters);
        return fEntries.size();
    }
    /**
     * Out-of-range or null input gives "" instead of throwing.
     */
    public static String getAutoValueKey(List<Map.Entry<String, Long>> values, int index) {
        return (values != null && values.size() > index) ? values.get(index).getKey() : "";
    }
    /**
     * Out-of-range input or a null count gives 0.
     */
    public static Long getAutoValueCount(List<Map.Entry<String, Long>> values, int index) {
        Long value = (values != null && values.size() > index) ? values.get(index).getValue() : new Long(0);
        return value != null ? value : new Long(0);
    }
    public List<Map.Entry<String, Long>> getAutocompletedValues(Map<String, String> filters, String key, String valuePrefix, int top) {
        return getAutocompletedValues(allEntries, filters, key, valuePrefix, top);
    }
    /**
     * Counts how often each value of key occurs among entries that pass the filters plus the
     * prefix filter. Returns the values sorted by count, highest first, cut to top when top is
     * positive; e.g. rock x3, jazz x3, pop x1 with top 2 gives [jazz=3, rock=3].
     */
    public static List<Map.Entry<String, Long>> getAutocompletedValues(List<DirectoryEntry> entries, Map<String, String> filters, String key, String valuePrefix, int top) {
        valuePrefix = valuePrefix != null ? getFilterEditedValueAsRegex(valuePrefix) : valuePrefix;
        filters = addKeyValueInFilters(filters, key, valuePrefix);
        List<DirectoryEntry> fEntries = filterEntries(entries, filters);
        // A TreeMap keeps the values alphabetical, and the stable sort below keeps that order
        // among equal counts.
        Map<String, Long> values = new TreeMap<>();
        for(int i = 0; i < fEntries.size(); i++) {
            DirectoryEntry entry = fEntries.get(i);
            String entryValue = entry.get(key);
            if(!StringUtils.isEmpty(entryValue)) {
                try {
                    if(valuePrefix == null || entryValue.matches("(?i:" + valuePrefix + ")")) {
                        Long nbr = values.get(entryValue);
                        if(nbr == null) {
                            nbr = new Long(0);
                        }
                        nbr++;
                        values.put(entryValue, nbr);
                    }
                } catch(PatternSyntaxException pse) {
                    Main.logger.trace("DirectoryFolder:getEntries:filter '" + key + "'", pse);
                }
            }
        }
        return getTopKeysWithOccurences(values, top);
    }
    private static List<Map.Entry<String, Long>> getTopKeysWithOccurences(Map<String, Long> entries, int top) {
        List<Map.Entry<String, Long>> results = new ArrayList<>(entries.entrySet());
        Collections.sort(results, (o1, o2) -> {
            if(o1.getValue() < o2.getValue()) {
                return 1;
            }
            if(o1.getValue() > o2.getValue()) {
               return -1;
            }
            return 0;
        });
        if(top > 0) {
            // Returns a view of the sorted list, not a copy.
            return results.subList(0, Math.min(top, results.size()));
        }
        return results;
    }
    /**
     * Calls getEntries, so dumping a folder may expand and filter it.
     */
    @Override
    public void dumpAsTxt(String tab)
    {
        Main.logger.info("{}{}", tab, DirectoryFolder.ONAME);
        for (DirectoryEntry entry : getEntries())
        {
            entry.dumpAsTxt(tab + "  ");
        }
    }
    @Override
    public void run(Runnable callback)
    {
        // Passes no success callback.
        run(callback, null);
    }
    @Override
    public void run(Runnable callback, Runnable callbackInCaseOfSuccess)
    {
    }
    @Override
    public Collection<String> getObjectNames() { return ONAMES; }
    /**
     * Appends items from allEntries and recurses into folders found there; specification entries
     * are not read.
     */
    private List<DirectoryItem> getAllSubItems(List<DirectoryItem> subitems) {
        for (int i = 0; i < allEntries.size(); i++) {
            DirectoryEntry entry = allEntries.get(i);
            if(entry instanceof DirectoryItem) {
                subitems.add((DirectoryItem)entry);
            } else if(entry instanceof DirectoryFolder) {
                ((DirectoryFolder)entry).getAllSubItems(subitems);
            }
        }
        return subitems;
    }
    /**
     * Shuffles every item below this folder and returns the first non-empty media, with categories
     * in priority order: all items are tried for the first category before the second. Each item
     * is added to the script context only for its getMedia call and removed on both exits. Returns
     * null when nothing is found.
     */
    public String randomSubItemMedia(String... categories) {
        String result = null;
        List<DirectoryItem> subitems = getAllSubItems(new ArrayList<>());
        Collections.shuffle(subitems);
        for (String category : categories) {
            for (DirectoryItem subitem : subitems) {
                sctx().add(subitem);
                String media = subitem.getMedia(category);
                if(!StringUtils.isEmpty(media)) {
                    sctx().remove(subitem);
                    result = media;
                    return result;
                }
                sctx().remove(subitem);
            }
        }
        return result;     
    }
    /**
     * The value is stored as a raw regex, not wildcard-converted. Empty keys or values are
     * ignored. Dropping filteredEntries makes the next getEntries filter again.
     */
    public void addFilter(String key, String value) {
        if(!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            dynamicFilters.put(key, value);
            removeFilteredEntries();
        }
    }
    public String getFilter(String key) {
        return dynamicFilters.get(key);
    }
    public Map<String, String> getFilters() {
        return this.dynamicFilters;
    }
    public boolean hasFilters() {
        return !this.dynamicFilters.isEmpty();
    }
    public String getFiltersAsText() {
        // E.g. two filters give "2 filters"; none gives "".
        return !this.dynamicFilters.isEmpty() ? "" + getFilters().size() + " filters" : "";
    }
    /**
     * True until a change drops filteredEntries while the entries are expanded.
     */
    public boolean areFiltersApplied() {
        return !areFilteredEntriesObsolete();
    }
    public void clearFilters() {
        dynamicFilters.clear();
        removeFilteredEntries();
    }
    /**
     * The multimap is created on first use and shared by all folders; registering the same folder
     * twice for one id keeps a single pair.
     */
    public static void registerFolderUsingDynamicData(String dataId, DirectoryFolder folder) {
        if(foldersUsingDynamicData == null) {
            foldersUsingDynamicData = HashMultimap.create();
        }
        foldersUsingDynamicData.put(dataId, folder);
    }
    private static Multimap<String, DirectoryFolder> foldersUsingDynamicData = null;
    /**
     * Only the id itemforsuggestion does anything here: every folder registered for it drops both
     * derived lists, so its next getEntries expands and filters again. Other ids and an empty
     * registry leave folders untouched.
     */
    public static void dynamicDataChanged(String dataId) {
        if(foldersUsingDynamicData == null) {
            return;
        }
        for (String id : foldersUsingDynamicData.keySet()) {
            if(dataId.equals(id)) {
                for (DirectoryFolder folder : foldersUsingDynamicData.get(id)) {
                    if(id.equals("itemforsuggestion")) {
                        folder.removeFilteredEntries();
                        folder.removeEntries();
                    }
                }
            }
        }
    }
}
