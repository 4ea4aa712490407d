package testkit;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and sets a running application's fields and calls its methods, for the state a screen
 * does not show. Through method handles: reflective calls fail after some use under the
 * emulator's MIDlet class loader. The owner is an object, or a Class for static members; fields
 * and methods are looked up in the owner's class and its superclasses.
 */
public final class Reach {

    private static final Map<String, MethodHandle> HANDLES = new HashMap<>();

    private Reach() {
    }

    public static Object get(Object owner, String field) {
        try {
            MethodHandle h = handle(owner, "get " + field);
            return h.type().parameterCount() == 0 ? h.invoke() : h.invoke(owner);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String field, Object value) {
        try {
            MethodHandle h = handle(owner, "set " + field);
            if (h.type().parameterCount() == 1) {
                h.invoke(value);
            } else {
                h.invoke(owner, value);
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of that name with as many parameters as args. */
    public static Object call(Object owner, String method, Object... args) {
        try {
            MethodHandle h = handle(owner, method + "/" + args.length);
            if (h.type().parameterCount() == args.length) {
                return h.invokeWithArguments(args);
            }
            Object[] all = new Object[args.length + 1];
            all[0] = owner;
            System.arraycopy(args, 0, all, 1, args.length);
            return h.invokeWithArguments(all);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized MethodHandle handle(Object owner, String key) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        String id = System.identityHashCode(type) + type.getName() + key;
        MethodHandle h = HANDLES.get(id);
        for (Class<?> c = type; h == null && c != null; c = c.getSuperclass()) {
            if (key.startsWith("get ") || key.startsWith("set ")) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(key.substring(4))) {
                        f.setAccessible(true);
                        h = key.startsWith("get ") ? MethodHandles.lookup().unreflectGetter(f)
                                : MethodHandles.lookup().unreflectSetter(f);
                    }
                }
                continue;
            }
            String name = key.substring(0, key.indexOf('/'));
            int n = Integer.parseInt(key.substring(key.indexOf('/') + 1));
            for (Method m : c.getDeclaredMethods()) {
                if (h == null && m.getName().equals(name) && m.getParameterCount() == n) {
                    m.setAccessible(true);
                    h = MethodHandles.lookup().unreflect(m);
                    if (!Modifier.isStatic(m.getModifiers()) && owner instanceof Class) {
                        throw new IllegalArgumentException(key + " is no static method of " + type);
                    }
                }
            }
        }
        if (h == null) {
            throw new NoSuchFieldException(key + " in " + type);
        }
        HANDLES.put(id, h);
        return h;
    }
}
