/*
 * Keeps a name-keyed table of service objects and answers remote method calls against it through
 * an inner request handler that start() creates. Services are registered under their single
 * interface name, an explicit interface or a free id, and local lookups go by interface name.
 * Static helpers return the local instance, a remote stub for another member or, for folder-scoped
 * services, whichever of the two fits where the folder is mounted or hosted in the cluster. Each
 * incoming call records the calling member in a thread-local while it runs, passes a check through
 * a boolean "<method>Allowed" companion, is invoked reflectively, and has its result or failure
 * wrapped in a response.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.account.AccountAdminService;
import de.prinonor.powerfolder.server.account.RequestHandler;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the registered services to use for invocation.
 */
public class RemoteServiceRegistry extends PFComponent {

    /**
     * Services on the exception list of the {@code <method>Allowed} companion
     * convention.
     *
     * <p>Calls to these services whose method has no {@code <method>Allowed} companion are
     * <b>allowed</b>, optionally with a warning. Every other service is enforced
     * <b>hard</b>: a method with no companion is denied.
     */
    private static final Set<Class<?>> exemptServices = Set.of(SecurityService.class,
            AccountService.class, FolderService.class, AccountAdminService.class, ActivityService.class,
            OrganizationService.class, DeviceService.class);

    /**
     * Keys are interface names or free ids, and a later registration under the same key replaces
     * the earlier one. The concurrent map lets register run while handler threads read it.
     */
    private Map<String, Object> services = new ConcurrentHashMap<>();
    /**
     * Created only in start(), so it stays null until then; stop() checks for that.
     */
    private RemoteCallHandler callHandler;
    /**
     * Static, so it is shared by every registry instance; the handler sets it on the handling
     * thread for one call and clears it afterwards.
     */
    private static ThreadLocal<Member> callSource = new ThreadLocal<>();

    public RemoteServiceRegistry(Controller controller) {
        super(controller);
    }

    /**
     * Registers a newly created service.
     * Currently the service must implement exactly ONE service public interface !
     * 
     * @param service
     *            the service implementation
     */
    public void register(Object service) {
        Reject.ifNull(service, "Service is null");
        // The key is the full name of the single directly implemented interface, which is also the
        // key getService(Class) and remote request ids must use.
        String iName = getServiceInterface(service).getName();
        services.put(iName, service);
        logFine("Added service '" + iName + "':" + service);
    }

    /**
     * Registers a newly created service.
     * Use this method if service implements more than one interface.
     * 
     * @param service
     *            the service implementation
     * @param serviceInterface
     *            the interface the service provides
     */
    public <T> void register(T service, Class<T> serviceInterface) {
        Reject.ifNull(service, "Service is null");
        // Keying by the given interface lets getService(serviceInterface) find an implementation
        // whose class declares several interfaces.
        String iName = serviceInterface.getName();
        services.put(iName, service);
        logFine("Added service '" + iName + "':" + service);
    }

    /**
     * Registers a newly created service.
     * Use this method if service implements more than one interface.
     * 
     * @param service
     *            the service implementation
     * @param serviceId
     *            the service id
     */
    public <T> void register(T service, String serviceId) {
        Reject.ifNull(service, "Service is null");
        Reject.ifBlank(serviceId, "Service is null");
        // The id is stored verbatim; getService(Class) finds it only if it equals an interface's
        // full name, but the remote handler matches it directly against request.getServiceId().
        String iName = serviceId;
        services.put(iName, service);
        logFine("Added service '" + iName + "':" + service);
    }

    /**
     * Returns the service implementing the given interface
     * 
     * @param <T>
     * @param serviceInterface
     * @return the service instance.
     */
    public <T> T getService(Class<T> serviceInterface) {
        Reject.ifNull(serviceInterface, "Service interface null");
        // Only interfaces are accepted, because register stores services under interface names.
        Reject.ifFalse(serviceInterface.isInterface(), "Given service interface is not an actual interface: "
                + serviceInterface.getName());
        Object service = services.get(serviceInterface.getName());
        // A missing service throws instead of returning null; the unchecked cast below means a
        // wrongly typed entry under this name fails at the caller's assignment.
        Reject.ifNull(service, "Service not found: " + serviceInterface.getName());
        return (T) service;
    }

