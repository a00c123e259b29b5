/*
 * Turns INI-style text streams into items and metadata by matching each definition's path template
 * against the file name, the section headers and the key=value lines. Each stream whose path is
 * not filtered by skipFile is read as UTF-8 line by line, and the current section name is carried
 * from its header to the properties below it. The item definition and every property definition
 * are checked for each relevant line, and matches go to the context through setApplicableItems and
 * putMetadata. The context is closed once, after all streams are done.
 */
package belvanix.format;

import belvanix.Main;

import common.utils.MyFileUtils;
import common.utils.PathAndStream;
import common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.regex.Pattern;

import javafx.util.Pair;

public class MetadataSetFormatINI extends MetadataSetFormat 
{
	@Override
	protected void loadItems(MetadataSetFormatContext context)
	{
		// Each stream is handled on its own, and the section state starts as null again for every
		// stream because it is declared inside this loop.
		for	(PathAndStream modifier : context.getModifierAsStreams())
		{
			if (skipFile(modifier.getPath()))
				continue;
			// item and properties are inherited fields. The same definitions are reused for every
			// stream and every line.
			MetadataSetFormatElement itemDefinition = this.item;
			String itemDefinitionKey = itemDefinition.getKey();
			String itemDefinitionPath = itemDefinition.getPath();
			String itemValue = null;
			
			// File-level templates resolve before any line is read. For example, path "file_name"
			// on "/data/a.ini" gives "a.ini".
			if (itemDefinitionPath.equals("file_basename"))
				itemValue = MyFileUtils.getBasename(modifier.getPath());
			else if (itemDefinitionPath.equals("file_name"))
				itemValue = new File(modifier.getPath()).getName();
			if (itemValue != null)
				context.setApplicableItems(itemDefinition, itemValue);
			
			for (MetadataSetFormatElement propertyDefinition : properties)
			{
				String propertyKey = propertyDefinition.getKey();
				String propertyDefinitionPath = propertyDefinition.getPath();
				String propertyValue = null;
				if (propertyDefinitionPath.equals("file_basename"))
					propertyValue = MyFileUtils.getBasename(modifier.getPath());
				else if (propertyDefinitionPath.equals("file_name"))
					propertyValue = new File(modifier.getPath()).getName();
				// At file level the key is the definition key exactly as written. Placeholder keys
				// such as "section" are only substituted later, in the per-line loop.
				if ((propertyKey != null) && (propertyValue != null))
					context.putMetadata(propertyDefinition, propertyKey, propertyValue);
			}
			
			BufferedReader br = null;
			try
			{
				// UTF-8 is a charset every Java platform must support, so the encoding exception
				// below is not expected in practice.
				br = new BufferedReader(new InputStreamReader(modifier.getStream(), "UTF-8"));
				String line;
				Iterator<String> it = br.lines().iterator();
				String section = null;
				while (it.hasNext())
				{
					// Trimming first lets indented headers and comments be recognised, so "
					// [Main]" still counts as a section line.
					line = it.next().trim();

					if (isEmptyLine(line))
					{
						continue;
					}
					else if (this.isCommentLine(line))
					{
						continue;
					}
					else if (this.isSectionLine(line))
					{
						String currentSection = this.getSectionLine(line);
						if (skipSection(currentSection))
						{
							// Setting section to null makes the property branch ignore every line
							// until the next header that is not skipped.
							section = null;
							continue;
						}
						section = currentSection;
						
						String itemKey = null;
						if (itemDefinitionKey.equals("section"))
							itemKey = section;
						else 
							itemKey = itemDefinitionKey;
						
						itemValue = null;
						// "section" matches every header, while a path such as "[Main]" matches
						// only that one section.
						if (itemDefinitionPath.equals("section"))
							itemValue = section;
						else if (itemDefinitionPath.equals("[" + section + "]"))
							itemValue = section;
						if ((itemKey != null) && (itemValue != null))
							context.setApplicableItems(itemDefinition, itemKey, itemValue);
					}
					else
					{
						// Lines before the first header, or under a skipped section, are ignored.
						if (section == null)
							continue;
						
						// A line such as "a = b=c" gives ("a", "b=c"). A line without '=' gives a
						// null value, so templates that pick the value produce nothing for it.
						Pair<String, String> property = this.getPropertyLine(line);
						if (skipProperty(section, property))
							continue;
						
						String itemKey = null;
						if (itemDefinitionKey.equals("property_name"))
							itemKey = property.getKey();
						else if (itemDefinitionKey.equals("property_value"))
							itemKey = property.getValue();
						else 
							itemKey = itemDefinitionKey;
						itemValue = null;
						// The first matching template wins. For example, in section "Main" the
						// line "ver=2" with path "[Main]ver=property_value" gives "2".
						if (itemDefinitionPath.equals("property_name"))
							itemValue = property.getKey();
						else if (itemDefinitionPath.equals("[" + section + "]property_name"))
							itemValue = property.getKey();
						else if (itemDefinitionPath.equals("property_value"))
							itemValue = property.getValue();
						else if (itemDefinitionPath.equals("[" + section + "]property_value"))
							itemValue = property.getValue();
						else if (itemDefinitionPath.equals("[" + section + "]" + property.getKey() + "=property_value"))
							itemValue = property.getValue();
						if ((itemKey != null) && (itemValue != null))
							context.setApplicableItems(itemDefinition, itemKey, itemValue);
						
						// Every property definition is tested against every line, so one line can
						// feed several definitions.
						for (MetadataSetFormatElement propertyDefinition : properties)
						{
							String propertyDefinitionKey = propertyDefinition.getKey();
							String propertyKey = null;
							if (propertyDefinitionKey.equals("section"))
								propertyKey = section;
							else if (propertyDefinitionKey.equals("property_name"))
								propertyKey = property.getKey();
							else if (propertyDefinitionKey.equals("property_value"))
								propertyKey = property.getValue();
							else 
								propertyKey = propertyDefinitionKey;
							
							String propertyDefinitionPath = propertyDefinition.getPath();
							String propertyValue = null;
							// Order matters here. Path "[Main]property_name=2" matches only lines
							// whose value is "2" and yields the key, so "ver=2" gives "ver". Path
							// "[Main]ver" yields "2".
							if (propertyDefinitionPath.equals("section"))
								propertyValue = section;
							else if (propertyDefinitionPath.equals("property_name"))
								propertyValue = property.getKey();
							else if (propertyDefinitionPath.equals("property_value"))
								propertyValue = property.getValue();
							else if (propertyDefinitionPath.equals("[" +  section + "]property_name"))
								propertyValue = property.getKey();
							else if (propertyDefinitionPath.equals("[" +  section + "]property_value"))
								propertyValue = property.getValue();
							else if (propertyDefinitionPath.equals("[" +  section + "]property_name=" + property.getValue()))
								propertyValue = property.getKey();
							else if (propertyDefinitionPath.equals("[" +  section + "]" + property.getKey() + "=property_value"))
								propertyValue = property.getValue(); // Specific case, second kvp value 
							else if (propertyDefinitionPath.equals("[" +  section + "]" + property.getKey()))
								propertyValue = property.getValue();
							// The key can only be null when a placeholder is replaced by a missing
							// property value.
							if ((propertyKey != null) && (propertyValue != null))
								context.putMetadata(propertyDefinition, propertyKey, propertyValue);
						}
					}
				}
			}
			catch (UnsupportedEncodingException ex)
			{
				// The failure is logged and the next stream is still processed.
				Main.logger.warn("MetadatasetFormatIni:loadItems", ex);
			}
			finally
			{
				// Closing here releases the stream even when reading stops early.
				try 
				{
					if (br != null)
						br.close();
				}
				catch (IOException ex)
				{
					Main.logger.warn("MetadatasetFormatIni:loadItems", ex);
				}
			}
		}
		context.close();
	}
	
