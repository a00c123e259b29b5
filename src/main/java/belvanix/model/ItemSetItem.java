/*
 * A set of metadata properties usable in script expressions. Setting its path fills in the name,
 * extension, fullname and dir properties when those are empty. It keeps a reference to its item
 * set. getMedia and getContents read that reference: media lookups go through a per-item cache,
 * and contents are listed from the archive at the path, passed through the item set's content
 * filters, and kept after the first computation. save writes one property to the database once a
 * positive database id is set.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.db.Database;
import belvanix.script.ExpressionObject;

import common.system.GenericFile;
import common.utils.Archive;
import common.utils.BooleanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ItemSetItem extends ObjectWithMetadatas implements ExpressionObject
{
	public static final String ONAME = "item";
	public static final String ONAME_SELECTED = "selected"+ONAME;

	public static final Collection<String> ONAMES = new HashSet<String>();

	static { ONAMES.add(ONAME); ONAMES.add(ONAME_SELECTED); }

	public static final String XAname			= "name";
	public static final String XAextension	= "ext";
	public static final String XAfullname		= "fullname";
	public static final String XAdirectories	= "dir";
	public static final String XApath			= "path";
	public static final String XAclone		= "cloneof";
	public static final String XAlabel			= "label";

	// Internal data use during DataBase creation
	public long			databaseId				= 0;

	// Performance data
	protected ItemSetItemCache cache = new ItemSetItemCache();

	// State and temporary cache for performance
	private ItemSet itemsetReference = null;
	public void setItemSet(ItemSet itemSet) { itemsetReference = itemSet; }

	@Override
	public ItemSetItem set(String key, String value)
	{
		super.set(key, value);
		// Derived values are written only if unset, so a later path change keeps the old ones. For
		// example, "/roms/game.zip" gives name "game", ext "zip", fullname "game.zip" and dir
		// "/roms".
		if (key!=null && key.equals(XApath))
		{
			String name = get(XAname);
			if (name == null || name.isEmpty()) set(XAname, FilenameUtils.getBaseName(value));

			String extension = get(XAextension);
			if (extension == null || extension.isEmpty()) set(XAextension, FilenameUtils.getExtension(value));

			String fullname = get(XAfullname);
			if (fullname == null || fullname.isEmpty()) set(XAfullname, FilenameUtils.getName(value));

			String directories = get(XAdirectories);
			if (directories == null || directories.isEmpty()) set(XAdirectories, FilenameUtils.getFullPathNoEndSeparator(value));
		}
		return this;
	}

	// Script context
	public String	media(String type)	{ return getMedia(type); }
	/**
	 * Needs setItemSet called first, since the item set's media list is read. Returns "" when no
	 * existing file matches the category.
	 */
	public String getMedia(String type)
	{
		GenericFile gf = cache.getMedia(type, itemsetReference.medias);
		return gf!=null ? gf.getCanonicalPath() : "";
	}

	// Content
	public boolean mustHaveContent()
	{
		// Without an item set reference no content is ever listed.
		if (itemsetReference != null)
		{

			// Force content if "content-selection" is positionned on Item set.
			boolean contentSelection = BooleanUtils.booleanValue(itemsetReference.get("content-selection"),false);
			// Either the "content-selection" flag or a non-empty list of content filters is enough
			// to force content listing.
			if (contentSelection)
			{
				return true;
			}

			List<ItemSetFilterContent> contentFilters = itemsetReference.itemSetFilterContents;
			if (!contentFilters.isEmpty())
			{
				return true;
			}
		}

		return false;
	}

	private List<ItemSetItemContentItem> contents = null;
	private static final List<ItemSetItemContentItem> emptyContentList = Collections.unmodifiableList(new ArrayList<ItemSetItemContentItem>());

	public List<ItemSetItemContentItem> getContents()
	{
		// The first result, including the empty list, is kept for good, so later changes to the
		// path or the item set are not reflected.
		if (contents != null)
		{
			return contents;
		}

		if (mustHaveContent())
		{
			String path = get(XApath);
			List<ItemSetItemContentItem> entries = new ArrayList<ItemSetItemContentItem>();
			// Each archive entry becomes a content item whose path set also derives its name,
			// extension, fullname and dir.
			for (String entry : Archive.getEntries(path))
			{
				ItemSetItemContentItem contentItem = new ItemSetItemContentItem();
				contentItem.set(XApath, entry);
				entries.add(contentItem);
			}

			if (itemsetReference != null)
			{
				// Filter/ select Content
				for (ItemSetFilterContent filterContent : itemsetReference.itemSetFilterContents)
				{
					// Filters are chained: each one receives the previous filter's output.
					entries = filterContent.loadData(entries);
				}

				contents = entries;
				return contents;
			}
		}

		// Init default (empty) content
		contents = emptyContentList;
		return contents;
	}

	public void setDatabaseId(long id) { databaseId = id; }

	public void save(String key)
	{
		// The default id of 0, or an empty key, skips storing.
		if (databaseId > 0 && !StringUtils.isEmpty(key))
		{
			Database.storeMetadata(databaseId, key, get(key));
		}
	}

	public void dumpAsTxt(String tab, List<ItemSetMedia> medias, Set<String> mediaCategories)
	{
		Main.logger.info(tab+"item: name={}",get(XAname));

		for (String property : getProperties()) Main.logger.info(tab+"  p:{}={}",property, get(property));
	}

	@Override public Collection<String> getObjectNames() { return ONAMES; }
}
