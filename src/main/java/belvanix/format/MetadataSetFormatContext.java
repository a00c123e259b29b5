package belvanix.format;

import belvanix.model.ItemSet;
import belvanix.model.ItemSetItem;
import belvanix.model.ItemSetMetadataSet;
import belvanix.model.ItemSetModifier;
import belvanix.model.ObjectWithMetadatas;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import common.utils.PathAndStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one metadata set while a format reads it: its files, and the items that the
 * values read apply to.
 */
public class MetadataSetFormatContext
{
	private final ItemSetMetadataSet metadataSet;
	private final List<ItemSetItem> items;
	private final ItemSet itemSet;
	private final List<ItemSetModifier> filters;
	private final String info;

	private final List<PathAndStream> streams = new ArrayList<>();
	/**
	 * For each key, the items by value, built once.
	 */
	private final Map<String, ListMultimap<String, ItemSetItem>> indexes = new HashMap<>();
	private List<ItemSetItem> applicableItems = Collections.emptyList();

	public MetadataSetFormatContext(ItemSetMetadataSet metadataSet, List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> filters, String info)
	{
		this.metadataSet = metadataSet;
		this.items = items;
		this.itemSet = itemSet;
		this.filters = filters;
		this.info = info;
	}

	public List<PathAndStream> getModifierAsStreams()
	{
		if (streams.isEmpty())
			for (String path : metadataSet.getPaths())
				streams.add(new PathAndStream(path));
		return streams;
	}

	public void setApplicableItems(MetadataSetFormatElement element, String value)
	{
		setApplicableItems(element, element.getKey(), value);
	}

	/**
	 * From now on the values read apply to the items whose property "key" equals value.
	 */
	public void setApplicableItems(MetadataSetFormatElement element, String key, String value)
	{
		ListMultimap<String, ItemSetItem> index = indexes.get(key);
		if (index == null)
		{
			index = ArrayListMultimap.create();
			for (ItemSetItem item : items)
				for (String itemValue : item.getValues(key))
					index.put(itemValue, item);
			indexes.put(key, index);
		}
		applicableItems = index.get(value);
	}

	public void putMetadata(MetadataSetFormatElement element, String value)
	{
		putMetadata(element, element.getKey(), value);
	}

	public void putMetadata(MetadataSetFormatElement element, String key, String value)
	{
		for (ItemSetItem item : applicableItems)
			item.add(key, value);
	}

	/**
	 * The value is the element's transform, resolved with "attributes" bound to the attributes.
	 */
	public void putMetadata(MetadataSetFormatElement element, ObjectWithMetadatas attributes)
	{
		putMetadata(element, element.get(MetadataSetFormatElement.XAtransform, Collections.singletonMap("attributes", attributes)));
	}

	/**
	 * Closes the files, then runs the filters handed in.
	 */
	public void close()
	{
		streams.forEach(PathAndStream::close);
		if (filters != null)
			for (ItemSetModifier filter : filters)
				filter.loadData(items, itemSet, null, info);
	}
}
