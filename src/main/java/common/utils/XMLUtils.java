package common.utils;

import belvanix.Main;

import common.system.GenericFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Manipulation of XML file(s) and to ease the access to some actions.
 * 
 */
public class XMLUtils {

	/**
	 * Parse the file referenced by the given path into a Document object, if it is an XML file.
	 * 
	 * @return an XML file scraped as a Document object
	 */
	public static Document getDocument(String path) {
		Document document = null;
		try {
			SAXBuilder documentBuilder = new SAXBuilder();
			// Do not resolve external entities
			documentBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File file = new File(path);
			if (file.exists()) {
				document = documentBuilder.build(file);
			} else {
				// The GenericFile is only the receiver for getAsURL(path), which reads the given
				// path, so archive entries resolve as classpath resources.
				document = documentBuilder.build((new GenericFile("")).getAsURL(path));
			}
		} catch (JDOMException | IOException ex) {
			// Any read or parse failure is logged and null is returned.
			Main.logger.error("XMLUtils:getDocument", ex);
		}

		return document;
	}

	/**
	 * Parse a string of characters as an XML element
	 * 
	 * @param content
	 *            containing XML content
	 * @return an XML file scraped as a Document object
	 */
	public static Document getDocumentFromString(String content) {
		Document document = null;
		try {
			SAXBuilder documentBuilder = new SAXBuilder();
			// Do not resolve external entities
			documentBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A null content throws NullPointerException, which is not caught here.
			document = documentBuilder.build(new StringReader(content));
		} catch (JDOMException | IOException ex) {
			Main.logger.error("XMLUtils:getDocumentFromString", ex);
		}

		return document;
	}

	/**
	 * Add content to the element given as argument.
	 * 
	 * @param element
	 * @param children
	 * @return the element given as argument
	 */
	public static Element addContent(Element element, List<Element> children) {
		if (element != null && children != null && children.size() > 0) {
			// Iterating over a copy stays correct when children is the live child list of the
			// parent that detach() removes them from. [a, b, c] is appended as a, b, c.
			for (Element child : new ArrayList<>(children)) {
				element.addContent(child.detach());
			}
		}
		return element;
	}

}
