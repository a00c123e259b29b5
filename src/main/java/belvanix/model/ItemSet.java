/*
 * Describes a set of items read from an XML items element and builds its item list lazily. load
 * reads the attributes, the metadata sets and filters, the content filters and the media, and adds
 * a usage metadata set when a usage file exists for the set's id. getItems then either restores
 * the items from the database when it already holds this set, or turns the path attribute into one
 * item per found file, runs metadata sets and then filters over them, fills missing labels and
 * stores the result. getHash summarises the set from file names, packing, applicable-if and the
 * modifiers' hash strings. The items list also serves as the lock for loading.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.Xml;
import belvanix.db.Database;
import belvanix.script.ExpressionObject;
import belvanix.script.ScriptContext;

import com.google.common.base.Stopwatch;

import common.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Element;

/**
 * Attributes read from XML are kept in the inherited key store and read back through get, using
 * the attribute names declared below.
 */
public class ItemSet extends ObjectWithMetadatas implements ExpressionObject, ScriptContext, XMLDataObject {

    /**
     * XML Tag
     */
    public static final String XTtag = "items";

    /**
     * XML Attributes
     */
    public static final String XApath = "path";
    public static final String XApacking = "packing";

    /**
     * itemset packing values
     */
    public static final String XApacking_merged = "merged";
    public static final String XApacking_splitmerged = "splitmerged";
    /**
     * areItemsMerged treats only merged and splitmerged as merged, so this value counts as not
     * merged.
     */
    public static final String XApacking_split = "nonmerged";

    public static final String XAapplicableif = "applicable-if";
    public static final String XAcontentselection = "content-selection";

    /**
     * A single static set shared by every instance and returned by getObjectNames; the static
     * block fills it once.
     */
    public static final Collection<String> ONAMES = new HashSet<>();

    static{
        ONAMES.add(XTtag);
    }

    /**
     * True only for a non-empty id; getBestId falls back to the path's file name otherwise.
     */
    public boolean hasId() {
        String id = get("id");
        return id != null && !id.isEmpty();
    }

    /**
     * Final so it can serve as the monitor in getItems; addItem and the removeItem methods keep
     * each item's back-reference to this set in step with membership.
     */
    protected final List<ItemSetItem> items;
    /**
     * Set only at the end of getItems, once loading has finished; getItems checks it both before
     * and after taking the lock.
     */
    protected boolean itemsLoaded;

    /**
     * Public and reassigned in getItems after reordering, although the reorder returns the same
     * list instance.
     */
    public List<ItemSetModifier> itemSetModifiers;
    public List<ItemSetFilterContent> itemSetFilterContents;
    public List<ItemSetMedia> medias;
    /**
     * Holds categories only for media whose load succeeded; a HashSet collapses duplicate
     * categories.
     */
    public Set<String> mediaCategories;

    /**
     * Stays null until getHash succeeds, then is cached; nothing here resets it, so later
     * attribute or modifier changes do not update it.
     */
    private String hash;


    /**
     * Default ItemSet Constructor
     */
    public ItemSet(){
        items = new ArrayList();
        itemsLoaded = false;
        itemSetModifiers = new ArrayList<>();
        itemSetFilterContents = new ArrayList<>();
        medias = new ArrayList<>();
        mediaCategories = new HashSet<>();

        hash = null;
    }

