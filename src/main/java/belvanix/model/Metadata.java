/*
 * Static helpers that classify metadata names against fixed lists, and map names to a CRC16 hash
 * kept in a shared static map.
 */
package belvanix.model;

import belvanix.Main;

import common.utils.Crc16;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Metadata
{
	// Long metadata
	public static boolean isLongText(String name)
	{
		// name must not be null. "hiscoremessage" appears in both this list and the internal list.
		return (name.equals("series") || name.equals("bio") || name.equals("ports") || name.equals("scoring") || name.equals("tipsandtricks") || name.equals("hiscore") || name.equals("hiscorexml") || name.equals("hiscoremessage"));
	}

	// Internal metadatas
	public static boolean isInternal(String name)
	{
		return (name.equals("dir") || name.equals("ext") || name.equals("fullname") || name.equals("path") || name.equals("hiscoremessage"));
	}

	/**
	 * Filled lazily with one entry per distinct name asked for; getHashes hands out the live map.
	 */
	private static final Map<String, Integer> hashes = new HashMap<String, Integer>();

	public static Map<String, Integer> getHashes() {return hashes;}

	public static int getHash(String name)
	{
		Integer hash = hashes.get(name);
		if(hash == null)
		{
			hashes.put(name, metadata2hash(name));
			hash = hashes.get(name);
		}
		return hash;
	}

	private static int metadata2hash(String name)
	{
		// Null, empty and encoding failure all map to 0, so 0 does not identify a single name.
		if(name==null || name.isEmpty()) return 0;
		try
		{
			// The CRC is taken over the UTF-8 bytes, so the hash is independent of the platform's
			// default charset.
			return Crc16.getValue(name.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			Main.logger.error("Metadata:metadata2hash",e);
			return 0;
		}
	}

}
