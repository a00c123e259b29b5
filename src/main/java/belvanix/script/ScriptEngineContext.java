/*
 * Keeps one Nashorn engine per thread, created lazily the first time a thread uses it, and
 * forwards every ScriptEngine call to the calling thread's engine. Each new engine is first loaded
 * with short JavaScript helper functions that delegate to Script's static methods, so expressions
 * evaluated through Script can call lc, size, days and the like. Because the engines are per
 * thread, a variable put by one thread is not visible to evaluations in another.
 */
package belvanix.script;

import belvanix.Main;

import java.io.Reader;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

public class ScriptEngineContext extends ThreadLocal<ScriptEngine> implements ScriptEngine {

    @Override
    protected ScriptEngine initialValue() {
        ScriptEngine engine = Script.get().engineManager.getEngineByName("nashorn");
        StringBuilder sb = new StringBuilder(1000);
        // Java.type exposes the Script class to JavaScript, so every helper below reaches its
        // static methods through JO_script.
        sb.append("var JO_script = Java.type('belvanix.script.Script');");
        sb.append("function isempty(t) { return (!t||0===t.length); };");
        sb.append("function lc(t) { return JO_script.lowerCase(t); };");
        sb.append("function uc(t) { return JO_script.upperCase(t); };");
        // Keeps the full length and uppercases only the first character, e.g. "hello" becomes
        // upperCase("hello", 5, 1) = "Hello".
        sb.append("function uc1(t) { return JO_script.upperCase(t, t.length, 1); };");
        // Cuts to two characters and uppercases the first, e.g. "hello" becomes "He".
        sb.append("function uc12(t) { return JO_script.upperCase(t, 2, 1); };");
        sb.append("function suffix(t, x) { return JO_script.suffix(t, x); };");
        sb.append("function prefix(x, t) { return JO_script.prefix(x, t); };");
        sb.append("function concat(t1, s, t2) { return JO_script.concat(t1, s, t2); };");
        sb.append("function notzero(t) { return JO_script.notzero(t); };");
        sb.append("function fileexists(f) { return JO_script.fileexists(f); };");
        // An omitted unit is undefined in JavaScript, which selects the one-argument overload that
        // returns bytes.
        sb.append("function size(f,u) { return u === undefined ? JO_script.size(f) : JO_script.size(f,u); };");
        sb.append("function ismax(y,i,l) { return JO_script.ismax(y,i,l); };");
        sb.append("function ismin(y,i,l) { return JO_script.ismin(y,i,l); };");
        sb.append("function isfirst(i,l) { return JO_script.isfirst(i,l); };");
        sb.append("function islast(i,l) { return JO_script.islast(i,l); };");
        sb.append("function index(i,l) { return JO_script.index(i,l); };");
        sb.append("function name(p) { return JO_script.name(p); };");
        sb.append("function fullname(p) { return JO_script.fullname(p); };");
        sb.append("function directories(p) { return JO_script.directories(p); };");
        sb.append("function dir(p) { return JO_script.dir(p); };");
        sb.append("function dirname(t) { return JO_script.dirname(t); };");
        sb.append("function hasfolder(t,f) { return JO_script.hasfolder(t,f); };");
        sb.append("function parent(t) { return JO_script.parent(t); };");
        sb.append("function lastname(p) { return JO_script.lastname(p); };");
        sb.append("function extension(t) { return JO_script.extension(t); };");
        sb.append("function ext(t) { return JO_script.ext(t); };");
        sb.append("function flat(t) { return JO_script.flat(t); };");        
        // p must be a JavaScript RegExp, since test is called on it.
        sb.append("function matches(t,p) { return p.test(t); };");
        // Returns an empty string when there is no match, e.g. replaceOrEmpty("abc", /x/, "y")
        // gives '' instead of "abc".
        sb.append("function replaceOrEmpty(t,p,r) { return t.match(p)?t.replace(p,r):''; };");
        
        // Dates are parsed as "dd MMM yyyy" in English, e.g. "05 Jan 2020"; empty or unparsable
        // text yields 0.
        sb.append("function days(s) { return JO_script.days(s); };");
        sb.append("function months(s) { return JO_script.months(s); };");
        sb.append("function years(s) { return JO_script.years(s); };");
        
        // A failure here is only logged and the engine is still returned, without the helpers that
        // failed to load.
        try {
            engine.eval(sb.toString());
        } catch (ScriptException ex) {
            Main.logger.error("ScriptEngineContext:ScriptException:initialValue()", ex);
        }
        return engine;

    }

    @Override
    public Object eval(String script, javax.script.ScriptContext context) throws ScriptException {
        // The no-argument get() here is ThreadLocal.get(), returning this thread's engine and
        // creating it through initialValue on first use.
        return get().eval(script, context);
    }

    @Override
    public Object eval(Reader reader, javax.script.ScriptContext context) throws ScriptException {
        return get().eval(reader, context);
    }

    @Override
    public Object eval(String script) throws ScriptException {
        return get().eval(script);
    }

    @Override
    public Object eval(Reader reader) throws ScriptException {
        return get().eval(reader);
    }

    @Override
    public Object eval(String script, Bindings n) throws ScriptException {
        return get().eval(script, n);
    }

    @Override
    public Object eval(Reader reader, Bindings n) throws ScriptException {
        return get().eval(reader, n);
    }

    /**
     * Binds the value in the current thread's engine only, which is how Script.evaluate's bindings
     * stay local to the evaluating thread.
     */
    @Override
    public void put(String key, Object value) {
        get().put(key, value);
    }

    @Override
    public Object get(String key) {
        // This one-argument get reads a variable from the thread's engine; the inner no-argument
        // get() selects that engine.
        return get().get(key);
    }

    @Override
    public Bindings getBindings(int scope) {
        return get().getBindings(scope);
    }

    @Override
    public void setBindings(Bindings bindings, int scope) {
        get().setBindings(bindings, scope);
    }

    @Override
    public Bindings createBindings() {
        return get().createBindings();
    }

    @Override
    public javax.script.ScriptContext getContext() {
        return get().getContext();
    }

    @Override
    public void setContext(javax.script.ScriptContext context) {
        get().setContext(context);
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return get().getFactory();
    }
}
