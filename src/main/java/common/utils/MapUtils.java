package common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Manipulation of java Map object, related to classes implementing the interface Map.
 * 
 */
public class MapUtils {

	/**
	 * Check if both maps are equal.
	 * 
	 * @param mapA
	 * @param mapB
	 * @return
	 */
	public static boolean mapsAreEqual(Map<String, String> mapA,Map<String,String> mapB) {
		// A null map is treated as empty.
		if (mapA == null) {
			mapA = new HashMap<String, String>();
		}
		if (mapB == null) {
			mapB = new HashMap<String, String>();

		}
		try {
			for (String key : mapB.keySet()) {
				// A key missing from mapA gives false; two null values are equal.
				if (!mapA.containsKey(key) || !Objects.equals(mapA.get(key), mapB.get(key))) {
					return false;
				}
			}
			// Catches keys present only in mapA, which the first loop cannot see.
			for (String key : mapA.keySet()) {
				if (!mapB.containsKey(key)) {
					return false;
				}
			}
			return true;
		}catch(NullPointerException e) {
			return false;
		}
	}
	
	

}
