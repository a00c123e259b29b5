/*
 * Carries the attribute names for a top and its ordering, defaulting to "top" and "top-order-by",
 * with chainable setters.
 */
package belvanix.model.directory;

public class FolderTopBuilder {

    String tag = "top";
    String tagOrder = "top-order-by";

    String top = null;
    FolderOrder order = null;

    
    public FolderTopBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }
    
    public FolderTopBuilder setTagOrder(String tag) {
        this.tagOrder = tag;
        return this;
    }

}
