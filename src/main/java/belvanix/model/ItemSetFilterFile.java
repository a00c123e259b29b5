/*
 * Lets a filter read its remove-if condition from a file: if the attribute names an existing file
 * with non-empty content, that content replaces the attribute. Other cases keep the attribute as
 * written, so the inherited filtering, key extraction and hashing then see the file's text.
 */
package belvanix.model;

import belvanix.Main;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.jdom2.Element;

public class ItemSetFilterFile extends ItemSetFilter {

    /**
     * XML Tag
     */
    public static final String XTtag = "filefilter";

    public static final Collection<String> ONAMES = new HashSet<>();

    static {
        ONAMES.add(XTtag);
    }

    @Override
    public boolean load(Element element) {
        // The inherited load runs first so the attribute is available; its result is returned
        // unchanged whether or not the file is read.
        boolean result =super.load(element);

        String rif = get(XAif);
        if (!StringUtils.isEmpty(rif))
        {
            File f = new File(rif);
            if (f.exists()) {
                try {
                    String ifc = Files.toString(f, Charsets.UTF_8);
                    if (!StringUtils.isEmpty(ifc)) {
                        set(XAif, ifc);
                    }
                } catch (IOException ex) {
                    // A read failure only logs a warning, and the path text stays in place as the
                    // condition.
                    Main.logger.warn("Unable to read content of '" + rif + "'", ex);
                }
            }
        }

        return result;
    }

    @Override
    public Collection<String> getObjectNames() {
        return ONAMES;
    }

}
