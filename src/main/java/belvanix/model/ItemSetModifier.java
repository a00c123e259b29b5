/*
 * Base for steps applied to an item set's item list. load reads the element and then runs its
 * commands. Subclasses supply loadData, the filter flag, keys, ids and a hash string, and
 * dataLoaded records whether loading has been done.
 */
package belvanix.model;

import belvanix.script.ExpressionObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.jdom2.Element;

public abstract class ItemSetModifier extends Commands implements ExpressionObject, XMLDataObject
{
	boolean dataLoaded = false;

	@Override
	public boolean load(Element element)
	{
		boolean result = super.load(element);
		run();
		return result;
	}

	public abstract void loadData(List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> itemSetFilters, String itemsetLogMessage);
	public abstract boolean isAFilter();
	public abstract Set<String> getKeys();
	public abstract Set<String> getObjectIds();

	public void setDataLoaded(boolean loaded) { dataLoaded = loaded;}

	@Override
	public String getBestId()
	{
		// Fallback order is id, file name of path, remove-if, by, then format, which may be null.
		// For example, with no id and a path of "/data/list.xml", the result is "list.xml".
		String id = get("id");
		if (id != null && id.length() > 0) return id;

		id = FilenameUtils.getName(get("path")); if (id != null && id.length() > 0) return id;
		id = get("remove-if"); if (id != null && id.length() > 0) return id;
		id = get("by"); if (id != null && id.length() > 0) return id;
		id = get(ItemSetMetadataSet.XAformat);

		return id;
	}

	public abstract String getStringForHash();

	public Set<String> getPaths()
	{
		// Expands the "path" attribute into the set of matching files, which ItemSetMetadataSet
		// hashes.
		return FileSystem.get().findAll(get("path"));
	}
}
