/*
 * Groups items by the first non-empty value among the keys listed in the "by" attribute. Within
 * each group of more than one item, it narrows the group by running the child filters in order.
 * load reads the nested filter elements of both kinds into filters. loadData then replaces the
 * caller's item list in place with the surviving items. Around each mustBeFiltered call, the group
 * and the current item are pushed onto the script context and popped afterwards.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.Xml;
import belvanix.script.ExpressionObjectList;
import belvanix.script.ScriptContext;

import com.google.common.collect.HashMultimap;

import common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class ItemSetFilterGroup extends ItemSetModifier implements ScriptContext
{
	public static final String	XTtag		= "groupfilter";
	public static final String	XAby		= "by";

	public static final Collection<String> ONAMES	= new HashSet<String>();

	static { ONAMES.add(XTtag); }

	protected List<ItemSetFilter> filters = new ArrayList<ItemSetFilter>();

	@Override public Collection<String> getObjectNames() { return ONAMES; }
	@Override public String getTagName() { return XTtag; }
	@Override
	public boolean load(Element element)
	{
		boolean result = super.load(element);

		// Children of either tag are kept in document order, which is the order loadData applies
		// them in.
		List<Element> filterElements = Xml.getChildren(element, ItemSetFilter.XTtag, ItemSetFilterFile.XTtag);
		for (Element filterElement : filterElements)
		{
			// getChildren returns only these two tags, so any name other than ItemSetFilter.XTtag
			// is the file variant.
			ItemSetFilter filter = filterElement.getName().equals(ItemSetFilter.XTtag) ? new ItemSetFilter() : new ItemSetFilterFile();
			// A child that fails to load makes load return false, but it is still added and used.
			result &= filter.load(filterElement);
			filters.add(filter);
		}

		// An empty "by" is only logged; the load result is unaffected, and loadData will then
		// leave the items untouched.
		if (StringUtils.isEmpty(get(XAby)))
		{
			Main.logger.error(XTtag+" '"+getBestId()+"' has an empty '"+XAby+"' attribute");
		}

		return result;
	}

	@Override
	public void loadData(List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> filters, String info)
	{
		List<String> byKeys = XMLDataHelper.attributeValues(get(XAby));
		// With no grouping keys the item list is left exactly as given.
		if (byKeys.isEmpty())
		{
			dataLoaded = true;
			return;
		}

		// group items by byKey
		HashMultimap<String, ItemSetItem> groups = HashMultimap.create();// create key/value <String, list(ItemSetItem)>
		for (ItemSetItem item : items)
		{
			String itemGroupbyValue = "";
			// Keys are tried in listed order and the first non-empty value wins: with keys [a, b],
			// an item whose a is empty and whose b is "X" joins group "X".
			for (String key : byKeys)
			{
				String value = item.get(key);
				if (!StringUtils.isEmpty(value))
				{
					itemGroupbyValue = value;
					break;
				}
			}
			// Items with no value for any key join no group, so they disappear from items after
			// the replacement below.
			if (!itemGroupbyValue.isEmpty()) groups.put(itemGroupbyValue, item);
		}

		// apply filter on grouped items
		List<ItemSetItem> filteredItems = new ArrayList<ItemSetItem>();
		// HashMultimap keeps no insertion order, so groups, and items within a group, can come out
		// in a different order than they went in.
		for (String key : groups.keySet())
		{
			ExpressionObjectList<ItemSetItem> groupItems = new ExpressionObjectList<ItemSetItem>(groups.get(key));
			// Single-item groups skip filtering and are kept as they are.
			if (groupItems.size() > 1)
			{
				//filter group with filters
				for (ItemSetFilter filter : this.filters)
				{
					ExpressionObjectList<ItemSetItem> filteredGroupItems = new ExpressionObjectList<ItemSetItem>();
					sctx().add(groupItems);
					for (ItemSetItem item : groupItems)
					{
						sctx().add(item);
						if (!filter.mustBeFiltered(item, itemSet)) filteredGroupItems.add(item);
						sctx().remove(item);
					}
					sctx().remove(groupItems);

					int filteredItemsNbr = groupItems.size() - filteredGroupItems.size();
					if (filteredItemsNbr > 0) Main.logger.trace(XTtag+": group key '"+key+"': "+"filter"+" '"+filter.getBestId()+"': items filtered = "+filteredItemsNbr);

					// A filter result that would empty the group is discarded, so a group never
					// shrinks to zero. For example, 3 items, filter one keeps 2, filter two keeps
					// 0 (ignored), filter three keeps 1, and then the loop stops.
					if (!filteredGroupItems.isEmpty())
					{
						groupItems = filteredGroupItems;
						if (filteredGroupItems.size() == 1) break;
					}
				}
			}
			filteredItems.addAll(groupItems);
		}

		// The caller's list is mutated rather than a new one returned.
		items.clear();
		items.addAll(filteredItems);
	}

	@Override public boolean isAFilter() { return true; }
	/**
	 * Union of the grouping keys and every child filter's keys.
	 */
	@Override public Set<String> getKeys()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(XMLDataHelper.attributeValues(get(XAby)));
		for (ItemSetFilter filter : filters) keys.addAll(filter.getKeys());
		return keys;
	}
	@Override public Set<String> getObjectIds()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(XMLDataHelper.attributeValues(get(XAby)));
		for (ItemSetFilter filter : filters) keys.addAll(filter.getObjectIds());
		return keys;
	}

	/**
	 * Concatenates the "by" value with each child's hash string in filter order.
	 */
	@Override public String getStringForHash()
	{
		String str = "";
		String by = get(XAby);
		if (!StringUtils.isEmpty(by)) str += by;
		for (ItemSetFilter filter : filters) str += filter.getStringForHash();
		return str;
	}
}
