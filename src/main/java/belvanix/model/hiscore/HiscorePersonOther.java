/*
 * Wraps one hiscore person as a metadata object that scripts can address under the single name
 * held in ONAMES. Each constructor stores only the non-null values among rank, score and name
 * through set, under the keys rank, score and name, turning rank and score into strings first.
 */
package belvanix.model.hiscore;

import belvanix.model.ObjectWithMetadatas;
import belvanix.script.ExpressionObject;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;

public class HiscorePersonOther extends ObjectWithMetadatas implements ExpressionObject {

	public static final String ONAME = "otherperson";
	/**
	 * Static and shared, so every instance returns this same collection from getObjectNames.
	 */
	public static final Collection<String> ONAMES = new HashSet<String>();
	static {
		ONAMES.add(ONAME);
	}

	public HiscorePersonOther() {
		super();
	};

	public HiscorePersonOther(Integer rank) {
		this(rank, null, null);
	}

	public HiscorePersonOther(BigInteger score) {
		this(null, score, null);
	}

	public HiscorePersonOther(String name) {
		this(null, null, name);
	}

	public HiscorePersonOther(Integer rank, BigInteger score, String name) {
		
		if (rank != null) {
			this.set("rank", String.valueOf(rank));
		}
		if (score != null) {
			this.set("score", score.toString());
		}
		if (name != null) {
			this.set("name", name);
		}
	}

	@Override
	public Collection<String> getObjectNames() {
		return ONAMES;
	}
	
	
}
