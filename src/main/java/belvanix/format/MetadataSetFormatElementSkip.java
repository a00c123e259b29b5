package belvanix.format;

import javafx.util.Pair;

import org.jdom2.Element;

/**
 * {@code <skip on="file|section" value="regex" [property="regex"]/>}: skips the files or the
 * sections whose name matches "value", or only the lines of those sections whose property name
 * matches "property".
 */
public class MetadataSetFormatElementSkip extends MetadataSetFormatElement
{
	public static final String XAon = "on";
	public static final String XAvalue = "value";
	public static final String XAproperty = "property";

	public MetadataSetFormatElementSkip(Element element)
	{
		super(element);
	}

	public boolean onSection()
	{
		return get(XAon).equals("section");
	}

	/**
	 * True when there is no property pattern and the value matches the name.
	 */
	public boolean valueMatches(String name)
	{
		return get(XAproperty).isEmpty() && name.matches(get(XAvalue));
	}

	/**
	 * True when there is a property pattern that matches the property's name, and the value
	 * matches the section.
	 */
	public boolean valueMatches(String section, Pair<String, String> property)
	{
		return !get(XAproperty).isEmpty() && section.matches(get(XAvalue)) && property.getKey().matches(get(XAproperty));
	}
}
