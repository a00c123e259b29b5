/*
 * Copies each attribute of a definition element into its metadata under the attribute's own name,
 * so key, path, transform and any skip attributes read back unchanged through get.
 */
package belvanix.format;

import belvanix.model.ObjectWithMetadatas;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * One definition of a format (item, property or skip) holding its attributes as written.
 */
public class MetadataSetFormatElement extends ObjectWithMetadatas
{
	public static final String XAkey = "key";
	public static final String XApath = "path";
	public static final String XAtransform = "transform";

	public MetadataSetFormatElement(Element element)
	{
		for (Attribute attribute : element.getAttributes())
			set(attribute.getName(), attribute.getValue());
	}

	public String getKey()
	{
		return get(XAkey);
	}

	public String getPath()
	{
		return get(XApath);
	}

	public boolean hasTransform()
	{
		return !get(XAtransform).isEmpty();
	}
}
