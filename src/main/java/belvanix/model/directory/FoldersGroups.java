package belvanix.model.directory;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * List of folder groups mostly defined in XML 'folders' tag.
 */
public class FoldersGroups extends ArrayList<FoldersGroup> {

    /**
     * Create a list of folders groups built from XML.
     *
     * @param elt XML element that encapsulated 'folders' tags
     * @return a list of folders groups or null if the list is empty
     */
    public static FoldersGroups buildFromXML(Element elt) {
        List<Element> folderElts = elt.getChildren("folders");
        // One "folders" child without "group-by" aborts the whole build with NullPointerException.
        if (!folderElts.isEmpty()) {
            FoldersGroups foldersGroups = new FoldersGroups();
            for (Element folderElt : folderElts) {
                FoldersGroup folders = FoldersGroup.buildFromXML(folderElt);
                if (folders != null) {
                    foldersGroups.add(folders);
                }
            }
            return foldersGroups;
        }
        return null;
    }

}
