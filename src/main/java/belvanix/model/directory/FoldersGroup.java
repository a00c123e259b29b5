/*
 * Combines a required group-by with an optional order, an optional top and nested folder groups,
 * all read from one XML element.
 */
package belvanix.model.directory;

import java.util.Objects;

import org.jdom2.Element;

public class FoldersGroup {

    public static FoldersGroup buildFromXML(Element elt) {
        // Nested groups come from this element's "folders" children, so the structure recurses to
        // any depth.
        return new FoldersGroup(
                FolderGroup.buildFromXML(elt),
                new FolderOrderBuilder().create(elt),
                FolderTop.buildFromXML(elt),
                FoldersGroups.buildFromXML(elt)
        );
    }

    private final FolderGroup groupby;
    private final FolderOrder orderby;
    private final FolderTop top;
    // Subfolders groups
    private final FoldersGroups subFolderGroups;

    /**
     * A missing "group-by" attribute gives a null group and throws here.
     */
    public FoldersGroup(FolderGroup group, FolderOrder order, FolderTop top,  FoldersGroups subFolderGroups) {
        this.groupby = Objects.requireNonNull(group, "'group' parameter must not be null");
        this.orderby = order;
        this.top = top;
        this.subFolderGroups = subFolderGroups;
    }

}
