/*
 * Keeps one lazily created progress message that both script expressions and JavaFX listeners
 * read. The first call to get() builds the instance, gives it an empty observable string and
 * registers it with Script. setMessage then writes the text both into the metadata key "message"
 * and into that property, so scripts and UI bindings see the same value.
 */
package belvanix.model;

import belvanix.script.ExpressionObject;
import belvanix.script.Script;

import java.util.Collection;
import java.util.HashSet;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

public class Progress extends ObjectWithMetadatas implements ExpressionObject {

	public static final String ONAME = "progress";
	public static final Collection<String> ONAMES = new HashSet<>();
	static {
		ONAMES.add(ONAME);
	}

	private static Progress progress = null;

	/**
	 * Observable copy of the "message" metadata, exposed through addListener and getObservable.
	 */
	private StringProperty progressObservable = null;

	private Progress() {
	}

	public static Progress get() {
		if (Progress.progress == null) {
			Progress.progress = new Progress();
			// The property's bean is the instance itself, and its name matches the metadata key it
			// mirrors.
			Progress.progress.progressObservable = new SimpleStringProperty(Progress.progress, "message", "");
			// Because of the null check above, the script engine gets this object only once.
			Script.get().add(Progress.progress);
		}

		return Progress.progress;
	}

	public void setMessage(String msg) {
		// Only update when the message changes
		if (!get("message").equals(msg)) {
			this.set("message", msg);
			this.progressObservable.set(msg);
		}
	}

	public void addListener(ChangeListener listener) {
		this.progressObservable.addListener(listener);
	}

	public Property getObservable() {
		return this.progressObservable;
	}

	@Override
	public Collection<String> getObjectNames() {
		return ONAMES;
	}
}
