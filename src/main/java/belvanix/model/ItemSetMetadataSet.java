/*
 * A modifier that loads item metadata from files through a MetadataSetFormat. The format comes
 * from the "format" attribute, or is detected from the path, and is kept in formatReference once
 * found. load fails when no format resolves, and loadData delegates item loading to the format.
 * The hash string combines each matched file's name, modification time and size with the format's
 * own hash.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.format.MetadataSetFormat;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class ItemSetMetadataSet extends ItemSetModifier
{
	public static final String	XTtag		= "properties";
	public static final String	XAformat	= "format";
	public static final String	XApath		= "path";

	public MetadataSetFormat formatReference = null;

	public static final Collection<String> ONAMES = new HashSet<String>();

	static { ONAMES.add(XTtag); }

	@Override public Collection<String> getObjectNames() { return ONAMES; }
	@Override public String getTagName() { return XTtag; }
	@Override
	public boolean load(Element element)
	{
		boolean result = super.load(element);
		result &= isFormatValid();
		return result;
	}

	public boolean isFormatValid()
	{
		boolean result = true;

		MetadataSetFormat format = getFormat();
		if (format==null)
		{
			Main.logger.error("Unable to load "+XTtag+" "+getBestId()+": "+XAformat+" is unknown and not detected automatically => add '"+XAformat+"' attribute to identify it.");
			// load then returns false, though the object is still built.
			result &= false;
		}

		return result;
	}

	@Override
	public void loadData(List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> itemSetFilters, String itemsetLogMessage)
	{
		MetadataSetFormat metadataSetFormat = getFormat();
		// With no format nothing is loaded, but the modifier is still marked as loaded.
		if (metadataSetFormat!=null)
		{
			metadataSetFormat.loadItems(this, items, itemSet, itemSetFilters, itemsetLogMessage);
		}
		dataLoaded = true;
	}

	@Override public Set<String> getKeys() { return getFormatKeys(); }

	public Set<String> getFormatKeys()
	{
		Set<String> keys = null;
		MetadataSetFormat metadataSetFormat = getFormat();
		if (metadataSetFormat!=null)
		{
			keys = metadataSetFormat.getKeys();
		}

		// Never returns null; a missing format or missing keys give an empty set.
		return keys!=null ? keys : (new HashSet<String>());
	}

	/**
	 * Returns null rather than an empty set, unlike getKeys.
	 */
	@Override public Set<String> getObjectIds() { return null; }

	private MetadataSetFormat getFormat()
	{
		// Only a found format is kept; a failed detection leaves formatReference null and is
		// retried on every call.
		if (formatReference!=null) return formatReference;

		MetadataSetFormat metadataSetFormat = null;
		String metadataSetFormatId = get(XAformat);
		if (metadataSetFormatId==null || metadataSetFormatId.isEmpty())
		{
			// An explicit "format" attribute takes precedence over detection from the file.
			metadataSetFormatId = MetadataSetFormat.getIdFromFile(get(XApath));
		}
		if (metadataSetFormatId != null && !metadataSetFormatId.isEmpty()) metadataSetFormat = MetadataSetFormat.getFromId(metadataSetFormatId);

		formatReference = metadataSetFormat;

		return metadataSetFormat;
	}

	@Override public boolean isAFilter() { return false; }

	@Override public String getStringForHash()
	{
		String str = "";
		Set<String> paths = getPaths();
		for (String path : paths)
		{
			File file = new File(path);
			// A file "a.xml" with lastModified 5 and length 20 contributes "a.xml520"; a missing
			// file contributes its name followed by 00.
			str += file.getName() + file.lastModified() + file.length();
		}
		str += getFormat() != null ? getFormat().getStringForHash() : "";
		return str;
	}

}