    /**
     * 
     * @param serviceInterface
     *            the service interface required.
     * @param <T> 
     *            the service implementation type
     * @return the service or <code>null</code> if not available (because no
     *         server core started)
     */
    public static <T> T getService(Controller controller, Class<T> serviceInterface) {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        RemoteServiceRegistry registry = ServerContext.getInstance(controller).getServiceRegistry();
        // Only a missing registry (no server core) gives null; a started registry without the
        // service still throws from the instance getService.
        if (registry == null) {
            return null;
        }
        return registry.getService(serviceInterface);
    }

    public static <T> T getServiceOnMember(Controller controller,
        Member serverNode, Class<T> serviceInterface) {

        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serverNode, "serverNode is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        // A request aimed at this node goes to the in-process instance instead of a stub, so calls
        // to self do not travel over the network.
        if (serverNode.equals(controller.getMySelf())) {
            return getService(controller, serviceInterface);
        }

        // The stub sends each method call as a remote request to serverNode, where a
        // RemoteCallHandler answers it.
        return RemoteServiceStubFactory.createRemoteStub(controller,
            serviceInterface, serverNode);
    }

    public static <T> T getClusteredService(Controller controller,
        FolderInfo folderInfo, Class<T> serviceInterface) {

        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(folderInfo, "folderInfo is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        Logger log = Logger.getLogger(RemoteServiceRegistry.class.getName());

        boolean isCloudStored = DAOProvider.getInstance(controller).getFolderSettingsDao().isStoredInCloud(folderInfo);
        // Folders not stored in the cloud give null without any mount attempt.
        if (!isCloudStored) {
            log.fine("Folder not stored in cloud: " + folderInfo.getName() + "/" + folderInfo.getId());
            return null;
        }
        
        FolderRepository folderRepository = controller.getFolderRepository();
        // Check if already mounted.
        if (folderRepository.getFolder(folderInfo) != null) {
            // An already mounted folder is served by the local instance.
            return getService(controller, serviceInterface);
        }


        // Try to mount.
        FolderAccountListener folderMounter = ServerContext.getInstance(controller).getFolderMounter();
        Folder folder;
        try {
            // A RuntimeException from mounting is logged and gives null; a mount that returns
            // normally can still leave the folder absent, which the checks below handle.
            folderMounter.mountFolder(folderInfo);
            folder = folderRepository.getFolder(folderInfo);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Cannot mount folder "
                    + folderInfo.getName() + "/" + folderInfo.getId() + ". " + e, e);
            return null;
        }
        if (folder != null) {
            return getService(controller, serviceInterface);
        }

        // Forward to cluster, if configured.
        ClusterService clusterService = getService(controller, ClusterService.class);
        // Forwarding is tried only in cluster mode; otherwise control falls through to the final
        // checks with folder still null.
        if (clusterService.isCluster()) {
            ServerInfo serverInfo = DAOProvider.getInstance(controller).getFolderSettingsDao().findServerOfFolder(folderInfo);
            // No hosting server recorded for the folder means it is not served anywhere, so null
            // is returned.
            if (serverInfo == null) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, folderInfo + " not hosted");
                }
                return null;
            }

            // Federated servers are never used as a target; this only warns and returns null.
            if (serverInfo.isFederatedService()) {
                log.warning(folderInfo + " accessing at federation service unsupported " + serverInfo + ". " + serviceInterface.getName());
                return null;
            }

            // When the hosting server is another node, a stub is returned only if that member is
            // connected, otherwise null; when it is this server, control falls through.
            if (!serverInfo.equals(clusterService.getServerInfo())) {
                Member serverNode = serverInfo.getNode().getNode(controller, true);
                if (serverNode.isConnected()) {
                    return getServiceOnMember(controller, serverNode, serviceInterface);
                }
                return null;
            }
        }

        // Should not be reached !
        if (folder != null) {
            return getService(controller, serviceInterface);
        }
        // Reached when not in cluster mode or when this server is the recorded host but the folder
        // could not be mounted; both give null.
        return null;
    }

    /**
     * These wrappers inherit getClusteredService's rules, so callers must expect null for folders
     * not in the cloud, not hosted or unreachable.
     */
    public static FolderService getFolderService(Controller controller, FolderInfo folderInfo) {
        return getClusteredService(controller, folderInfo, FolderService.class);
    }

    public static ActivityService getActivityService(Controller controller, FolderInfo folderInfo) {
        return getClusteredService(controller, folderInfo, ActivityService.class);
    }

    public static SecurityService getSecurityService(Controller controller, FolderInfo folderInfo) {
        return getClusteredService(controller, folderInfo, SecurityService.class);
    }

    public void start() {
        // Each start builds and starts a new handler over the shared services map; stop only
        // reaches the most recently created one.
        callHandler = new RemoteCallHandler(getController());
        callHandler.start();
    }

    public void stop() {
        if (callHandler != null) {
            callHandler.stop();
        }
    }

    /**
     * @return the Member that performed the current remote service call.
     *         Invoke only inside an active remote call.
     */
    public static Member getCallSource() {
        // Returns null outside a call, because the handler clears the value in its finally block.
        return callSource.get();
    }

    public static void setCallSource(Member source) {
        // A value set here stays on the thread until replaced; the handler overwrites it at the
        // start of each call and clears it at the end.
        callSource.set(source);
    }

    // //////////////////
    // Private stuff //
    // //////////////////

    /**
     * Tries to find the one interface that the service implements
     * 
     * @param service
     * @return the interface of the given service instance
     */
    private Class<?> getServiceInterface(Object service) {
        // Only the concrete class's own interfaces count, so a service whose interface comes from
        // a superclass yields none and is rejected, as is one with two or more.
        Class<?>[] cInterfaces = service.getClass().getInterfaces();
        Reject.ifFalse(cInterfaces.length == 1,
            "Unable to determin Service interface. Service implements more than one interface. Service: " + service
            + ", Interfaces: " + Arrays.asList(cInterfaces));
        return cInterfaces[0];
    }

    // //////////////
    // Inner //
    // //////////////

    private class RemoteCallHandler extends
            RequestHandler<RemoteMethodCallRequest, RemoteMethodCallResponse>
    {
        /** Cache of authorization companions (or absence thereof) per service method. */
        private final Map<Method, Optional<Method>> authorizationCompanions =
            new ConcurrentHashMap<>();
        /** Warnings already logged, to avoid flooding (one log per warned method). */
        private final Set<Method> loggedMethods = ConcurrentHashMap.newKeySet();

        protected RemoteCallHandler(Controller controller) {
            super(controller);
        }

        /**
         * Runs one request: service lookup, method resolution, authorization, invocation, then a
         * response carrying either the return value or an exception.
         */
        @Override
        public RemoteMethodCallResponse handle(Member source,
            RemoteMethodCallRequest request) {
            Object service = services.get(request.getServiceId());
            // An unknown service id gets an error response before callSource is set, so nothing
            // needs clearing.
            if (service == null) {
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException("Service '" + request.getServiceId()
                        + "' not found. callsource: " + source));
            }
            // Set before method resolution so the companion and the service method can read
            // getCallSource(); the finally block clears it on every exit, including the early
            // denial return.
            callSource.set(source);
            Method m = null;
            Object ret;
            try {
                Object[] args = request.getArgs();

                // Resolving the method can throw NoSuchMethodException, ClassNotFoundException or
                // IOException, which the catches below handle while m is still null.
                m = request.getMethod(service);

                // Authorization is enforced per service method via its
                // explicit <Method>Allowed companion.
                if (!isAuthorized(request.getServiceId(), service, m, args)) {
                    // A denied call is logged every time and answered with NotAuthorizedException;
                    // the service method is never invoked.
                    logWarning("Access denied: " + request.getServiceId() + '.'
                        + m.getName() + ". callsource: " + source);
                    return new RemoteMethodCallResponse(request,
                        new NotAuthorizedException());
                }

                // The measured time includes the finer logging. For example, 130000 ms exceeds the
                // 120000 ms limit and warns, while exactly 120000 ms does not.
                long t = System.currentTimeMillis();
                ret = m.invoke(service, args);
                if (isFiner()) {
                    logFiner("Executed remote call ("
                        + request.getRequestId() + "): "
                        + request.getServiceId() + '.' + m.getName()
                        + " .result: " + ret + ". From " + source);
                }
                t = System.currentTimeMillis() - t;
                if (t > 120_000) {
                    logWarning("Remote call ("
                        + request.getRequestId() + ") took " + t
                        + "ms: " + request.getServiceId() + '.'
                        + m.getName() + " .result: " + ret + ". From "
                        + source);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // m may still be null here if the failure happened before resolution, so the
                // message prints the field as is.
                logWarning("Problem while invoking remote service "
                    + request.getServiceId() + ". Method: " + m + ". Args: "
                    + Arrays.asList(request.getArgsTypes()) + ", callsource: "
                    + source, e);
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException(e));
            } catch (InvocationTargetException e) {

                // A cause counts as expected if it is a RuntimeException or an instance of a type
                // in the method's throws clause. For example, an IOException from a method
                // declaring IOException is expected, while an Error from any method not declaring
                // it is logged as severe.
                boolean declared = (e.getCause() != null && e.getCause() instanceof RuntimeException);
                if (!declared) {
                    for (Class<?> ex : m.getExceptionTypes()) {
                        if (ex.isInstance(e.getCause())) {
                            declared = true;
                            break;
                        }
                    }
                }
                if (!declared) {
                    logSevere("Undeclared exception while invoking method '" + request.getServiceId() + '.'
                        + m.getName() + ":"
                        + e.getCause() + ", callsource " + source
                        + ", " + source.getAccountInfo(), e.getCause());
                }

                // The unwrapped cause is returned, so the caller receives the service's own
                // exception rather than the reflection wrapper.
                return new RemoteMethodCallResponse(request, e.getCause());
            } catch (NoSuchMethodException e) {
                // A missing applyAsFederationServer is logged only at fine level; any other
                // missing method warns. Both get the same response.
                if (request.getMethodName().equals("applyAsFederationServer")) {
                    logFine("Method not found while invoking remote service "
                            + request.getServiceId() + ". Method: "
                            + request.getMethodName() + ". Args: "
                            + Arrays.asList(request.getArgsTypes())
                            + ", callsource: " + source, e);
                } else {
                    logWarning("Method not found while invoking remote service "
                            + request.getServiceId() + ". Method: "
                            + request.getMethodName() + ". Args: "
                            + Arrays.asList(request.getArgsTypes())
                            + ", callsource: " + source, e);
                }
                // The NoSuchMethodException itself is sent back unwrapped.
                return new RemoteMethodCallResponse(request, e);
            } catch (IOException e) {
                logWarning("IOException while invoking remote service "
                    + request.getServiceId() + ". Method: "
                    + request.getMethodName() + ". Args: "
                    + Arrays.asList(request.getArgsTypes()) + ", callsource: "
                    + source, e);
                // IO failures while reading the request are returned as the original exception.
                return new RemoteMethodCallResponse(request, e);
            } catch (ClassNotFoundException e) {
                logSevere("Class not found while invoking remote service "
                    + request.getServiceId() + ". Method: "
                    + request.getMethodName() + ". Args: "
                    + Arrays.asList(request.getArgsTypes()) + ", callsource: "
                    + source, e);
                // A class that cannot be resolved while reading the request is logged as severe
                // and returned unwrapped.
                return new RemoteMethodCallResponse(request, e);
            } catch (Exception e) {
                logWarning("Problem while invoking remote service "
                    + request.getServiceId() + ". Method: " + m + ". Args: "
                    + Arrays.asList(request.getArgsTypes()) + ", callsource: "
                    + source, e);
                // Any other failure is wrapped in RemoteCallException before being sent back.
                return new RemoteMethodCallResponse(request,
                    new RemoteCallException(e));
            } finally {
                // Clearing here stops a pooled thread from carrying this caller into an unrelated
                // later call.
                callSource.set(null);
            }
            // Reached only after a successful invoke; ret is null for void methods.
            return new RemoteMethodCallResponse(request, ret);
        }

        /**
         * Authorizes a remote service call by looking up the explicit
         * authorization companion for the method.
         * <p>
         * The companion is a {@code boolean <methodName>Allowed(...)} method on the
         * service with the same parameter types, invoked with the call's arguments.
         * Exceptions raised inside the companion are treated as deny.
         *
         * @return {@code true} if the call is allowed. {@code false} denies the call.
         */
        private boolean isAuthorized(String serviceId, Object service, Method m, Object[] args) {
            // The lookup is cached per method, so repeated calls avoid reflective searching.
            Method companion = findAuthorizationCompanion(service, m);
            if (companion == null) {
                // No '<method>Allowed' companion. Services on the exception list are allowed
                // (optionally logged); any other service is enforced hard and the call is DENIED.
                if (!exemptServices.stream().anyMatch(c -> c.isInstance(service))) {
                    // add returns true only the first time, so each method warns once per handler;
                    // the same set serves both warnings, so a method already logged is never
                    // logged again under the other.
                    if (loggedMethods.add(m)) {
                        logWarning(service.getClass().getSimpleName() + '.' + m.getName()
                                + ": no '" + m.getName() + "Allowed' authorization companion"
                                + " \u2014 DENIED (hard enforcement).");
                    }
                    return false;
                }
                // The feature only controls the audit log; an exempt call is allowed either way.
                if (Feature.LOG_MISSING_AUTHORIZATION_COMPANION.isEnabled()
                        && loggedMethods.add(m)) {
                    logWarning(service.getClass().getSimpleName() + '.' + m.getName()
                            + ": no '" + m.getName() + "Allowed' authorization companion"
                            + " \u2014 call allowed (audit-only; " + serviceId
                            + " is on the exception list). Add the companion to enforce.");
                }
                return true;
            }
            try {
                // The companion gets the call's own arguments; a false or null result denies. For
                // example, a Boolean companion returning null yields false.
                return Boolean.TRUE.equals(companion.invoke(service, args));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Security exceptions are treated as an ordinary denial and logged only at fine
                // level; any other cause warns, and both deny.
                if (cause instanceof de.prinonor.powerfolder.security.SecurityException) {
                    logFine(service.getClass().getSimpleName() + '.' + m.getName()
                            + ": authorization companion denied access: " + cause);
                } else {
                    logWarning(service.getClass().getSimpleName() + '.' + m.getName()
                            + ": authorization companion failed", cause);
                }
                return false;
            } catch (Exception e) {
                logWarning(service.getClass().getSimpleName() + '.' + m.getName()
                        + ": error invoking authorization companion", e);
                // Reflection errors such as IllegalAccessException also deny, so a broken
                // companion can never allow a call.
                return false;
            }
        }

        /**
         * @return the boolean <m:name>Allowed companion for the given service
         *         method, or {@code null} if none exists.
         */
        private Method findAuthorizationCompanion(Object service, Method m) {
            // Absence is cached as an empty Optional, so each Method is searched only once; the
            // search uses the concrete class of the service passed on that first lookup. getMethod
            // finds public methods only, inherited ones included, with exactly matching parameter
            // types, e.g. rename(String, String) is paired with renameAllowed(String, String).
            return authorizationCompanions.computeIfAbsent(m, key -> {
                try {
                    Method c = service.getClass().getMethod(
                        key.getName() + "Allowed", key.getParameterTypes());
                    Class<?> rt = c.getReturnType();
                    // A same-named companion that returns anything other than boolean or Boolean
                    // counts as absent, so the exemption rules decide.
                    return (rt == boolean.class || rt == Boolean.class)
                        ? Optional.of(c)
                        : Optional.<Method> empty();
                } catch (NoSuchMethodException e) {
                    return Optional.<Method> empty();
                }
            }).orElse(null);
        }

        @Override
        protected Class<RemoteMethodCallRequest> getRequestType() {
            // Tells the base handler which request class this handler answers.
            return RemoteMethodCallRequest.class;
        }
    }
}
