/*
 * A media entry with category and path properties, which ItemSetItemCache matches by category.
 * load runs its commands right after reading the element. The static helpers return a File only
 * when it is readable (otherwise null), and test a GenericFile for non-null.
 */
package belvanix.model;

import belvanix.script.ExpressionObject;

import common.system.GenericFile;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.jdom2.Element;

public class ItemSetMedia extends Commands implements ExpressionObject
{
	public static final String	XTtag			= "media";

	public static final String	XPcategory		= "category";
	public static final String	XPpath			= "path";

	public static final Collection<String> ONAMES = new HashSet<String>();

	static { ONAMES.add(XTtag); }

	@Override
	public boolean load(Element element)
	{
		boolean result = super.load(element);
		// Commands run after the properties are read; their outcome does not affect the returned
		// result.
		run();
		return result;
	}

	public static File	filterReadableMedia(String mediapath)
	{
		File media = new File(mediapath);
	    return (media.canRead() ? media : null);
	}

	public static boolean isValid(GenericFile media) { return (media!=null); }

	@Override public Collection<String> getObjectNames() { return ONAMES; }
}
