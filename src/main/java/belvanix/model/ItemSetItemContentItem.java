/*
 * An entry inside an item's archive, behaving like an item but exposed to scripts under the names
 * "content" and "selectedcontent".
 */
package belvanix.model;

import java.util.Collection;
import java.util.HashSet;

public class ItemSetItemContentItem extends ItemSetItem {

	public static final String ONAME = "content";
	public static final String ONAME_SELECTED = "selected"+ONAME;

	public static final Collection<String> ONAMES = new HashSet<String>();

	static { ONAMES.add(ONAME); ONAMES.add(ONAME_SELECTED); }


	@Override
	public Collection<String> getObjectNames()
	{
		return ONAMES;
	}

}
