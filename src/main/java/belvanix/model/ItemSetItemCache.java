/*
 * Caches, per item, the media file found for each category. A lookup scans the candidate media for
 * a matching category whose path exists, and stores the first hit.
 */
package belvanix.model;

import common.system.GenericFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemSetItemCache
{
	private final Map<String, GenericFile> medias = new HashMap<String, GenericFile>();

	public GenericFile getMedia(String expectedCategory, List<ItemSetMedia> possibleMedias)
	{
		// Only hits are stored, so a category with no existing file is rescanned on every call.
		if (medias.containsKey(expectedCategory)) return (medias.get(expectedCategory));

		for (ItemSetMedia media : possibleMedias)
		{
			String category = media.get(ItemSetMedia.XPcategory);
			if (category.equals(expectedCategory))
			{
				String path = media.get(ItemSetMedia.XPpath);
				GenericFile file = new GenericFile(path);
				// The first existing file in list order wins; entries whose path does not exist
				// are skipped.
				if (file.exists())
				{
					medias.put(expectedCategory, file);
					return file;
				}
			}
		}
		return null;
	}
}
