/*
 * Defines how an object shows itself to scripts: by one or more object names and by a collection
 * of child objects. Default methods derive the main name and a flat list of the object plus its
 * children, so implementers need only supply getObjectNames.
 */
package belvanix.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface ExpressionObject {
	public Collection<String> getObjectNames();

	public default String getMainObjectName() {
		// Takes the first name; with a HashSet this is arbitrary when there are several names, and
		// an empty collection makes get throw NoSuchElementException.
		return getObjectNames().stream().findFirst().get();
	}

	/**
	 * One shared empty list used by every implementer that does not override getChildrenObjects.
	 */
	public static List<ExpressionObject> emptyChildrenObjects = new ArrayList<ExpressionObject>();
	public default Collection<ExpressionObject> getChildrenObjects(){
		return emptyChildrenObjects;
	}

	public default Collection<ExpressionObject> getSelfAndChildrenObjects(){
		Collection<ExpressionObject> children = getChildrenObjects();
		// copy so the shared or owned children collection is not modified
		Collection<ExpressionObject> objs = new ArrayList<ExpressionObject>();
		if (children != null) {
			objs.addAll(children);
		}
		// The object itself goes last, after its children.
		objs.add(this);
		return objs;
	}

	public default ExpressionObject getObj() {
		return this;
	}
	

}
