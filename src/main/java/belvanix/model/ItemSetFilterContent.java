package belvanix.model;

import belvanix.Xml;
import belvanix.script.ExpressionObject;
import belvanix.script.ScriptContext;

import common.utils.BooleanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jdom2.Element;

/**
 * Drops content items whose remove-if attribute evaluates to true. Loaded from a "contentfilter"
 * element.
 */
public class ItemSetFilterContent extends ObjectWithMetadatas implements ScriptContext, ExpressionObject, XMLDataObject {

    /**
     * XML Tag
     */
    public static final String XTtag = "contentfilter";

    /**
     * XML Attributes
     */
    public static final String XAif = "remove-if";

    public static final Collection<String> ONAMES = new HashSet<>();

    static{
        ONAMES.add(XTtag);
    }


    public ItemSetFilterContent(){
    }


    /**
     * Loads content filtering data from XML.
     * @param element Filtering Element
     * @return always true
     */
    public boolean load(Element element) {
        Xml.loadAttributes(element, this);
        return true;
    }

    /**
     * Builds a new list and leaves the input untouched. Kept items keep their order.
     */
    public List<ItemSetItemContentItem> loadData(List<ItemSetItemContentItem> contents) {
        final List<ItemSetItemContentItem> results = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            final ItemSetItemContentItem content = contents.get(i);
            sctxr(content, () -> {
                if (!mustBeFiltered()) {
                    results.add(content);
                }
            });
        }
        return results;
    }


    /**
     * Check if the current content item must be filtered
     * @return true if the content item must be removed
     */
    public boolean mustBeFiltered(){
        return BooleanUtils.booleanValue(get(XAif), false);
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
        String id = get("id");
        if (id != null && id.length() > 0) {
            return id;
        }
        // Falls back to the remove-if expression itself as the identifier.
        id = get(XAif);
        return id;
    }
}
