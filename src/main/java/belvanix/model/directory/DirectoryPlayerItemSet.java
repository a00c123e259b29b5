package belvanix.model.directory;

import belvanix.Main;
import belvanix.Xml;
import belvanix.model.ItemSet;
import belvanix.model.ItemSetFilter;
import belvanix.model.ItemSetFilterGroup;
import belvanix.model.ItemSetItem;
import belvanix.model.ItemSetModifier;
import belvanix.model.ObjectWithMetadatas;
import belvanix.model.Player;
import belvanix.script.ExpressionObject;
import belvanix.script.ScriptContext;

import common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 * Directory entry linking a player and an item set. Item restrictions and modifiers can narrow it,
 * and it expands into DirectoryItem entries.
 */
public class DirectoryPlayerItemSet extends DirectoryEntry implements ScriptContext {

    /**
     * XML tag for player item set definitions; load looks up "pi" children of the data element by
     * id.
     */
    public static final String XTtag = "pi";

    @Override
    public void run(Runnable callback) {
        this.run(callback, null);
    }

    @Override
    public void run(Runnable callback, Runnable callbackInCaseOfSuccess) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected Player playerReference = null;
    protected ItemSet itemsetReference = null;
    protected List<ObjectWithMetadatas> itemRestrictions = null;

    /**
     * List of item modifiers to apply.
     */
    protected List<ItemSetModifier> itemModifiers = new ArrayList<ItemSetModifier>();

    /**
     * Shared by all instances; script expressions see this object under the name "entryset".
     */
    public static final Collection<String> ONAMES = new HashSet<>();
    @Override
    public Collection<String> getObjectNames() {
        return ONAMES;
    }

    static {
        ONAMES.add("entryset");
    }

    /**
     * Only references already resolved are exposed, so the list is empty before load sets them.
     */
    @Override
    public Collection<ExpressionObject> getChildrenObjects() {
        final List<ExpressionObject> children = new ArrayList<>();
        if (playerReference != null) {
            children.add(playerReference);
        }
        if (itemsetReference != null) {
            children.add(itemsetReference);
        }
        return children;
    }

    public DirectoryPlayerItemSet setPlayer(Player pl) {
        playerReference = pl;
        return this;
    }

    public DirectoryPlayerItemSet setItemSet(ItemSet is) {
        itemsetReference = is;
        return this;
    }

    public Player getPlayer() {
        return playerReference;
    }

    public ItemSet getItemSet() {
        return itemsetReference;
    }

    public boolean hasPlayer() {
        return playerReference != null;
    }

    public boolean hasItemSet() {
        return itemsetReference != null;
    }

    /**
     * An empty "id" counts the same as a missing one.
     */
    public boolean hasId() {
        String v = get("id");
        return (v != null && !v.isEmpty());
    }

    /**
     * isIdenticalTo checks hasId on both sides before relying on this.
     */
    public boolean hasSameId(DirectoryPlayerItemSet dpi) {
        return StringUtils.areEqual(get("id"), dpi.get("id"));
    }

    /**
     * False when either side has no player, even when both lack one.
     */
    public boolean hasSamePlayer(DirectoryPlayerItemSet dpi) {
        return (hasPlayer() && dpi.hasPlayer()
                && StringUtils.areEqual(getPlayer().get("id"), dpi.getPlayer().get("id")));
    }

    public boolean hasSameItems(DirectoryPlayerItemSet dpi) {
        return (hasItemSet() && dpi.hasItemSet()
                && StringUtils.areEqual(getItemSet().get("id"), dpi.getItemSet().get("id")));
    }

