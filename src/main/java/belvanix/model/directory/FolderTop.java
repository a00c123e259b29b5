package belvanix.model.directory;

import java.util.Objects;

import org.jdom2.Element;

/**
 * Bean modeling a top element as defined in XML but programmatically immutable.
 *
 */
public class FolderTop {

    /**
     * Create a top built from XML
     *
     * @param elt XML element
     * @return the top built from XML
     */
    public static FolderTop buildFromXML(Element elt) {
        return buildFromXML(elt, "top", "top-order-by");
    }

    /**
     * Create a top built from XML
     *
     * @param elt XML element
     * @param tagTop attribute that contains the number of folders in top
     * @param tagOrder attribute to extract top folder sorting
     * @return the top built from XML
     */
    public static FolderTop buildFromXML(Element elt, String tagTop, String tagOrder) {
        // Null without the top attribute; the order attribute is read only when top is present.
        String top = elt.getAttributeValue(tagTop);
            if (top != null) {
            FolderOrder order = new FolderOrderBuilder().setTag(tagOrder).create(elt);
            if (order != null) {
                return new FolderTop(top, order);
            }
            return new FolderTop(top);
        }
        return null;
    }

    /**
     * Bean top element.
     */
    private final String top;

    /**
     * Optional bean order element.
     */
    private final FolderOrder order;

    public FolderTop(String top) {
        this(top, null);
    }

    /**
     * Top is kept as the raw string, not parsed, and must be non-empty. Order may be null.
     */
    public FolderTop(String top, FolderOrder order) {
        this.top = Objects.requireNonNull(top, "'top' parameter must not be null");
        if (top.isEmpty()) {
            throw new IllegalArgumentException("'top' parameter must not be empty");
        }
        this.order = order;
    }

    public String getTop() {
        return top;
    }

    public FolderOrder getOrder() {
        return order;
    }

}