    /**
     * ItemSet loading from XML
     *
     * Items will be loaded at the first call of getItems
     *
     * @param element ItemSet Element
     */
    public void load(Element element) {
        // Attributes must be loaded first, because getBestId on the next lines reads the id or
        // path attribute to find the usage file.
        Xml.loadAttributes(element, this);
        _loadModifiers(element, itemSetModifiers, this);

        // add internal itemset modifier
        //  "usage" metadata
        String usageMetadataFile = FileSystem.getItemsetUsageFile(getBestId());
        if (new File(usageMetadataFile).exists()) {
            // Returning an empty string makes getHash skip this set, so the presence of a usage
            // file does not change the set's hash.
            ItemSetMetadataSet usageMetadataSet = new ItemSetMetadataSet() {
                @Override
                public String getStringForHash() {
                    return "";
                }
            };
            usageMetadataSet.set("path", usageMetadataFile);
            usageMetadataSet.set("format", "cabview_usage_ini");
            // The set is added only when its format check passes; otherwise the usage file is
            // ignored.
            if (usageMetadataSet.isFormatValid()) {
                itemSetModifiers.add(usageMetadataSet);
            }
        }

        List<Element> children;

        // load <contentfilter>
        children = Xml.getChildren(element, ItemSetFilterContent.XTtag);
        for (Element child : children) {
            final ItemSetFilterContent itemSetFilterContent = new ItemSetFilterContent();
            // Each content filter loads inside its own script-context scope and is kept only when
            // its load returns true.
            sctxr(itemSetFilterContent, () -> {
                if (itemSetFilterContent.load(child)) {
                    itemSetFilterContents.add(itemSetFilterContent);
                }
            });
        }

        // load <media>
        List<Element> mediaElts = Xml.getChildren(element, ItemSetMedia.XTtag);
        for(Element mediaElt : mediaElts){
            final ItemSetMedia media = new ItemSetMedia();
            // The media is added before its load runs, so medias can hold entries whose load
            // returned false; only successful loads contribute a category.
            sctxr(media, () -> {
                medias.add(media);
                if (media.load(mediaElt)) {
                    mediaCategories.add(media.get(ItemSetMedia.XPcategory));
                }
            });
        }

        // Registers this set with the database singleton once loading from XML has finished.
        Database.get().addItemSetForCleaning(this);
    }

    /**
     * Load ItemSetModifier
     *
     * @param element XML element that contains modifiers tags
     * @param itemSetModifiers List where modifiers will be added
     * @param sc the script context
     */
    public static void _loadModifiers(Element element, List<ItemSetModifier> itemSetModifiers, ScriptContext sc) {
        // Only children with one of the four modifier tags are collected, in document order, so
        // modifiers keep their XML order until getItems reorders them.
        List<Element> children = Xml.getChildren(element,
                ItemSetMetadataSet.XTtag, ItemSetFilter.XTtag,
                ItemSetFilterGroup.XTtag, ItemSetFilterFile.XTtag);
        for (Element child : children) {
            // The concrete type is chosen by tag name; for example, a filefilter child becomes an
            // ItemSetFilterFile, which is also an ItemSetFilter.
            ItemSetModifier itemSetModifier =
                child.getName().equals(ItemSetMetadataSet.XTtag) ? new ItemSetMetadataSet()
                : child.getName().equals(ItemSetFilter.XTtag) ? new ItemSetFilter()
                : child.getName().equals(ItemSetFilterGroup.XTtag) ? new ItemSetFilterGroup()
                : child.getName().equals(ItemSetFilterFile.XTtag) ? new ItemSetFilterFile() : null;


            if (itemSetModifier != null) {
                // The modifier loads inside the given script context's scope and is added only
                // when its load returns true.
                sc.sctxr(itemSetModifier, () -> {
                    if (itemSetModifier.load(child)) {
                        itemSetModifiers.add(itemSetModifier);
                    }
                });
            }
        }
    }


    /**
     * Add an ItemSetItem to ItemSet
     * @param item the ItemSetItem
     */
    public void addItem(ItemSetItem item){
        items.add(item);
        // Sets the back-reference so the item knows which set it belongs to.
        item.setItemSet(this);
    }

    /**
     * Remove an ItemSetItem
     * @param item the ItemSetItem to be removed
     */
    public void removeItem(ItemSetItem item){
        items.remove(item);
        // Clears the back-reference so a removed item no longer points at this set.
        item.setItemSet(null);
    }

    /**
     * Remove an ItemSetItem
     * @param index index of the ItemSetItem to be removed
     */
    public void removeItem(int index){
        // List.remove(int) shifts later items down by one, so callers that remove several items by
        // index walk from the end, as ItemSetFilter.loadData does.
        ItemSetItem item = items.remove(index);
        item.setItemSet(null);
    }


    /**
     * Remove all items from ItemSet
     */
    public void removeAllItems(){
        // Back-references are cleared before the list is emptied, because after clear the items
        // can no longer be reached.
        for(ItemSetItem item : items){
            item.setItemSet(null);
        }
        items.clear();
    }

