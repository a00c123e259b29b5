/*
 * Loads a command list from a player element and adds the first hiscore child, if there is one, as
 * one more command. The object is exposed to expressions as "player" and "selectedplayer". load
 * reports true no matter what the base class load returned.
 */
package belvanix.model;

import belvanix.Xml;
import belvanix.model.hiscore.Hiscore;
import belvanix.script.ExpressionObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jdom2.Element;

public class Player extends Commands implements ExpressionObject
{
	public static final String XTtag = "player";
	public static final String XTtag_selected = "selectedplayer";
	public static final Collection<String> ONAMES;
	static
	{
		ONAMES = new HashSet<>();
		ONAMES.add(XTtag);
		ONAMES.add(XTtag_selected);
	}
	Hiscore hiscore = null;
	
	public Player()
	{
		super();
	}
	
	@Override
	public boolean load(Element element)
	{
		super.load(element);
		
		List<Element> hiscoreElements = Xml.getChildren(element, "hiscore");
		if (hiscoreElements != null && hiscoreElements.size() > 0)
		{
			// Only the first hiscore element is used; any further ones are ignored.
			Element hiscoreElement = hiscoreElements.get(0);
			Hiscore hiscore = new Hiscore();
			hiscore.load(hiscoreElement);
			this.hiscore = hiscore;
			super.addCommand(this.hiscore);
		}
		
		return true;
	}
	
	/**
	 * An id counts only when it is non-null and non-empty; Model drops players that fail this
	 * test.
	 */
	public boolean hasId()
	{
		String id = get("id");
		return id!= null && !id.isEmpty();
	}

	@Override
	public void run(Runnable callback, Runnable callbackInCaseOfSuccess)
	{
		super.run(callback, callbackInCaseOfSuccess);
	}
	
	public Hiscore getHiscore()
	{
		return this.hiscore;
	}

	@Override
	public Collection<String> getObjectNames()
	{
		return ONAMES;
	}
}
