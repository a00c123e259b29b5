/*
 * Reads XML streams with SAX and records item and metadata values whose definition path equals the
 * slash path of an element or attribute. The handler builds paths such as "/root/item" for text
 * and "/root/item@id" for attributes as elements open and close. Each rule is checked against the
 * item definition first, then against every property definition. A single parser and handler serve
 * all streams in turn, and the context is closed afterwards.
 */
package belvanix.format;

import belvanix.Main;
import belvanix.model.ObjectWithMetadatas;

import com.google.common.collect.ArrayListMultimap;

import common.utils.PathAndStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataSetFormatXML extends MetadataSetFormat 
{
	public static final String Xseparator = "@";

	@Override
	protected void loadItems(MetadataSetFormatContext context)
	{
		ArrayListMultimap<String, MetadataSetFormatElement> attributeElements = ArrayListMultimap.create();
		ArrayListMultimap<String, MetadataSetFormatElement> characterElements = ArrayListMultimap.create();
		
		dispatchAsXMLCharactersOrAttributes(item, attributeElements, characterElements);
		for (MetadataSetFormatElement property : properties)
			dispatchAsXMLCharactersOrAttributes(property, attributeElements, characterElements);
		
		XMLSAXHandler handler = new XMLSAXHandler(context); 
		// This must happen before parsing. Without it the handler has no item and an empty list,
		// so nothing is recorded.
		handler.setElements(properties, item);
		
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature is specific to Apache-based parsers. setFeature throws a SAXException
			// subclass when the parser does not recognise it, which ends in the catch below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			for (PathAndStream modifier : context.getModifierAsStreams())
			{
				if (skipFile(modifier.getPath()))
					continue;
				// The catch sits outside the loop, so a parse error in one stream stops all
				// streams after it.
				parser.parse(modifier.getStream(), handler);
			}
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			// Only the message is logged, and the context is still closed.
			Main.logger.error(e.getMessage());
		}
		context.close();
	}
	
	/**
	 * For example, "/a/b@id" is filed under its tag "/a/b" in attributes, while "/a/b" is filed
	 * under itself in characters.
	 */
	private void dispatchAsXMLCharactersOrAttributes(MetadataSetFormatElement element, final ArrayListMultimap<String, MetadataSetFormatElement> attributes, final ArrayListMultimap<String, MetadataSetFormatElement> characters)
	{
		if (element == null)
			return;
		String path = element.get("path");
		if (path.isEmpty()) 
			return;
		if (isPathAnAttribute(path))
			attributes.put(getPathTag(path), element);
		else if (isPathATag(path))
			characters.put(path, element);
	}
	
	private boolean isPathAnAttribute(String path)
	{
		return ((path != null) && path.contains(Xseparator));
	}
	
	private boolean isPathATag(String path)
	{
		return !isPathAnAttribute(path);
	}
	
	private String getPathTag(String path)
	{
		// lastIndexOf keeps everything before the final '@' as the tag part.
		return path.substring(0, path.lastIndexOf(Xseparator));
	}
		        
	protected class XMLSAXHandler extends DefaultHandler
	{
		private MetadataSetFormatContext context = null;
		/**
		 * Holds the qualified names of the open elements. fullpath is rebuilt from it on every
		 * push and pop.
		 */
		private final Stack<String> path = new Stack<>();
		private String fullpath = "";
		private List<MetadataSetFormatElement> elements = new ArrayList<>();
		private MetadataSetFormatElement itemElement = null;
		
		public XMLSAXHandler(MetadataSetFormatContext context)
		{
			this.context = context;
		} 

		private final StringBuilder fullCharacters = new StringBuilder(200); 
		
		@Override
        public void startElement(String namespaceURI, String lname, String qname, Attributes attrs) throws SAXException
        {
        	// For <root><item id="7">, fullpath becomes "/root/item" and the attribute rule
        	// "/root/item@id" gets the value "7".
        	this.path.push(qname);
        	this.fullpath = "/" + String.join("/", this.path);
        	for (int i = 0; i < attrs.getLength(); i++)
        	{
        		handleRule(fullpath + Xseparator + attrs.getQName(i), attrs.getValue(i), null);
        	}
        	// A null value means only definitions with a transform on this element react, and they
        	// receive the whole attribute set.
        	handleRule(fullpath, null, attrs);
        	// Clearing here drops parent text seen before this child, so a parent only keeps text
        	// that comes after its last child.
        	fullCharacters.setLength(0);
        }

        @Override
        public void endElement(String namespaceURI, String lname, String qname) throws SAXException
        {
        	// fullpath is still this element's own path here because the pop comes later. The text
        	// is not trimmed, so text made only of whitespace is passed on too.
        	final String chars = fullCharacters.toString();
        	if ((chars != null) && !chars.isEmpty())
        	{
        		handleRule(fullpath, chars, null);
        		fullCharacters.setLength(0);
        	}
        	this.path.pop();
        	this.fullpath = "/" + String.join("/", this.path);
        }

        @Override
        public void characters(char[] data, int start, int length)
        {
        	// One text node can arrive over several calls, hence the buffer.
        	final String value = new String(data, start, length);
        	if (!value.isEmpty())
        		fullCharacters.append(value);
        }
        
        private void handleRule(final String rule, final String value, final Attributes values)
        {
        	// A match on the item takes priority and returns, so a property with the same path
        	// gets nothing for that rule.
        	if ((itemElement != null) && itemElement.getPath().equals(rule))
        	{
        		if (value != null)
           			context.setApplicableItems(itemElement, value);
        		return;
        	}
        	
        	// Every property definition with an equal path receives the value, not just the first
        	// one.
        	for (MetadataSetFormatElement element : elements)
        	{
        		if (element.get("path").equals(rule))
        		{
        			if (value != null)
        			{
        				context.putMetadata(element, value);
        			}
        			else 
        			{
        				if ((values != null) && element.hasTransform())
	        			{
	        				final ObjectWithMetadatas attributes = new ObjectWithMetadatas();
	        				for (int i = 0; i < values.getLength(); i++)
	        					attributes.add(values.getQName(i), values.getValue(i));
	        				context.putMetadata(element, attributes);
	        			}
        			}
        		}
        	}
        }
        
        public void setElements(List<MetadataSetFormatElement> elements, MetadataSetFormatElement item)
        {
        	this.elements = elements;
        	this.itemElement = item;
        }
	}
}
