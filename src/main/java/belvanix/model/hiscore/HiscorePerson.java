/*
 * Person value for hiscore messages, exposed to scripts under the object name person; its rank,
 * score and name are stored as string metadata under the keys rank, score and name.
 */
package belvanix.model.hiscore;

import belvanix.model.ObjectWithMetadatas;
import belvanix.script.ExpressionObject;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;

public class HiscorePerson extends ObjectWithMetadatas implements ExpressionObject
{
    public static final String ONAME = "person";
    public static final Collection<String> ONAMES = new HashSet<>();
    static {
        ONAMES.add(ONAME);
    }

    public HiscorePerson() {
    }

    public HiscorePerson(Integer rank) {
        this(rank, null, null);
    }

    public HiscorePerson(BigInteger score) {
        this(null, score, null);
    }

    public HiscorePerson(String name) {
        this(null, null, name);
    }

    /**
     * Null arguments are skipped, so absent values stay unset instead of being stored as text; for
     * example, (3, 1500, Ann) stores '3', '1500' and 'Ann'.
     */
    public HiscorePerson(Integer rank, BigInteger score, String name) {
        if(rank!=null) {
            set("rank", String.valueOf(rank));
        }
        if(score!=null) {
            set("score", score.toString());
        }
        if(name!=null) {
            set("name", name);
        }
    }

    @Override
    public Collection<String> getObjectNames() {
        return ONAMES;
    }
}
