package belvanix.model.directory;

import java.util.Objects;

import org.jdom2.Element;

/**
 * Bean modeling a group by element as defined in XML but programmatically
 * immutable.
 *
 */
public class FolderGroup {

    /**
     * Build a folder group from XML.
     *
     * @param elt
     * @return folder group instance
     */
    public static FolderGroup buildFromXML(Element elt) {
        return buildFromXML(elt, "group-by");
    }

    /**
     * Build a folder group from XML.
     *
     * @param elt
     * @param tag
     * @return folder group instance
     */
    public static FolderGroup buildFromXML(Element elt, String tag) {
        // Returns null only when the attribute is absent; an empty value reaches the constructor
        // and throws IllegalArgumentException.
        String group = elt.getAttributeValue(tag);
        if (group != null) {
            return new FolderGroup(group);
        }
        return null;
    }

    private final String key;

    /**
     * Key must be non-null and non-empty; null throws NullPointerException, empty throws
     * IllegalArgumentException.
     */
    public FolderGroup(String key) {
        this.key = Objects.requireNonNull(key, "'key' parameter must not be null");
        if (key.isEmpty()) {
            throw new IllegalArgumentException("'key' parameter must not be empty");
        }
    }

    public String getKey() {
        return key;
    }

}
