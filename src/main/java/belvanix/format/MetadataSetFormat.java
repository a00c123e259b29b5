/*
 * Finds format definitions through FileSystem, picks one by its id or by matching a file name
 * against its "files" pattern, and builds an INI or XML subclass holding that definition's item,
 * property and skip elements. The public loadItems wraps its arguments in a new
 * MetadataSetFormatContext and passes it to the subclass's loadItems, which reads the metadata
 * set's files. Definitions are read again from disk on every getFromId and getIdFromFile call. The
 * serialized definition doubles as the hash text, and skipFile applies the skips that are not
 * marked "section".
 */
package belvanix.format;

import belvanix.model.FileSystem;
import belvanix.model.ItemSet;
import belvanix.model.ItemSetItem;
import belvanix.model.ItemSetMetadataSet;
import belvanix.model.ItemSetModifier;

import common.utils.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * A format definition, read from frontend/formats/*.xml: {@code <format id type="ini|xml"
 * files="regex">} holding one {@code <item key path/>}, {@code <property key path [transform]/>}
 * and {@code <skip on="file|section" value="regex" [property="regex"]/>}.
 */
public abstract class MetadataSetFormat
{
	public static final String XAid = "id";
	public static final String XAtype = "type";
	public static final String XAfiles = "files";

	/**
	 * Holds only the last item child, because load assigns it once per child. It stays null when
	 * the definition has none.
	 */
	protected MetadataSetFormatElement item = null;
	protected List<MetadataSetFormatElement> properties = new ArrayList<>();
	protected List<MetadataSetFormatElementSkip> skips = new ArrayList<>();

	/**
	 * Empty until load stores the serialized definition element.
	 */
	private String definition = "";

	protected abstract void loadItems(MetadataSetFormatContext context);

	public void loadItems(ItemSetMetadataSet metadataSet, List<ItemSetItem> items, ItemSet itemSet, List<ItemSetModifier> filters, String info)
	{
		loadItems(new MetadataSetFormatContext(metadataSet, items, itemSet, filters, info));
	}

	/**
	 * A path whose document comes back null from XMLUtils is left out rather than stopping the
	 * search.
	 */
	private static List<Element> getDefinitions()
	{
		List<Element> definitions = new ArrayList<>();
		for (String path : FileSystem.get().findAll(FileSystem.PATH_METADATASET_FORMATS))
		{
			Document document = XMLUtils.getDocument(path);
			if (document != null)
				definitions.add(document.getRootElement());
		}
		return definitions;
	}

	/**
	 * The format with that id, or null.
	 */
	public static MetadataSetFormat getFromId(String id)
	{
		for (Element definition : getDefinitions())
		{
			if (id.equals(definition.getAttributeValue(XAid)))
			{
				String type = definition.getAttributeValue(XAtype);
				// Only the first definition with a matching id decides the result. If its type is
				// neither "ini" nor "xml", null is returned without looking at later definitions.
				MetadataSetFormat format = "ini".equals(type) ? new MetadataSetFormatINI()
					: "xml".equals(type) ? new MetadataSetFormatXML() : null;
				if (format != null)
					format.load(definition);
				return format;
			}
		}
		return null;
	}

	/**
	 * The id of the first format whose "files" pattern matches the name of a file that the path
	 * finds, or null.
	 */
	public static String getIdFromFile(String path)
	{
		List<Element> definitions = getDefinitions();
		// Files go in the outer loop, so the first file in findAll order that any definition
		// matches wins. String.matches needs the whole name to match: "games.xml" matches
		// "games\\.xml", but "old-games.xml" does not.
		for (String file : FileSystem.get().findAll(path))
		{
			String name = new File(file).getName();
			for (Element definition : definitions)
			{
				String files = definition.getAttributeValue(XAfiles);
				if (files != null && name.matches(files))
					return definition.getAttributeValue(XAid);
			}
		}
		return null;
	}

	private void load(Element definition)
	{
		// Children are added in document order. Properties and skips accumulate, while each item
		// child replaces the one before it.
		definition.getChildren("item").forEach(child -> item = new MetadataSetFormatElement(child));
		definition.getChildren("property").forEach(child -> properties.add(new MetadataSetFormatElement(child)));
		definition.getChildren("skip").forEach(child -> skips.add(new MetadataSetFormatElementSkip(child)));
		// Serialized after the children are read, so getStringForHash reflects the whole element,
		// attributes included.
		this.definition = new XMLOutputter().outputString(definition);
	}

	/**
	 * The keys that the property definitions name.
	 */
	public Set<String> getKeys()
	{
		// Two properties with the same key give one entry.
		Set<String> keys = new HashSet<>();
		for (MetadataSetFormatElement property : properties)
			keys.add(property.getKey());
		return keys;
	}

	/**
	 * Changes whenever the definition changes.
	 */
	public String getStringForHash()
	{
		return definition;
	}

	protected boolean skipFile(String path)
	{
		// Only the file name is tested, not its folders. For example, "meta/info/galaga.cfg" is
		// tested as "galaga.cfg". Skips with a property pattern never match here, because
		// valueMatches needs that pattern to be empty.
		String name = new File(path).getName();
		for (MetadataSetFormatElementSkip skip : skips)
			if (!skip.onSection() && skip.valueMatches(name))
				return true;
		return false;
	}
}
