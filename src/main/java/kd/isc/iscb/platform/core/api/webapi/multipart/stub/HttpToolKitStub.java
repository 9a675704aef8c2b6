/*
 * A script toolkit named "Http" whose pool holds one tool, the sendMultipart stub registered by
 * the constructor. Tools live in a map keyed by their own name(). get returns a registered tool,
 * and registering a second tool under a name already taken fails. isFor always returns false.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart.stub;

import java.util.Collection;
import java.util.HashMap;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.ToolKit;

public class HttpToolKitStub implements ToolKit {

    /**
     * Keyed by tool name; register rejects a key already present instead of overwriting it.
     */
    private HashMap<String, Identifier> pool = new HashMap<>();

    public HttpToolKitStub() {
        this.register(new SendMultipartStub());
    }

    @Override
    public Collection<Identifier> tools() {
        return this.pool.values();
    }

    @Override
    public boolean isFor(Object object) {
        return false;
    }

    @Override
    public final Identifier get(String name) {
        Identifier fn = this.pool.get(name);
        if (fn != null) {
            return fn;
        }
        // An unknown name fails loudly rather than returning null, and the message uses toString,
        // i.e. "Http".
        throw new UnsupportedOperationException(this + " doesn't support " + name + "!");
    }

    protected final void register(Identifier fn) {
        this.register(fn.name(), fn);
    }

    /**
     * Both register overloads end here, so the duplicate check covers them all.
     */
    protected final void register(String key, Identifier value) {
        if (this.pool.containsKey(key)) {
            throw new IscBizException(key + " was registered in " + this + "!");
        }
        this.pool.put(key, value);
    }

    @Override
    public final String name() {
        return "Http";
    }

    @Override
    public void registerOtherElements(LifeScriptEngine engine) {

    }

    @Override
    public final String toString() {
        return this.name();
    }
}
