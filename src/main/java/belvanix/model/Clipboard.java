/*
 * A key/value store exposed to scripts as "clipboard", as a single instance created on first get.
 * setContent writes pairs and toggles an integer property so that JavaFX listeners learn of the
 * change. getFilters, getFilterValue and clearOnRegex read or drop entries by key.
 */
package belvanix.model;

import belvanix.script.ExpressionObject;
import belvanix.script.Script;

import common.utils.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;

public class Clipboard extends ObjectWithMetadatas implements ExpressionObject
{

    public static final String ONAME = "clipboard";
    public static final Collection<String> ONAMES = new HashSet<>();

    private static Clipboard clipboard = null;

    private Clipboard()
    {
	super();
    }

    public static Clipboard get()
    {
	if (clipboard == null)
	{
	    clipboard = new Clipboard();
	    Script.get().add(clipboard);
	}
	return clipboard;
    }

    @Override
    public Collection<String> getObjectNames()
    {
	return ONAMES;
    }

    /**
     * Arguments alternate key, value, key, value. A trailing key without a value is ignored, and a
     * null key skips its pair, so ("a","1","b") sets only a=1. Listeners are notified once, and
     * only if at least one pair was written.
     */
    public void setContent(final String... args)
    {
	String key = null;
	boolean changed = false;
	boolean isKey = true;
	for (final String arg : args)
	{
	    if (isKey)
	    {
		key = arg;
		isKey = false;
	    }
	    else
	    {
		isKey = true;
		if (key != null)
		{
		    this.set(key, arg);
		    changed = true;
		}
	    }
	}
	if (changed)
	{
	    clipboardChange();
	}
    }

    static
    {
	ONAMES.add(ONAME);
    }

    //property
    //--------------------------------------------------------------------------
    IntegerProperty clipboardChanged = new SimpleIntegerProperty(this, "CLIPBOARD_CHANGED", -1);

    public Property clipboardChangedProperty()
    {
	return this.clipboardChanged;
    }

    public void clipboardChange()
    {
	// Multiplying by -1 toggles the value between -1 and 1, so each call changes it and fires the
	// change listeners.
	this.clipboardChanged.set(this.clipboardChanged.get() * -1);
    }

    /**
     * Keys come back with their "vmfilters_filter_key_" prefix intact, and entries with empty
     * values are left out.
     */
    public Map<String, String> getFilters()
    {
	final Map<String, String> filters = new HashMap<>();
	for (final Map.Entry<String, String> entry : this.entrySet())
	{
	    final String key = entry.getKey();
	    if (!StringUtils.isEmpty(key))
	    {
		if (key.startsWith("vmfilters_filter_key_"))
		{
		    final String value = entry.getValue();
		    if (!StringUtils.isEmpty(value))
		    {
			filters.put(key, value);
		    }
		}
	    }
	}
	return filters;
    }

    /**
     * Takes the key without the prefix, unlike the keys that getFilters returns.
     */
    public String getFilterValue(final String key)
    {
	return this.get("vmfilters_filter_key_" + key);
    }

    /**
     * String.matches must match the whole key. No change notification is fired.
     */
    public void clearOnRegex(final String regex)
    {
	for (final Iterator<String> it = this.keySet().iterator(); it.hasNext();)
	{
	    final String key = it.next();
	    if (!StringUtils.isEmpty(key))
	    {
		if (key.matches(regex))
		{
		    it.remove();
		}
	    }
	}
    }

}
