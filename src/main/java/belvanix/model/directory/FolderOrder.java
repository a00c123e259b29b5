/*
 * Holds a sort key and a direction for ordering folders; the one-argument constructor defaults the
 * direction to ascending.
 */
package belvanix.model.directory;

import java.util.Objects;

/**
 * Bean modeling an order by element as defined in XML but programmatically
 * immutable.
 *
 */
public class FolderOrder {

    public enum DIRECTION {
        ASC, DESC
    };

    private final String key;

    private final DIRECTION direction;

    public FolderOrder(String key) {
        this(key, DIRECTION.ASC);
    }

    /**
     * A null or empty key throws, but the direction is stored as given, so a null direction is
     * kept and returned.
     */
    public FolderOrder(String key, DIRECTION direction) {
        this.key = Objects.requireNonNull(key, "'key' parameter must not be null");
        if (key.isEmpty()) {
            throw new IllegalArgumentException("'key' parameter must not be empty");
        }
        this.direction = direction;
    }

    public String getKey() {
        return key;
    }

    public DIRECTION getDirection() {
        return direction;
    }

}
