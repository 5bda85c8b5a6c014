/*
 * Builds a dynamic proxy for a listener interface. Its invocation handler, Support, holds the
 * registered listeners and forwards each interface call to all of them in the order they were
 * added. addListener and removeListener find that handler again through the proxy, so they only
 * accept supports made by createListenerSupport. An error in one listener is logged at SEVERE and
 * neither stops the others nor reaches the caller. Whatever a listener returns is dropped, and the
 * proxy returns the zero value of the method's return type instead.
 */
package de.prinonor.powerfolder.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates listener supports: an object that implements a listener interface and passes every
 * call on to all listeners added to it. A listener that throws is logged; the others are still
 * called.
 */
public final class ListenerSupportFactory {

    private static final Logger LOG = Logger.getLogger(ListenerSupportFactory.class.getName());

    private ListenerSupportFactory() {
    }

    /**
     * @param listenerInterface
     *            the listener interface
     * @return a support that implements the interface and calls all added listeners
     */
    public static <T> T createListenerSupport(Class<T> listenerInterface) {
        // Proxy can only implement interfaces, so a class or null is refused here with a clear
        // message.
        if (listenerInterface == null || !listenerInterface.isInterface()) {
            throw new IllegalArgumentException("Not a listener interface: " + listenerInterface);
        }
        // Uses the interface's own class loader, which can always resolve the interface it loaded.
        Object proxy = Proxy.newProxyInstance(listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface}, new Support(listenerInterface));
        return listenerInterface.cast(proxy);
    }

    /**
     * Adds a listener to a support made by {@link #createListenerSupport(Class)}. Adding the same
     * listener twice has no effect.
     */
    public static <T> void addListener(T listenerSupport, T listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so adding an equal listener a second time leaves
            // one entry and one call per event.
            support(listenerSupport).listeners.addIfAbsent(listener);
        }
    }

    /**
     * Removes a listener from a support made by {@link #createListenerSupport(Class)}.
     */
    public static <T> void removeListener(T listenerSupport, T listener) {
        if (listener != null) {
            // Removes the first equal entry. Removing a listener that is not present changes
            // nothing.
            support(listenerSupport).listeners.remove(listener);
        }
    }

    private static Support support(Object listenerSupport) {
        // Checks both that the object is a proxy and that its handler is a Support, so a foreign
        // proxy is refused with IllegalArgumentException instead of a ClassCastException.
        if (listenerSupport == null || !Proxy.isProxyClass(listenerSupport.getClass())
            || !(Proxy.getInvocationHandler(listenerSupport) instanceof Support))
        {
            throw new IllegalArgumentException("Not a listener support: " + listenerSupport);
        }
        return (Support) Proxy.getInvocationHandler(listenerSupport);
    }

    private static final class Support implements InvocationHandler {
        private final Class<?> listenerInterface;
        /**
         * Copy-on-write: invoke iterates over a snapshot, so a listener may add or remove
         * listeners during delivery without a ConcurrentModificationException. The change takes
         * effect from the next call.
         */
        private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

        Support(Class<?> listenerInterface) {
            this.listenerInterface = listenerInterface;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Proxy routes only equals, hashCode and toString from Object to this handler, so the
            // default branch is toString. equals and hashCode go by the identity of the proxy, so
            // two distinct supports are never equal.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "ListenerSupport<" + listenerInterface.getSimpleName() + "> of "
                            + listeners.size();
                }
            }
            // Listener interfaces that are not public
            method.trySetAccessible();
            // Listeners run one after another on the calling thread. The result of
            // trySetAccessible is not checked, because a refused call throws
            // IllegalAccessException and is logged below.
            for (Object listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    // The listener's own exception, an Error included, arrives wrapped. Its cause
                    // is logged and not rethrown, so the remaining listeners still run.
                    Throwable cause = e.getCause();
                    LOG.log(Level.SEVERE, "Listener " + listener + " failed in "
                        + method.getName() + ": " + cause, cause);
                } catch (IllegalAccessException | RuntimeException e) {
                    // Wrong arguments or denied access are also only logged, for the same reason.
                    LOG.log(Level.SEVERE, "Unable to call listener " + listener + " in "
                        + method.getName() + ": " + e, e);
                }
            }
            // For example, calling fireInEventDispatchThread() on a support calls every listener
            // and then returns false.
            return defaultValue(method.getReturnType());
        }

        private static Object defaultValue(Class<?> type) {
            // Reference types and void get null. A primitive return cannot be null, because
            // unboxing null would throw NullPointerException in the caller.
            if (!type.isPrimitive() || type == void.class) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == char.class) {
                return '\0';
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == float.class) {
                return 0f;
            }
            if (type == double.class) {
                return 0d;
            }
            if (type == byte.class) {
                return (byte) 0;
            }
            if (type == short.class) {
                return (short) 0;
            }
            // The only primitive left here is int.
            return 0;
        }
    }
}
