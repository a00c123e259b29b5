/*
 * Holds a name and a list of nicknames, with a load method that takes an XML element.
 */
package belvanix.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class Person
{
	String name = null;
	List<String> nicknames = new ArrayList<String>();
	
	public void load(Element element)
	{
	}
}