    /**
     * Two-way match by sameThan, so order and duplicates are ignored: [a, a] equals [a]. A null
     * list on either side is treated as empty.
     */
    public boolean hasSameItemModifiers(DirectoryPlayerItemSet dpi) {
        List<ItemSetModifier> _idpiItemModifiers = dpi.getItemModifiers();
        if (_idpiItemModifiers == null) {
            _idpiItemModifiers = new ArrayList<ItemSetModifier>();
        }

        List<ItemSetModifier> _localItemModifiers = getItemModifiers();
        if (_localItemModifiers == null) {
            _localItemModifiers = new ArrayList<ItemSetModifier>();
        }

        // check that for each item modifier in _idpiItemModifiers, there is one which
        // matches in _localItemModifiers
        for (final ItemSetModifier ism : _idpiItemModifiers) {
            boolean same = false;
            for (final ItemSetModifier ism2 : _localItemModifiers) {
                if (ism.sameThan(ism2)) {
                    same = true;
                    break;
                }
            }
            if (!same) {
                return false;
            }
        }

        // and invert test above in order to check ALL modifiers match:
        for (final ItemSetModifier ism2 : _localItemModifiers) {
            boolean same = false;
            for (final ItemSetModifier ism : _idpiItemModifiers) {
                if (ism.sameThan(ism2)) {
                    same = true;
                    break;
                }
            }
            if (!same) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same two-way sameThan match as for modifiers; a null list counts as empty.
     */
    public boolean hasSameItemRestrictions(DirectoryPlayerItemSet dpi) {
        List<ObjectWithMetadatas> _idpiItemRestrictions = dpi.getItemRestrictions();
        if (_idpiItemRestrictions == null) {
            _idpiItemRestrictions = new ArrayList<ObjectWithMetadatas>();
        }

        List<ObjectWithMetadatas> _localItemRestrictions = getItemRestrictions();
        if (_localItemRestrictions == null) {
            _localItemRestrictions = new ArrayList<ObjectWithMetadatas>();
        }

        // ensure that for each item restriction in parameter dpi, one exists in current <DirectoryPlayerItemSet>:
        for (final ObjectWithMetadatas ir : _idpiItemRestrictions) {
            boolean same = false;
            for (final ObjectWithMetadatas ir2 : _localItemRestrictions) {
                if (ir.sameThan(ir2)) {
                    same = true;
                    break;
                }
            }
            if (!same) {
                return false;
            }
        }

        // also ensure that for each item restriction in current <DirectoryPlayerItemSet>, one exists in parameter dpi:
        for (final ObjectWithMetadatas ir2 : _localItemRestrictions) {
            boolean same = false;
            for (final ObjectWithMetadatas ir : _idpiItemRestrictions) {
                if (ir.sameThan(ir2)) {
                    same = true;
                    break;
                }
            }
            if (!same) {
                return false;
            }
        }

        return true;
    }

    /**
     * Indicate if this directory player item set is identical to passed one. An
     * identical means:
     * <ul>
     * <li>same id (or:)</li>
     * <li>same player AND item references;</li>
     * <li>same item per restriction(s);
     * <li>same modifier(s);
     * </ul>
     *
     * @param dpi directory player item set to test
     * @return true or false depending two cases explained in the description of
     * this method
     */
    public boolean isIdenticalTo(DirectoryPlayerItemSet dpi) {
        // The parentheses make the modifier and restriction checks apply to both branches: same
        // non-empty id, or same player and item set ids.
        return (((hasId() && dpi.hasId()) && hasSameId(dpi)) || (hasSamePlayer(dpi) && hasSameItems(dpi)))
                && hasSameItemModifiers(dpi) && hasSameItemRestrictions(dpi);
    }

    /**
     * Indicate if this (@li a directory item) has same source than parameter.
     *
     * @param dpi (@li a directory item)
     * @return true or false depending of both source (live/external or not)
     */
    public boolean hasSameSourceType(DirectoryPlayerItemSet dpi) {
        // Live and external sources are folded into one yes/no flag; only the exact value "yes"
        // counts.
        String _source = (get("live-source") != null && get("live-source").equals("yes"))
                || (get("external-source") != null && get("external-source").equals("yes")) ? "yes" : "no";
        String _sourceFromParam = (dpi.get("live-source") != null && dpi.get("live-source").equals("yes"))
                || (dpi.get("external-source") != null && dpi.get("external-source").equals("yes")) ? "yes" : "no";
        return StringUtils.areEqual(_source, _sourceFromParam);
    }

    /**
     * Load attributes specific to the "source" part of directory item player
     * item set.
     *
     * @param dpiRef object holding the source attributes
     */
    public void loadSourcesFrom(ObjectWithMetadatas dpiRef) {
        // Missing or empty values in dpiRef leave the current attribute untouched.
        String _a = dpiRef.get("external-source");
        if (!StringUtils.isEmpty(_a)) {
            set("external-source", _a);
        }
        _a = dpiRef.get("live-source");
        if (!StringUtils.isEmpty(_a)) {
            set("live-source", _a);
        }
        _a = dpiRef.get("pi-source");
        if (!StringUtils.isEmpty(_a)) {
            set("pi-source", _a);
        }
    }

    /**
     * Load information from a XML entryset element: its attributes, its 'item'
     * restrictions, its modifiers, and the player and item set it refers to.
     *
     * @param dpiElem entryset XML element
     * @param data global data define at top of XML description file
     * @param players players definition we need
     * @param items item sets definition we need
     */
    public void load(Element dpiElem, Element data, Map<String, Player> players, Map<String, ItemSet> items) {
        // Attributes are loaded first so "ref", "player" and "items" are available to steps a) to
        // c).
        if (dpiElem != null) {
            Xml.loadAttributes(dpiElem, this);
        }

        // loading item restrictions explicitly defined at folder level:
        if (dpiElem != null) {
            final List<Element> irNodes = Xml.getChildren(dpiElem, "item");
            for (final Element irNode : irNodes) {
                ObjectWithMetadatas ir = new ObjectWithMetadatas();
                Xml.loadAttributes(irNode, ir);
                addItemRestriction(ir);
            }
        }

        // loading modifiers explicitly defined at folder level:
        if (dpiElem != null) {
            loadModifiers(dpiElem);
        }

        /**
         * a) Retrieve player item set definition in order to create link between
         * current player and item set. *
         */
        if (dpiElem != null) {
            String dpiRefAtt = get("ref");
            if (!StringUtils.isEmpty(dpiRefAtt)) {
                // Only the first "pi" with a matching id is applied; its attributes overwrite
                // those loaded from dpiElem.
                boolean up = false;
                // what if we find an internal player item set....
                final List<Element> pis = Xml.getChildren(data, "pi");
                for (final Element pi : pis) {
                    String pid = pi.getAttributeValue("id");
                    if (!StringUtils.isEmpty(pid) && pid.equals(dpiRefAtt)) {
                        // ok. We replace current one by this one :)
                        Xml.loadAttributes(pi, this);
                        up = true;
                        break;
                    }
                }

                // An explicit "player" or "items" attribute takes precedence over the reference.
                if (!up) {
                    // no player item set found: the reference names both player and item set
                    if (StringUtils.isEmpty(get("player"))) {
                        set("player", get("ref"));
                    }
                    if (StringUtils.isEmpty(get("items"))) {
                        set("items", get("ref"));
                    }
                }
            }
        }

        /**
         * b) Retrieve player definition in order to create link between current player
         * and item set for this folder
         *
         */
        String playerId = get("player");
        if (!(playerId == null || playerId.isEmpty())) {
            // The players map is a cache shared across loads; a newly loaded player is stored so
            // later entries reuse it. If no definition matches, playerReference stays null.
            Player pl = players.get(playerId);
            if (pl == null) {
                // player not yet loaded, process definition:
                final List<Element> playerNodes = Xml.getChildren(data, "player");
                for (final Element playerNode : playerNodes) {
                    // Attributes are loaded only to read the id; the full load runs only on the
                    // matching definition.
                    pl = new Player();
                    Xml.loadAttributes(playerNode, pl);
                    String id = pl.get("id");
                    if (id != null && !id.isEmpty() && id.equals(playerId)) {
                        pl.load(playerNode);
                        players.put(id, pl);
                        playerReference = pl;
                        break;
                    }
                }
            } else {
                playerReference = pl;
            }
        }

        /**
         * c) Retrieve Itemset definition in order to create link between current player
         * and item set for this folder
         *
         */
        String itemSetId = get("items");
        if (!(itemSetId == null || itemSetId.isEmpty())) {
            // Same caching as for players; itemsetReference stays null when no definition matches.
            ItemSet is = items.get(itemSetId);
            if (is == null) {
                // itemset not yet loaded, process definition:
                final List<Element> itemSetNodes = Xml.getChildren(data, "items");
                for (final Element itemSetNode : itemSetNodes) {
                    is = new ItemSet();
                    // We add it in context to support external properties retrieved from resolvers.
                    sctx().add(is);
                    Xml.loadAttributes(itemSetNode, is);
                    String id = is.get("id");
                    if (id != null && !id.isEmpty() && id.equals(itemSetId)) {
                        is.load(itemSetNode);
                        items.put(id, is);
                        itemsetReference = is;
                        break;
                    }
                }
                
                if (is != null) {
                    sctx().remove(is);
                }
            } else {
                itemsetReference = is;
            }
        }

        // this XML attribute ref should not be further used:
        if (!StringUtils.isEmpty(get("ref")) && !StringUtils.isEmpty(get("id"))) {
            // Without an id, "ref" is kept.
            remove("ref");
        }
    }

    public void loadModifiers(Element dpiElem) {
        ItemSet._loadModifiers(dpiElem, itemModifiers, this);
    }

    /**
     * Names of dynamic data the modifiers depend on; a name is added once per modifier using it,
     * so duplicates are possible.
     */
    public List<String> getModifiersDynamicData() {
        final List<String> data = new ArrayList<>();
        if (hasItemModifiers()) {
            for (final ItemSetModifier ism : itemModifiers) {
                Set<String> properties = ism.getKeys();
                if (properties != null && properties.contains("usageplaydate")) {
                    data.add("usageplaydate");
                }
                if (properties != null && properties.contains("usageplaycount")) {
                    data.add("usageplaycount");
                }
                Set<String> objectsId = ism.getObjectIds();
                if (objectsId != null && objectsId.contains("itemforsuggestion")) {
                    data.add("itemforsuggestion");
                }
            }
        }
        return data;
    }

    public boolean hasItemModifiers() {
        return itemModifiers != null && !itemModifiers.isEmpty();
    }

    public List<ItemSetModifier> getItemModifiers() {
        return itemModifiers;
    }

    public boolean hasItemRestrictions() {
        return itemRestrictions != null && !itemRestrictions.isEmpty();
    }

    public List<ObjectWithMetadatas> getItemRestrictions() {
        return itemRestrictions;
    }

    public void removeItemRestrictions() {
        if (itemRestrictions != null) {
            itemRestrictions.clear();
        }
        itemRestrictions = null;
    }

    /**
     * Remove item restriction with specified name. This method will ignore empty
     * restriction name.
     *
     * @param restrictionName name of the restriction to remove (related to
     * 'name' attribute of restriction element)
     * @return true if an item restriction was removed, false otherwise
     */
    public boolean removeItemRestriction(final String restrictionName) {
        // Scans from the end, removes only the last restriction with that name and stops. An empty
        // name never matches, nor does an entry without restrictions.
        for (int i = itemRestrictions != null ? itemRestrictions.size() - 1 : -1; i >= 0; i--) {
            ObjectWithMetadatas ir = itemRestrictions.get(i);
            if (StringUtils.areEqual(ir.get("name"), restrictionName) && !StringUtils.isEmpty(restrictionName)) {
                // matches an already defined restriction, remove it:
                itemRestrictions.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Each element is tried; the call comes before "|| added" so it is never skipped. The result
     * is true when any given restriction was non-empty.
     */
    public boolean addItemRestrictions(final List<ObjectWithMetadatas> _irs) {
        boolean added = false;
        if (_irs != null) {
            for (final ObjectWithMetadatas ir : _irs) {
                added = this.addItemRestriction(ir) || added;
            }
        }
        return added;
    }

    /**
     * Add item restriction definition to 'restrictions' internal list if not
     * already defined.
     *
     * @param _ir item restriction to add
     * @return true if the item restriction is not empty, false otherwise
     */
    public boolean addItemRestriction(final ObjectWithMetadatas _ir) {
        // Returns true for any non-empty restriction, even when a sameThan duplicate is not added.
        // A null or empty one does not create the list.
        if (_ir != null && _ir.size() > 0) {
            if (itemRestrictions == null) {
                itemRestrictions = new ArrayList<ObjectWithMetadatas>();
            }
            boolean add = true;
            for (final ObjectWithMetadatas ir : itemRestrictions) {
                if (ir.sameThan(_ir)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                itemRestrictions.add(_ir);
            }
            return true;
        }
        return false;
    }

    /**
     * Indicate if item matches item restriction(s).
     *
     * @param item item to check
     * @return true if item matches at least one restriction, false otherwise
     */
    protected boolean isItemPartOfItemRestrictions(ItemSetItem item) {
        // Properties within a restriction are OR'ed: {genre=rock, year=1990} matches an item with
        // only year=1990.
        if (itemRestrictions != null) {
            // loop on restrictions:
            for (ObjectWithMetadatas ir : itemRestrictions) {
                // loop on properties of restriction
                for (String p : ir.getProperties()) {
                    String v = ir.get(p);
                    String itemValue = item.get(p);
                    if (StringUtils.areEqual(itemValue, v)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Returns the input list itself when there are no modifiers, otherwise a filtered copy.
     * Modifiers that are not filters are ignored here.
     */
    private List<ItemSetItem> filterItems(final List<ItemSetItem> items, final ItemSet itemSet,
            final List<ItemSetModifier> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return items;
        }
        // we create a new list to avoid modifying inner list:
        List<ItemSetItem> newItems = new ArrayList<>(items);
        for (ItemSetModifier itemSetModifier : modifiers) {
            if (itemSetModifier.isAFilter()) {
                if (itemSetModifier instanceof ItemSetFilter) {
                    // Iterating backwards keeps the indices still to visit valid after a removal.
                    for (int i = newItems.size() - 1; i >= 0; i--) {
                        final int index = i;
                        final ItemSetItem iscur = newItems.get(i);
                        // The filter is evaluated with the current item as script context.
                        sctxr(iscur, () -> {
                            if (((ItemSetFilter) itemSetModifier).mustBeFiltered(iscur, itemSet)) {
                                newItems.remove(index);
                            }
                        });
                    }
                } else if (itemSetModifier instanceof ItemSetFilterGroup) {
                    itemSetModifier.loadData(newItems, itemSet, null, "");
                }
            }
        }
        return newItems;
    }

    public List<DirectoryItem> expanseIntoItems(final DirectoryFolder context, final List<ItemSetModifier> pmodifiers) {
        List<DirectoryItem> dis = new ArrayList<DirectoryItem>();
        if (hasItemSet()) {
            // base informations for each found item: being item set, player & source
            ItemSet is = itemsetReference;
            String externalSourceAtt = get("external-source");
            boolean setSourceExternalOnItems = !StringUtils.isEmpty(externalSourceAtt) && externalSourceAtt.equals("yes");
            String liveSourceAtt = get("live-source");
            boolean setSourceLiveOnItems = !StringUtils.isEmpty(liveSourceAtt) && liveSourceAtt.equals("yes");
            // will be used within next loop on ItemSet's items:
            sctx().add(this);
            Player pl = playerReference;
            // Filtering uses this entry's own itemModifiers, then the caller's pmodifiers.
            List<ItemSetModifier> modifiers = new ArrayList<>(itemModifiers);
            if (pmodifiers != null) { modifiers.addAll(pmodifiers); }
            for (ItemSetItem ite : filterItems(itemsetReference.getItems(), itemsetReference, modifiers)) {
                // if the item passes the restrictions: add it
                if (!hasItemRestrictions() || isItemPartOfItemRestrictions(ite)) {
                    DirectoryItem di = new DirectoryItem()
                            .setItemset(is)
                            .setPlayer(pl)
                            .setItem(ite);

                    sctxr(di, () -> {
                        di.resolve();
                    });

                    if (setSourceExternalOnItems) {
                        di.set("external-source", "yes");
                    }
                    if (setSourceLiveOnItems) {
                        di.set("live-source", "yes");
                    }
                    
                    String piId = this.get("id");
                    if (!StringUtils.isEmpty(piId)) {
                        di.set("pi-source", piId);
                    }
                    dis.add(di);
                }
            }
            sctx().remove(this);
        } else {
            // expand every player item set from root which has an item set and no item
            // restriction, applying the current modifiers:
            List<DirectoryPlayerItemSet> dpis = context.getAllDirectoryPlayerItemSetsFromRoot();
            dpis = removeDirectoryPlayerItemSetsWithoutItemset(dpis);
            dpis = removeDirectoryPlayerItemSetsWithItemRestriction(dpis);
            for (final DirectoryPlayerItemSet dpi : dpis) {
                // Each expanded entry has an item set, so this call takes the first branch and
                // does not recurse further through this one.
                dis.addAll(dpi.expanseIntoItems(context, itemModifiers));
            }
        }
        
        // Top applies after expansion: top=5 keeps 5 of 12 items, and all 3 of 3. A value of 0 or
        // below means no limit.
        int top = this.getTop();
        if (top > 0) {
            // Copy so the result does not hold a view of the larger list.
            dis = new ArrayList<DirectoryItem>(dis.subList(0, Math.min(dis.size(), top)));
        }
        return dis;
    }

    private List<DirectoryPlayerItemSet> removeDirectoryPlayerItemSetsWithoutItemset(final List<DirectoryPlayerItemSet> dpis) {
        for (int i = dpis.size() - 1; i >= 0; i--) {
            DirectoryPlayerItemSet dpi = dpis.get(i);
            if (!dpi.hasItemSet()) {
                dpis.remove(i);
            }
        }
        return dpis;
    }

    private List<DirectoryPlayerItemSet> removeDirectoryPlayerItemSetsWithItemRestriction(final List<DirectoryPlayerItemSet> dpis) {
        for (int i = dpis.size() - 1; i >= 0; i--) {
            DirectoryPlayerItemSet dpi = dpis.get(i);
            if (dpi.hasItemRestrictions()) {
                dpis.remove(i);
            }
        }
        return dpis;
    }

    /**
     * A missing or non-numeric "top" gives 0, meaning no limit.
     */
    public int getTop() {
        int top = 0;
        String t = get("top");
        if (t != null) {
            try {
                top = Integer.valueOf(t);
            } catch (NumberFormatException e) {
            }
        }
        return top;
    }

    @Override
    public void dumpAsTxt(final String tab) {
        Main.logger.trace("{}items={}+player={}",
                tab, hasItemSet() ? itemsetReference.get("id") : null, hasPlayer() ? playerReference.get("id") : null);
    }

}