	private boolean skipSection(String section)
	{
		// Any skip flagged for sections whose value matches the name drops the whole section.
		for (MetadataSetFormatElementSkip skip : skips)
			if (skip.onSection() && skip.valueMatches(section))
				return true;
		return false;
	}
	
	private boolean skipProperty(String section, Pair<String, String> property)
	{
		for (MetadataSetFormatElementSkip skip : skips)
		{
			// Properties are tested only against skips flagged for sections, using the
			// two-argument match on section and property together.
			if (skip.onSection() && skip.valueMatches(section, property))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isEmptyLine(String line)
	{
		return StringUtils.isEmpty(line);
	}
	
	private boolean isCommentLine(String line)
	{
		return !StringUtils.isEmpty(line) && line.startsWith(";");
	}
	
	private boolean isSectionLine(String line)
	{
		return !StringUtils.isEmpty(line) && line.startsWith("[");
	}
	
	private String getSectionLine(String line)
	{
		if (StringUtils.isEmpty(line))
				return "";
		// Takes the text between the first '[' and the last ']', trimmed, so "[ Main ]" gives
		// "Main". Without a closing ']' the text runs to the end of the line.
		int end = line.lastIndexOf(']');
		return line.substring(line.indexOf('[') + 1, end > 0 ? end : line.length()).trim();
	}
	
	/**
	 * The pattern is compiled once, and the split limit of 2 cuts only at the first '=', so values
	 * may contain '='.
	 */
	private static final Pattern SPLITTER = Pattern.compile("=");
	private Pair<String, String> getPropertyLine(String line)
	{
		String[] parts = SPLITTER.split(line, 2);
		return new Pair<>(parts[0].trim(), parts.length > 1 ? parts[1].trim() : null);
	}
}