    /**
     * Returns ItemSet hash
     * @return hash value
     */
    public String getHash() {

        // Returns the cached value, so the digest is computed at most once after a successful run.
        if (this.hash != null) {
            return this.hash;
        }

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA1");

            // Compute hash from item paths
            Set<String> paths = getItemPaths();
            // The paths come from a Set with no fixed order; sorting them makes the digest
            // independent of that order. Only the file name of each path is hashed, so the same
            // files in another folder give the same hash.
            List<String> pathsList = new ArrayList<>(paths);
            Collections.sort(pathsList);
            for(String path : pathsList){
                File file = new File(path);
                digest.update(file.getName().getBytes("UTF-8"));
            }

            // Packing
            String att = get(XApacking);
            // Empty or missing attributes add nothing to the digest, so a missing packing and an
            // empty packing hash the same.
            if(att != null && !att.isEmpty()){
                digest.update(att.getBytes("UTF-8"));
            }

            // Applicable-if
            att = get(XAapplicableif);
            if (att != null && !att.isEmpty()) {
                digest.update(att.getBytes("UTF-8"));
            }

            // include the hash strings of all metadatas and filters
            for (ItemSetModifier modifier : itemSetModifiers) {
                String hash = modifier.getStringForHash();
                if (!StringUtils.isEmpty(hash)) {
                    digest.update(hash.getBytes("UTF-8"));
                }
            }

            // generate the string containing the hash
            byte[] hash = digest.digest();

            // Stores the hex form of the SHA-1 digest as the cached hash.
            this.hash = StringUtils.bytesToHex(hash);

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            // On failure the field stays null, null is returned, and the next call tries again.
            Main.logger.error(ItemSet.class.getName() + ":getHash", e);
        }

