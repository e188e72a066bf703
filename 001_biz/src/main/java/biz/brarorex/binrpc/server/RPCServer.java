/*
 * Dispatches decoded calls to registered handler objects. executeOnce reads a Call, passes it
 * through the optional hook, resolves it with invoke, and writes a reply or a fault before
 * flushing. invoke splits the method name at its last dot, looks up the handler, and picks a
 * public method by reflection through findMethod and accepts. Handlers and the hook are held in a
 * ConcurrentHashMap and a volatile field, so they can be changed while connection threads are
 * executing calls.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Executes calls named "handler.method" on the objects added with {@link #addHandler}. As with
 * XML-RPC, the public method is picked by name and by the types of the parameters (Integer for
 * int, Double for double, Boolean for boolean).
 */
public class RPCServer {

    private final Map<String, Object> _handlers = new ConcurrentHashMap<>();
    private volatile RPCServerHook _hook;

    public void setHook(RPCServerHook hook) {
        _hook = hook;
    }

    public void addHandler(String name, Object handler) {
        _handlers.put(name, handler);
    }

    /**
     * Reads one call, executes it and writes its reply or fault.
     */
    public void executeOnce(RequestContext ctx, Serializer serializer, Deserializer deserializer)
            throws IOException {
        // An IOException while reading, including end of stream, propagates before any hook runs
        // or anything is written.
        Call call = deserializer.readCall();
        // Read once, so preExecute, postExecute and fault all see the same hook even if setHook
        // runs in the meantime.
        RPCServerHook hook = _hook;
        try {
            if (hook != null) {
                hook.preExecute(ctx, call);
            }
            Object result = invoke(call);
            if (hook != null) {
                hook.postExecute(ctx, call, result);
            }
            serializer.reply(result);
        } catch (RPCFault fault) {
            if (hook != null) {
                hook.fault(ctx, call, fault);
            }
            serializer.fault(fault);
        }
        serializer.flush();
    }

    private Object invoke(Call call) throws RPCFault {
        String name = call.getMethod();
        // For "a.b.c" the handler is "a.b" and the method is "c"; a name without a dot gets
        // NO_SUCH_HANDLER.
        int dot = name.lastIndexOf('.');
        Object handler = dot < 0 ? null : _handlers.get(name.substring(0, dot));
        if (handler == null) {
            throw new RPCFault("NO_SUCH_HANDLER", "No handler for method: " + name);
        }
        List<?> params = call.getParams();
        Method method = findMethod(handler.getClass(), name.substring(dot + 1), params);
        if (method == null) {
            throw new RPCFault("NO_SUCH_METHOD", "No method matching: " + call);
        }
        try {
            return method.invoke(handler, params.toArray());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RPCFault) {
                throw (RPCFault) cause;
            }
            // Any other exception thrown by the handler becomes a fault whose code is its class
            // name, e.g. "java.lang.IllegalStateException".
            throw new RPCFault(cause.getClass().getName(), cause.getMessage());
        } catch (IllegalAccessException e) {
            throw new RPCFault(e.getClass().getName(), e.getMessage());
        }
    }

    private static Method findMethod(Class<?> type, String name, List<?> params) {
        // Returns the first public method, inherited ones included, that matches in getMethods
        // order.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), params)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, List<?> params) {
        if (types.length != params.size()) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object p = params.get(i);
            Class<?> t = types[i];
            boolean ok;
            // Primitive parameters need the exact wrapper and reject null. For example, an Integer
            // 5 for a long parameter fails, because long.class.isInstance is false for any object;
            // null fits any reference parameter.
            if (t == int.class) {
                ok = p instanceof Integer;
            } else if (t == double.class) {
                ok = p instanceof Double;
            } else if (t == boolean.class) {
                ok = p instanceof Boolean;
            } else {
                ok = p == null || t.isInstance(p);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
