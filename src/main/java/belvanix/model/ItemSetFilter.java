/*
 * Removes items whose remove-if value is true, walking the item set from the end and checking each
 * item inside its own script-context scope. getKeys pulls out the metadata keys the condition
 * refers to; ItemSet uses them to decide when the filter can run and whether it refers to unknown
 * keys.
 */
package belvanix.model;

import belvanix.script.Script;
import belvanix.script.ScriptContext;

import common.utils.BooleanUtils;
import common.utils.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemSetFilter extends ItemSetModifier implements ScriptContext {

    /**
     * XML Tag
     */
    public static final String XTtag = "filter";

    /**
     * XML Attributes
     */
    public static final String XAif = "remove-if";

    public static final Collection<String> ONAMES = new HashSet<>();

    static {
        ONAMES.add(XTtag);
    }

    @Override
    public void loadData(List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> filters, String info) {
        // Walking backwards keeps earlier indexes valid after a removal by index.
        for (int i = items.size() - 1; i >= 0; i--) {
            final int index = i;
            final ItemSetItem item = items.get(i);
            sctxr(item, () -> {
                if (mustBeFiltered(item, itemSet)){
                    itemSet.removeItem(index);
                }
            });
        }
        // Marks the filter as run so ItemSet skips it on later passes.
        dataLoaded = true;
    }

    public boolean mustBeFiltered(ItemSetItem item, ItemSet itemSet){
        return BooleanUtils.booleanValue(get(XAif), false);
    }


    @Override
    public boolean isAFilter() {
        return true;
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        // Collects the part after the dot of each dotted name; for example, item.year and
        // item.genre give {year, genre}.
        Matcher m = Pattern.compile("[a-zA-Z]+\\.([a-zA-Z0-9_]+)").matcher(get(XAif));
        while(m.find()) {
            if (m.groupCount() > 0) {
                keys.add(m.group(1));
            }
        }
        // The key obj is dropped, so it never counts as an unknown or missing key.
        keys.remove("obj");
        return keys;
    }

    @Override
    public Set<String> getObjectIds() {
        return new HashSet<>(Script.getKnownObjects(get(XAif)));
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
    public String getStringForHash()
    {
        // Returns an empty string when there is no condition, so getHash adds nothing for this
        // filter.
        String str = "";
        String condition = get(ItemSetFilter.XAif);
        if (!StringUtils.isEmpty(condition)) {
            str += condition;
        }

        return str;
    }
}