        return this.hash;
    }

    /**
     * Returns a list of all item pathes absolute pathes
     *
     * @return paths
     */
    private Set<String> getItemPaths() {
        String path = get(XApath);
        // An empty or missing path gives an empty set, so getItems then finds no items and logs a
        // warning.
        return path != null && !path.isEmpty() ? FileSystem.get().findAll(path) : new HashSet<>();
    }

    /**
     * Check if items are loaded
     *
     * @return false items are not loaded
     */
    public boolean areItemsLoaded(){
        return itemsLoaded;
    }

    /**
     * Used to flag this ItemSet has items loaded
     */
    public void itemsLoaded(){
        itemsLoaded = true;
    }

    /**
     * Load all items of this ItemSet
     *  - Expand item
     *  - Load metadatas
     *  - Filter items
     *
     * @return the items
     */
    public List<ItemSetItem> getItems(){

        // Fast path without locking once loading has completed.
        if(areItemsLoaded()){
            return items;
        }

        // Only one thread builds the items; others wait here and then leave through the second
        // check.
        synchronized(items){
            // Another thread may have loaded the items while this one waited for the lock.
            if(areItemsLoaded()){
                return items;
            }

            // Database.exists and Database.load decide whether the stored copy is used; when it
            // is, no expansion, modifiers or storing happen.
            if (Database.exists(this)) {
                Main.logger.info("loading {} '{}' from database... [hash={}]", getTagName(), getBestId(), getHash());
                Database.load(this);
                Main.logger.info("{} '{}' loaded", getTagName(), getBestId());
            }
            else {

                /*
                 * Expand items
                 */

                Stopwatch timer = Stopwatch.createStarted();

                Main.logger.info("expanding {} '{}' into items... [hash={}]", getTagName(), getBestId(), getHash());

                Set<String> paths = getItemPaths();

                if(paths.size() <= 0){
                    Main.logger.warn("unable to find existing path(s) from '{}'", get(ItemSet.XApath));
                }

                // Creates one item per found file, each with only its path set, and links it to
                // this set through addItem.
                for (String file : paths){
                    ItemSetItem item = new ItemSetItem();
                    item.set("path", file);
                    addItem(item);
                }

                if(items.size() > 0){
                    Main.logger.trace("{} item(s) found", items.size());
                }

                /*
                 * Apply modifiers
                 */

                if (itemSetModifiers.size() > 0) {

                    Stopwatch timerModifiers = Stopwatch.createStarted();

                    // detect unknown keys in filters expressions
                    Set<String> initialLoadedKeys = new HashSet<>();
                    // The first item's keys stand for the keys every freshly expanded item has,
                    // because all items are built the same way; with no items the set stays empty.
                    if (items.size() > 0) {
                        initialLoadedKeys.addAll(items.get(0).keySet());
                    }

                    // check filter condition items attributes
                    for (ItemSetModifier modifier : itemSetModifiers) {
                        // This pass only warns; the same check is repeated in the loop below,
                        // where a filter with unknown keys is skipped.
                        if (modifier.isAFilter()) {
                            Set<String> unknownKeys = getFilterUnknownKeys(initialLoadedKeys, itemSetModifiers, modifier);
                            if (!unknownKeys.isEmpty()) {
                                Main.logger.warn("{} '{}' has unknown key(s): {}", modifier.getTagName(), modifier.getBestId(), String.join(", ", unknownKeys));
                            }
                        }
                    }

                    // reorder metadatas and filters as required
                    itemSetModifiers = optimizeMetadatasetsAndFiltersOrder(itemSetModifiers);

                    // load metadatas and apply filters
                    int loadedModifiers = 0;
                    // Baseline item count used to work out how many items each modifier added or
                    // removed.
                    int currentItemsNbr = items.size();
                    for (ItemSetModifier itemSetModifier : itemSetModifiers) {
                        // The modifier is in the script context only while it runs and is removed
                        // again at the end of the iteration, whether or not it ran.
                        sctx().add(itemSetModifier);
                        // Modifiers whose dataLoaded is already set are skipped; this covers
                        // filters already marked loaded while earlier metadata sets were applied.
                        if(!itemSetModifier.dataLoaded){

                            Stopwatch timerModifier = Stopwatch.createStarted();
                            int itemsDelta;
                            String itemsDeltaStr;

                            if (itemSetModifier instanceof ItemSetMetadataSet) {

                                // find all filters that apply to this metadataset
                                List<ItemSetModifier> applicableFilters = selectApplicableFilters(initialLoadedKeys, itemSetModifiers, itemSetModifier);

                                // The progress counter counts this set plus its filters. For
                                // example, with 5 modifiers, a first metadata set carrying 1
                                // applicable filter logs (2/5).
                                String info = "loading " + itemSetModifier.getTagName() + " '" + itemSetModifier.getBestId() + "'"
                                    + " (" + (loadedModifiers + 1 + applicableFilters.size()) + "/"+ itemSetModifiers.size() +")...";

                                Main.logger.info(info);

                                for (ItemSetModifier filter : applicableFilters) {
                                    Main.logger.trace("...using {} '{}'", filter.getTagName(), filter.getBestId());
                                }

                                itemSetModifier.loadData(items, this, applicableFilters, info);
                                // Advances by the set and its filters so later progress numbers
                                // account for the filters handed to it.
                                loadedModifiers += 1 + applicableFilters.size();

                            }
                            else if (itemSetModifier.isAFilter()) {

                                // A filter that refers to a key no metadata set provides is not
                                // run, yet it still counts toward progress.
                                Set<String> unknownKeys = getFilterUnknownKeys(initialLoadedKeys, itemSetModifiers, itemSetModifier);
                                if (unknownKeys.isEmpty()) {
                                    String info = "loading " + itemSetModifier.getTagName() + " '" + itemSetModifier.getBestId() + "'"
                                        + " (" + (loadedModifiers + 1) + "/"+ itemSetModifiers.size() +")...";
                                    Main.logger.info(info);
                                    itemSetModifier.loadData(items, this, null, info);
                                }
                                loadedModifiers++;
                            }

                            if (itemSetModifier instanceof ItemSetMetadataSet) {
                                Main.logger.trace("{} '{}' applied [{}mn]",
                                    itemSetModifier.getTagName(), itemSetModifier.getBestId(),
                                    timerModifier.stop().elapsed(TimeUnit.MINUTES)
                                );
                            }
                            else {
                                // For example, 100 items before and 80 after gives -20; a gain of
                                // 3 gives +3, and no change gives 0.
                                itemsDelta = (items.size()-currentItemsNbr);
                                itemsDeltaStr = (itemsDelta > 0 ? "+" : "") + String.valueOf(itemsDelta);
                                Main.logger.trace("{} '{}' applied [{}mn,{} items,{}]",
                                    itemSetModifier.getTagName(), itemSetModifier.getBestId(),
                                    timerModifier.stop().elapsed(TimeUnit.MINUTES),  items.size(),
                                    itemsDeltaStr
                                );
                            }

                            // Resets the baseline so the next modifier's delta counts only its own
                            // change.
                            currentItemsNbr = items.size();
                        }
                        sctx().remove(itemSetModifier);
                    }

                    Main.logger.trace("modifiers loaded for {} '{}' [{}mn, {} items]",
                        getTagName(), getBestId(),
                        timerModifiers.stop().elapsed(TimeUnit.MINUTES),  items.size()
                    );
                }

                /*
                 * Final processing after all modifiers
                 */

                // 'itemsetitem.label' fallbacks to '<itemset metadata>.name' if not defined
                optimizeItemsLabel(items);

                /*
                 * Store items to database
                 */

                Main.logger.info("storing {} '{}'...", getTagName(), getBestId());

                // Stores the final items so later calls can take the database branch above instead
                // of expanding again.
                Database.store(this, items);

                Main.logger.info("{} '{}' stored [hash={}]", getTagName(), getBestId(), getHash());
                Main.logger.trace("{} '{}' loaded from XML [{}mn,{} items]",
                    getTagName(), getBestId(), timer.stop().elapsed(TimeUnit.MINUTES), items.size()
                );

            }

            /*
             * Loading finished.
             */
            if(items.size() <= 0){
                Main.logger.warn("unable to find any item");
            }
            else{
                Main.logger.trace("{} item(s) loaded", items.size());
            }

            // Set last, so the fast path never returns a half-built list.
            itemsLoaded();
        }

        return items;
    }

    /**
     * Returns the keys the filter refers to that neither the first item nor any metadata set
     * provides. For example, if items start with path, a metadata set provides year, and the
     * filter refers to year and genre, the result is {genre}.
     */
    private Set<String> getFilterUnknownKeys(Set<String> initialLoadedKeys, List<ItemSetModifier> allModifiers, ItemSetModifier currentFilter) {
        Set<String> unknownKeys = new HashSet<>();

        Set<String> knownKeys = new HashSet<>();
        knownKeys.addAll(initialLoadedKeys);
        for (ItemSetModifier modifier : allModifiers) {
            if (modifier instanceof ItemSetMetadataSet) {
                knownKeys.addAll(modifier.getKeys());
            }
        }

        Set<String> filterKeys = currentFilter.getKeys();
        for (String filterKey : filterKeys) {
            if (!knownKeys.contains(filterKey)) {
                unknownKeys.add(filterKey);
            }
        }

        return unknownKeys;
    }

    /**
     * Reorders the given list in place and returns the same instance.
     */
    private List<ItemSetModifier> optimizeMetadatasetsAndFiltersOrder(List<ItemSetModifier> modifiers) {

        // move metadatas that contain key 'cloneof' to the first position
        if (areItemsMerged()) {
            // When packing is merged or splitmerged, each metadata set whose format keys include
            // cloneof is moved to index 0, ahead of the rest.
            for(int i = 0; i < modifiers.size(); i++)
            {
                final ItemSetModifier itemSetModifier = modifiers.get(i);
                if (itemSetModifier instanceof ItemSetMetadataSet) {
                    sctxr(itemSetModifier, () -> {
                        ItemSetMetadataSet metadatas = (ItemSetMetadataSet) itemSetModifier;
                        if (metadatas.getFormatKeys().contains("cloneof")) {
                            modifiers.remove(itemSetModifier);
                            modifiers.add(0, itemSetModifier);
                        }
                    });
                }
            }
        }

        // filters must be applied at the end
        List<ItemSetModifier> filters = new ArrayList<>();
        // Filters are collected in their current order, removed, and then appended, so they run
        // after all metadata sets while keeping their order relative to each other.
        for(int i = 0; i < modifiers.size(); i++)
        {
            final ItemSetModifier itemSetModifier = modifiers.get(i);
            if (itemSetModifier.isAFilter()) {
                sctxr(itemSetModifier, () -> {
                    filters.add(itemSetModifier);
                });
            }
        }
        modifiers.removeAll(filters);
        modifiers.addAll(filters);

        return modifiers;
    }

    /**
     * Builds the set of keys available once the current metadata set has loaded and returns the
     * still-unloaded filters whose keys all lie in that set.
     */
    private List<ItemSetModifier> selectApplicableFilters(Set<String> initialLoadedKeys, List<ItemSetModifier> allModifiers, ItemSetModifier currentModifier) {

        List<ItemSetModifier> filters = new ArrayList<>();

        // list all loaded keys (include current metadataset)
        Set<String> loadedKeys = new HashSet<>();
        loadedKeys.addAll(initialLoadedKeys);
        for (ItemSetModifier modifier : allModifiers) {
            // Starts from the initial keys plus the keys of metadata sets already loaded and of
            // the current one.
            if (modifier instanceof ItemSetMetadataSet && (modifier.dataLoaded || modifier == currentModifier)) {
                loadedKeys.addAll(modifier.getKeys());
            }
        }

        // remove keys of unloaded metadatas
        for (ItemSetModifier modifier : allModifiers) {
            // Removes the keys of metadata sets not yet loaded, even when a loaded set also lists
            // them, so a filter waits until every provider of its keys has run.
            if (modifier instanceof ItemSetMetadataSet && !modifier.dataLoaded && modifier != currentModifier) {
                loadedKeys.removeAll(modifier.getKeys());
            }
        }

        // find filters that apply to current state
        for (ItemSetModifier modifier : allModifiers) {
            // Only not-yet-loaded ItemSetFilter instances, including file filters, are considered.
            // For example, with loaded keys {path, year}, a filter on year is chosen and a filter
            // on year and genre is not.
            if (modifier instanceof ItemSetFilter && !modifier.dataLoaded) {
                boolean applicable = true;
                for (String key : modifier.getKeys()) {
                    if (!loadedKeys.contains(key)) {
                        applicable = false;
                        break;
                    }
                }

                if (applicable) {
                    filters.add(modifier);
                }
            }
        }

        return filters;
    }


    /**
     * 'itemsetitem.label' fallbacks to '<itemset metadata>.name' if not defined
     *
     * @param items the items to apply fallback to
     */
    public static void optimizeItemsLabel(List<? extends ObjectWithMetadatas> items) {
        // Static so other lists of metadata holders can reuse it; a label is written only when it
        // is empty and name is not.
        for(ObjectWithMetadatas item : items) {
            String label = item.get("label");
            if (label == null || label.isEmpty()) {
                String name = item.get("name");
                if (name != null && !name.isEmpty()) {
                    item.set("label", name);
                }
            }
        }
    }


    public boolean areItemsMerged() {
        String packing = get(XApacking);
        // Only merged and splitmerged count as merged; any other packing value returns false.
        return packing.equals(ItemSet.XApacking_merged) || packing.equals(ItemSet.XApacking_splitmerged);
    }


    /**
     * Dump this ItemSet as text
     * @param tab indentation prefix
     */
    public void dumpAsTxt(String tab){
        Main.logger.trace(tab + "itemset");
        for(String property : getProperties()){
            Main.logger.trace(tab   + "  {}={}", property, get(property));
        }

        for(ItemSetModifier itemSetModifier : itemSetModifiers){
            sctxr(itemSetModifier, () -> {
                Main.logger.trace(tab   + "  itemsetmodifier:");
                for(String modifierProperty : itemSetModifier.getProperties()){
                    Main.logger.trace(tab   + "    {}={}", modifierProperty, itemSetModifier.get(modifierProperty));
                }
                for(Command command : itemSetModifier.getCommands()){
                    Main.logger.trace(tab   + "    command:");
                    for(String commandProperty : command.getProperties()){
                        Main.logger.trace(tab   + "      {}={}", commandProperty, command.get(commandProperty));
                    }
                }
            });
        }

        for(ItemSetMedia media : medias){
            sctxr(media, () -> {
                Main.logger.trace(tab   + "  media:");
                for(String mediaProperty : media.getProperties()){
                    Main.logger.trace(tab   + "    {}={}", mediaProperty, media.get(mediaProperty));
                }
            });
        }

        // Calling getItems here loads the items if they are not yet loaded, which can expand and
        // store the whole set.
        for(ItemSetItem item : getItems()){
            sctxr(item, () -> {
                item.dumpAsTxt(tab + "  ", this.medias, this.mediaCategories);
            });
        }
    }

    @Override
    public Collection<String> getObjectNames() {
        return ONAMES;
    }

    @Override
    public String getTagName() {
        return XTtag;
    }

    @Override
    public String getBestId() {
        // Prefers a non-empty id; otherwise falls back to the file name of the path attribute, so
        // /sets/arcade.xml gives arcade.xml.
        String id = get("id");
        if (id != null && id.length() > 0) {
            return id;
        }
        id = FilenameUtils.getName(get(XApath));
        return id;
    }

}
