/*
 * Builds a FolderOrder from one XML attribute, "order-by" unless setTag changes it, falling back
 * to the builder's key and direction when the attribute is missing.
 */
package belvanix.model.directory;

import common.utils.StringUtils;

import org.jdom2.Element;

public class FolderOrderBuilder {

    String tag = "order-by";
    String key = null;
    FolderOrder.DIRECTION direction = FolderOrder.DIRECTION.ASC;

    public FolderOrderBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FolderOrderBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    public FolderOrderBuilder setDirection(FolderOrder.DIRECTION direction) {
        this.direction = direction;
        return this;
    }

    public FolderOrder create(Element elt) {
        String k = this.key;
        FolderOrder.DIRECTION d = this.direction;

        String orderby = elt.getAttributeValue(tag);
        if (orderby != null) {
            orderby = orderby.trim();
            // The first token is the key and the second the direction; only exact "ASC" means
            // ascending, so "name asc" gives DESC.
            String[] keyDs = orderby.split(" ");
            if (keyDs.length > 0) {
                k = keyDs[0];
                if (keyDs.length > 1) {
                    d = "ASC".equals(keyDs[1]) ? FolderOrder.DIRECTION.ASC : FolderOrder.DIRECTION.DESC;
                }
            }
        }

        // A blank attribute splits to one empty token, so it returns null even when a builder key
        // was set.
        if (!StringUtils.isEmpty(k)) {
            return new FolderOrder(k, d);
        }
        return null;
    }

}
