/*
 * Stores string metadata in a multimap where one property can hold several distinct values, and
 * every read resolves the stored text through Script. The same store is exposed through
 * java.util.Map: put adds a value instead of replacing it, and get returns the first resolved
 * value. Each method checks the redirection first, so a chain of redirections ends at the object
 * that actually holds the data.
 */
package belvanix.model;

import belvanix.script.Script;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;

import common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Map for metadatas.
 * 
 * Any "String" could be evaluate by the "Script".
 * For exemples, if a String contains "...${variable}..." then "Script" try to replace "${variable}" by corresponding values.
 * 
 * When a redirection is set, every call is forwarded to the redirection object.
 * 
 */
public class ObjectWithMetadatas implements Map
{
	private ObjectWithMetadatas redirection = null;
	
	/**
	 * The values of one property are held in a hash set, so adding an existing value again has no
	 * effect and the index used by get follows hash order, not insertion order.
	 */
	protected HashMultimap<String, String> metadatas = HashMultimap.create();
	
	public ObjectWithMetadatas setRedirection(ObjectWithMetadatas redirection)
	{
		this.redirection = redirection;
		return this;
	}

	/**
	 * Replaces every value of the property with this one. A null property or value is ignored and
	 * the old values stay in place.
	 */
	public ObjectWithMetadatas set(String property, String value) 
	{
		if (redirection != null)
		{
			redirection.set(property, value);
		}
		else if (property != null && value != null)
		{
			metadatas.removeAll(property);
			add(property, value);
		}
		
		return this;
	}
	/** Add a new value to the property.
	 */
	public void add(String property, String value)
	{
		if (redirection != null)
		{
			redirection.add(property, value);
		}
		else if (property != null && value != null)
		{
			metadatas.put(property, value);
		}
	}
	
	public boolean has(String property)
    {
		if (redirection != null) return redirection.has(property);
		return metadatas.containsKey(property);
    }
	
	public void remove(String property)
    {
		if (redirection != null)
		{
			redirection.remove(property);
		}
		else
		{
			metadatas.removeAll(property);
		}
    }
	
	public Collection<String> getValues(String property)
	{
		if (redirection != null) return redirection.getValues(property);
		return metadatas.get(property);
	}
	
	public Set<String> getProperties()
	{
		if (redirection != null) return redirection.getProperties();
		return metadatas.keySet();
	}
	
	public String get(String property)
	{
		if (redirection != null) return redirection.get(property);
		// Resolves the first value with no scriptable objects; a missing property is resolved from
		// the empty string.
		return get(property, null, 0);
	}
	
	public String get(String property, int index)
	{
		if (redirection != null) return redirection.get(property, index);
		return get(property, null, index);
	}
	
	public String get(String property, Map<String,Object> scriptableObjects)
	{
		if (redirection != null) return redirection.get(property, scriptableObjects);
		// Iterables.get falls back to "" when the property has no value at that position, so a
		// missing value never throws.
		String complexValue = Iterables.get(metadatas.get(property), 0, "");
		return Script.resolve(complexValue, this, scriptableObjects);
	}
	
	/**
	 * Resolves every value of the property, in the set's iteration order, into a new list.
	 */
	public Collection<String> getAll(String property, Map<String,Object> scriptableObjects)
	{
		if (redirection != null) return redirection.getAll(property, scriptableObjects);
		Collection<String> complexValues = getValues(property);
		Collection<String> newValues = new ArrayList<String>();
		for (String complexValue : complexValues)
		{
			newValues.add(Script.resolve(complexValue, this, scriptableObjects));
		}
		
		return newValues;
	}
	
	public String get(String property, Map<String,Object> scriptableObjects, int index)
	{
		if (redirection != null) return redirection.get(property, scriptableObjects, index);
		
		String complexValue = Iterables.get(metadatas.get(property), index, "");
		return Script.resolve(complexValue, this, scriptableObjects);
	}
	
