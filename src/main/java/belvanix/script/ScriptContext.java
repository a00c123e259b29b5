/*
 * Runs a task with an expression object's names bound in the shared Script, unbinding them
 * afterward even on failure.
 */
package belvanix.script;

public interface ScriptContext {
    default Script sctx() {
        return Script.get();
    }
    
    default void sctxr(ExpressionObject o, Runnable r) {
        sctx().add(o);
        try {
            r.run();
        } finally {
            sctx().remove(o);
        }
    }
}
