/*
 * Base for one kind of hiscore change. A subclass's matches test decides whether an old and a new
 * table show that change and, when it does, fills person and otherperson. The stored script
 * expressions read those two persons when a message is produced: get resolves one expression with
 * both made visible to the script context, and getRandom picks one expression at random.
 */
package belvanix.model.hiscore;

import belvanix.script.ExpressionObject;
import belvanix.script.Script;
import belvanix.script.ScriptContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;

public abstract class HiscoreEvent extends ArrayList<String> implements ExpressionObject, ScriptContext
{
    public static final String ONAME = "hiscoreevent";
    public static final Collection<String> ONAMES = new HashSet<>();
    static {
        ONAMES.add(ONAME);
    }

    /**
     * Set by the last successful matches call and otherwise left as they were, so messages
     * describe the most recent match.
     */
    HiscorePerson person = null;
    HiscorePersonOther otherperson = null;
    String id = "NO_ID";
    String performanceLevel = "GOOD";

    public HiscoreEvent(String id, String performanceLevel) {
        this.id = id;
        this.performanceLevel = performanceLevel;
    }

    public String getId() {
        return id;
    }

    public String getPerformanceLevel() {
        return performanceLevel;
    }

    /**
     * For example, level OUTSTANDING gives hiscore-event-outstanding.
     */
    public String getSoundTrigger() {
        return "hiscore-event-" + getPerformanceLevel().toLowerCase();
    }

    /**
     * Only the first table of each set is compared; an empty set on either side never matches.
     */
    public boolean matches(HiscoreTables oldHiscore, HiscoreTables newHiscore) {
        if(oldHiscore.size()>0 && newHiscore.size()>0) {
            return matches(oldHiscore.get(0), newHiscore.get(0));
        }
        return false;
    }

    abstract public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore);

    @Override
    public String get(int index) {
        String message = "";

        // An index past the end or an empty expression yields an empty message rather than an
        // exception.
        String expression = (index<size()) ? super.get(index) : null;
        if(!StringUtils.isEmpty(expression)) {
            // The persons are added just around resolve and removed right after, so they are in
            // the context only while this expression resolves.
            sctx().add(person);
            sctx().add(otherperson);
            message = Script.resolve(expression);
            sctx().remove(person);
            sctx().remove(otherperson);
        }

        return message;
    }

    public String getRandom() {
        // Picks a uniformly random index in [0, size()); an event with no expressions yields an
        // empty string.
        return (size()>0) ? get(ThreadLocalRandom.current().nextInt(0, size())) : "";
    }

    @Override
    public Collection<String> getObjectNames() {
        return ONAMES;
    }

    @Override
    public Collection<ExpressionObject> getChildrenObjects() {
        // Only the persons that are set are exposed as children.
        List<ExpressionObject> children = new ArrayList<>();
        if(person!=null) {
            children.add(person);
        }
        if(otherperson!=null) {
            children.add(otherperson);
        }
        return children;
    }
}