	public double get(String property, double defaultValue)
	{
		// Passes the resolved first value and defaultValue to StringUtils.asDouble.
		return StringUtils.asDouble(get(property), defaultValue);
	}
	
	/**
	 * True only when both objects have the same properties and each property holds the same set of
	 * raw, unresolved values. Example: {a: [1, 2]} against {a: [1]} is false because 2 is missing
	 * on the other side. Because owm's getters forward through its own redirection, the object it
	 * redirects to is what gets compared.
	 */
	public boolean sameThan(ObjectWithMetadatas owm)
	{
		if (redirection != null) return redirection.sameThan(owm);
		
		for (String property : owm.getProperties())
		{
			if (!has(property)) return false;
			
			Collection<String> values = owm.getValues(property);
			Collection<String> srcValues = getValues(property);
			
			for (String value : values)
			{
				if (!srcValues.contains(value)) return false;
			}
			
			for (String srcValue : srcValues)
			{
				if (!values.contains(srcValue)) return false;
			}
		}
		
		for (String srcProperty : getProperties())
		{
			if (!owm.has(srcProperty)) return false;
			
			Collection<String> srcValues = getValues(srcProperty);
			Collection<String> values = owm.getValues(srcProperty);

			for (String srcValue : srcValues)
			{
				if (!values.contains(srcValue)) return false;
			}
			
			for (String value: values)
			{
				if (!srcValues.contains(value)) return false;
			}
		}
		
		return true;
	}

	
	// Map interface, forwarded to the redirection when one is set
	@Override
	public int size() 
	{
		// Counts property-value pairs, not properties: {a: [1, 2], b: [3]} has size 3, while
		// keySet has 2 entries.
		if (redirection != null) return redirection.size();
		return metadatas.size();
	}

	@Override
	public boolean isEmpty()
	{
		if (redirection != null) return redirection.isEmpty();
		return metadatas.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		if (redirection != null) return redirection.containsKey(key);
		return metadatas.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		if (redirection != null) return redirection.containsValue(value);
		return metadatas.containsValue(value);
	}

	@Override
	public Object get(Object key)
	{
		if (redirection != null) return redirection.get(key);
		// Non-String keys give null; String keys return the first resolved value.
		return key instanceof String ? get((String) key) : null;
	}

	@Override
	public Object put(Object key, Object value)
	{
		if (redirection != null) return redirection.put(key, value);
		// Adds the value next to existing ones instead of replacing them, ignores non-String keys
		// or values, and always returns null instead of a previous value.
		if (key instanceof String && value instanceof String)
		{
			add((String) key, (String) value);
		}
		return null;
	}

	@Override
	public Object remove(Object key)
	{
		if (redirection != null) return redirection.remove(key);
		// Returns the removed values as a collection. A call whose argument is typed String binds
		// to the void remove(String) overload at compile time, so only Object-typed keys reach
		// this one.
		return metadatas.removeAll(key);
	}

	@Override
	public void putAll(Map m)
	{
		if (redirection != null)
		{
			redirection.putAll(m);
		}
		else
		{
			// Goes through put, so each entry adds to the values already stored.
			Set<Entry<Object, Object>> entries = m.entrySet();
			for (Entry<Object, Object> entry : entries)
			{
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void clear()
	{
		if (redirection != null) redirection.clear();
		else metadatas.clear();
	}

	@Override
	public Set<String> keySet()
	{
		if (redirection != null) return redirection.keySet();
		return metadatas.keySet();
	}

	@Override
	public Collection<String> values()
	{
		if (redirection != null) return redirection.values();
		return metadatas.values();
	}

	@Override
	public Set<Entry<String, String>> entrySet()
	{
		if (redirection != null) return redirection.entrySet();
		// Holds one entry per property-value pair, so a property appears once for each of its
		// values.
		return metadatas.entries();
	}
}
