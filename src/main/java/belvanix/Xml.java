/*
 * Builds metadata objects from JDOM elements. Each attribute value is passed through
 * Script.resolve with the target object as context before it is stored, and child "variable"
 * elements can then override those attributes. A shared static counter supplies ids for objects
 * that have neither an id nor a ref, and a filter returns the children whose element name is in a
 * given set.
 */
package belvanix;

import belvanix.model.ObjectWithMetadatas;
import belvanix.script.Script;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class Xml {

	private static int autoId = 0;
	
	/**
	 * Attributes are copied first, then each variable's value overwrites the key named by its id.
	 * A variable with an empty or missing id or value is skipped, so it cannot clear an attribute.
	 */
	static public void loadAttributes(Element element, ObjectWithMetadatas obj) {
		 for (Attribute attribute : element.getAttributes()) {
			 obj.set(attribute.getName(), normalizeAttribute(attribute.getValue(), obj));
		 }
		 // variable override attributes
		 List<Element> variables = element.getChildren("variable");
		 for(Element variable : variables) {
			 String id = variable.getAttributeValue("id");
			 if(id!=null && id.length()>0) {
				 String value = variable.getAttributeValue("value");
				 if(value!=null && value.length()>0) {
					 obj.set(id, normalizeAttribute(value, obj));
				 }
			 }
		 }
	}

	private static String normalizeAttribute(String value, ObjectWithMetadatas obj) {
		return Script.resolve(value, obj, null);
	}
	/**
	 * Returns "" when the object has a non-empty ref. Otherwise it keeps an existing id or assigns
	 * the next counter value ("0", "1", ...) and stores it on the object.
	 */
	private static String normalizeId(ObjectWithMetadatas obj) {
		String ref = obj.get("ref");
		if(ref!=null && ref.length()>0) {
			return "";
		}
		String id = obj.get("id");
		if(id==null || id.length()<=0) {
			id = "" + autoId++;
			obj.set("id", id);
		}
		return id;
	}

	/**
	 * Keeps document order and returns a new list. For names ("a","b") and children a, c, b the
	 * result is [a, b]; calling it with no names gives an empty list.
	 */
	static public List<Element> getChildren(Element element, String ... cnames) {
		List<Element> children = element.getChildren();
		List<Element> filteredChildren = new ArrayList<>();
		for (Element child : children) {
			boolean found = false;
			for(String cname : cnames) {
				if (child.getName().equals(cname)) {
					found = true;
					break;
				}
			}
			if(found) {
				filteredChildren.add(child);	
			}
		}
		return filteredChildren;
	}
}
