package belvanix.model;

import belvanix.Main;
import belvanix.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class XMLDataHelper {

	private static final List<String> EMPTY_LIST = new ArrayList<>();

	public static List<String> attributeValues(final String attributeValues) {
		return attributeValues(attributeValues, ";");
	}

	/**
	 * The separator is a regular expression (String.split). Trailing empty parts are dropped, so
	 * "a;;b;;" gives [a, "", b]. The list is fixed-size.
	 */
	public static List<String> attributeValues(final String attributeValues, final String separator) {
		if ((attributeValues == null) || attributeValues.isEmpty()) {
			// Null and empty input share one list instance.
			return EMPTY_LIST;
		}

		return Arrays.asList(attributeValues.split(separator));
	}

	/**
	 * Check the xml data and log what could be improved
	 * 
	 * @param root
	 *            Root node of the data
	 * @return true if no problem was found
	 */
	public static boolean validateData(final Element root) {
		boolean result = true;

		Set<String> duplicates = new HashSet<>();
		List<Element> nodes = null;
		String tag = "";

		// Players check
		tag = "player";
		// Ids only need to be unique among elements with the same tag.
		duplicates.clear();
		nodes = Xml.getChildren(root, tag);
		for (Element node : nodes) {
			ObjectWithMetadatas obj = new ObjectWithMetadatas();
			Xml.loadAttributes(node, obj);
			// &= keeps going after a failure, so every problem gets logged.
			result &= emptyAndDuplicateChecker(obj, tag, "id", duplicates);
		}

		// Itemsets check
		tag = "items";
		duplicates.clear();
		nodes = Xml.getChildren(root, tag);
		for (Element node : nodes) {
			ObjectWithMetadatas obj = new ObjectWithMetadatas();
			Xml.loadAttributes(node, obj);
			result &= emptyAndDuplicateChecker(obj, tag, "id", duplicates);
		}

		// 'pi' entries check
		tag = "pi";
		duplicates.clear();
		// Each "pi" entry needs its own player and items values. A value already used by an
		// earlier "pi" entry is reported as a duplicate.
		Set<String> duplicatesPlayer = new HashSet<>();
		Set<String> duplicatesItems = new HashSet<>();
		nodes = Xml.getChildren(root, tag);
		for (Element node : nodes) {
			ObjectWithMetadatas obj = new ObjectWithMetadatas();
			Xml.loadAttributes(node, obj);
			result &= emptyAndDuplicateChecker(obj, tag, "id", duplicates);
			result &= emptyAndDuplicateChecker(obj, tag, "player", duplicatesPlayer);
			result &= emptyAndDuplicateChecker(obj, tag, "items", duplicatesItems);
		}

		return result;
	}

	/**
	 * Check the directory data and log what could be improved
	 * 
	 * @param root
	 *            Root node of the data
	 * @return true if no problem was found
	 */
	public static boolean validateDirectory(final Element root) {
		boolean result = true;

		Set<String> duplicates = new HashSet<>();

		// Directory check
		duplicates.clear();
		result &= foldersChecker(root, duplicates);

		return result;
	}

	/**
	 * Walks nested folders recursively. One set is shared across all levels, but only attributes
	 * are loaded; nothing is checked yet.
	 */
	private static boolean foldersChecker(final Element element, final Set<String> duplicates) {
		boolean result = true;

		// Folders
		String tag = "folder";
		List<Element> nodes = Xml.getChildren(element, tag);
		for (Element node : nodes) {
			ObjectWithMetadatas obj = new ObjectWithMetadatas();
			Xml.loadAttributes(node, obj);

			// Subfolders
			result &= foldersChecker(node, duplicates);
		}

		return result;
	}

	private static boolean emptyAndDuplicateChecker(final ObjectWithMetadatas obj, final String objName, final String att,
			final Set<String> duplicates) {
		// The non-short-circuit & runs both checks so both can log.
		return emptyChecker(obj, objName, att) & duplicateChecker(obj, objName, att, duplicates);
	}

	private static boolean emptyChecker(final ObjectWithMetadatas obj, final String objName, final String att) {
		boolean result = true;
		String val = obj.get(att);
		if (val == null) {
			Main.logger.warn("{} must have a '{}' attribute to be usable", objName, att);
			result = false;
		} else if (val.isEmpty()) {
			Main.logger.warn("{} must have a non-empty '{}' attribute to be usable", objName, att);
			result = false;
		}

		return result;
	}

	private static boolean duplicateChecker(final ObjectWithMetadatas obj, final String objName, final String att,
			final Set<String> duplicates) {
		boolean result = true;
		String id = obj.get(att);
		// Null or empty values are left to emptyChecker. The first occurrence is recorded and
		// later ones are warned about and fail the check.
		if ((id != null) && !id.isEmpty()) {
			if (duplicates.contains(id)) {
				Main.logger.warn("some {}s are using the same {} ('{}'), preventing some of them to be usable",
						objName, att, id);
				result = false;
			} else {
				duplicates.add(id);
			}
		}
		return result;
	}
}
