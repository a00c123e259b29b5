/*
 * Lets a plain list act as a script object named groupitems while keeping all ArrayList behavior.
 * Its elements are not reported as children, since getChildrenObjects keeps the default empty
 * list.
 */
package belvanix.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

@SuppressWarnings("serial")
public class ExpressionObjectList<E> extends ArrayList<E> implements ExpressionObject {

	public static final String ONAME = "groupitems";
	public static final Collection<String> ONAMES = new HashSet<String>();
	
	static {
		ONAMES.add(ONAME);
	}
	
	public ExpressionObjectList() {
		super();
	}

	public ExpressionObjectList(Collection<? extends E> list) {
		super(list);
	}

	@Override
	public Collection<String> getObjectNames() {
		return ONAMES;
	}
}
