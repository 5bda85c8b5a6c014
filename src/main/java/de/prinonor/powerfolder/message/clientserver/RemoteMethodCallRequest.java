/*
 * Describes one call on a remote service and turns it back into a method and arguments on the
 * receiving side. The constructor records the method by name and parameter class names and
 * serializes the arguments into a byte array. The receiver later calls getMethod on its service
 * object to resolve the same public method, and getArgs to deserialize the arguments. Each request
 * gets an id from a counter shared by all requests in the JVM, which a RemoteMethodCallResponse
 * copies so the answer can be matched to its call.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.clientserver.MessageSerialization;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A call of a method of a remote service: service id, method name, parameter types (as class
 * names) and the arguments. The arguments travel serialized and are read on demand, so a request
 * with unknown classes can still be answered with an error.
 */
public class RemoteMethodCallRequest extends Message {

    private static final long serialVersionUID = 100L;

    /**
     * Starts at zero and is incremented before use, so the first request's id is "1"; the count
     * starts over in a new JVM.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    /**
     * Class.forName cannot load primitive types by name, so getMethod looks up the names
     * Class.getName returns for them here, e.g. "int" to int.class.
     */
    private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class,
        "byte", byte.class, "char", char.class, "short", short.class, "int", int.class,
        "long", long.class, "float", float.class, "double", double.class);

    private final String requestId;
    private final String serviceId;
    private final String methodName;
    private final String[] argsTypes;
    private final byte[] serializedArgs;

    /**
     * @throws IOException
     *             if an argument cannot be serialized
     */
    public RemoteMethodCallRequest(String serviceId, Method method, Object[] args)
        throws IOException
    {
        Reject.ifBlank(serviceId, "Service id is blank");
        Reject.ifNull(method, "Method is null");
        this.requestId = String.valueOf(REQUEST_IDS.incrementAndGet());
        this.serviceId = serviceId;
        this.methodName = method.getName();
        Class<?>[] types = method.getParameterTypes();
        this.argsTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Class.getName gives forms Class.forName accepts, e.g. "java.lang.String", or "[I"
            // for int[]; primitives become "int" and the like and are resolved through PRIMITIVES.
            argsTypes[i] = types[i].getName();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A null argument array is stored as an empty one, so getArgs never returns null for a
            // request built here.
            out.writeObject(args != null ? args : new Object[0]);
        }
        this.serializedArgs = bytes.toByteArray();
    }

    public String getRequestId() {
        return requestId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the class names of the method's parameter types.
     */
    public String[] getArgsTypes() {
        // Returns a copy so callers cannot change the stored type names.
        return argsTypes.clone();
    }

    /**
     * @return the arguments, read from their serialized form. Only the classes messages may
     *         contain are read (see {@link MessageSerialization#FILTER}): a request is read before
     *         its call is authorized.
     */
    public Object[] getArgs() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = MessageSerialization.createInputStream(
            new ByteArrayInputStream(serializedArgs)))
        {
            return (Object[]) in.readObject();
        }
    }

    /**
     * @return the public method of the service with this name and parameter types.
     */
    public Method getMethod(Object service)
        throws NoSuchMethodException, ClassNotFoundException
    {
        Reject.ifNull(service, "Service is null");
        Class<?>[] types = new Class<?>[argsTypes.length];
        for (int i = 0; i < argsTypes.length; i++) {
            Class<?> primitive = PRIMITIVES.get(argsTypes[i]);
            // The false keeps Class.forName from initializing the named classes while only the
            // method is looked up; a name the class loader of this class cannot find throws
            // ClassNotFoundException.
            types[i] = primitive != null ? primitive : Class.forName(argsTypes[i], false,
                RemoteMethodCallRequest.class.getClassLoader());
        }
        // getMethod finds only public methods, inherited ones included, of the service's runtime
        // class, and the parameter types must match exactly; e.g. types [int, java.lang.String] do
        // not match a method taking (long, Object).
        return service.getClass().getMethod(methodName, types);
    }

    @Override
    public String toString() {
        return "RemoteMethodCallRequest " + requestId + ": " + serviceId + '.' + methodName;
    }
}
