package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.MessageSerialization;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service registry: remote calls dispatched with their allow-check (C6) and services found
 * on this server or on other nodes (C7).
 */
class RemoteServiceRegistryJobsTest {

    /** A service of this test, registered on the running registry. */
    public interface EchoService {
        String echo(String text);

        String whoCalls();

        void fail() throws IOException;

        void unguarded();
    }

    /** A service registered nowhere. */
    public interface UnregisteredService {
        void call();
    }

    /** Allows echo but of "forbidden", whoCalls and fail; unguarded has no companion. */
    public static class Echo implements EchoService {

        @Override
        public String echo(String text) {
            return text;
        }

        public boolean echoAllowed(String text) {
            return !"forbidden".equals(text);
        }

        @Override
        public String whoCalls() {
            return RemoteServiceRegistry.getCallSource().getId();
        }

        public boolean whoCallsAllowed() {
            return true;
        }

        @Override
        public void fail() throws IOException {
            throw new IOException("failed on purpose");
        }

        public boolean failAllowed() {
            return true;
        }

        @Override
        public void unguarded() {
        }
    }

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();

    @BeforeAll
    static void registerEcho() {
        ServerContext.getInstance(TestServer.get().controller()).getServiceRegistry().register(
            new Echo(), EchoService.class);
    }

    /**
     * C6: a device's calls over /rpc run as their companion allows; a service not on the
     * exception list without companion and a missing service are refused; a declared exception
     * comes back as thrown; a node claiming to be a server of the cluster without the cluster
     * secret is not let in.
     */
    @Test
    void dispatchRemoteCalls() throws Exception {
        RpcClient device = RpcClient.connect(server);
        EchoService echo = device.service(EchoService.class);
        assertEquals("hello", echo.echo("hello"));
        assertEquals(device.node().getId(), echo.whoCalls());
        assertThrows(NotAuthorizedException.class, () -> echo.echo("forbidden"));
        assertEquals("failed on purpose",
            assertThrows(IOException.class, echo::fail).getMessage());
        assertThrows(NotAuthorizedException.class, echo::unguarded);
        assertNull(RemoteServiceRegistry.getCallSource());

        // The exempt folder service runs without companion; the cluster service asks its own.
        assertFalse(device.service(FolderService.class).isHostedOnThisServer(
            FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "C6 Nowhere")));
        ClusterService cluster = device.service(ClusterService.class);
        assertEquals(controller.getMySelf().getId(), cluster.getServerInfo().getId());
        assertThrows(NotAuthorizedException.class, () -> cluster.getNodeForNewAccounts(null));
        assertThrows(RemoteCallException.class,
            () -> device.service(UnregisteredService.class).call());

        // Unreadable requests are refused.
        assertEquals(400, server.browser().post("/rpc", "application/x-java-serialized-object",
            "not a message").statusCode());
        // Only data types are read: a network address is refused before it is built.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Object[] {URI.create("http://localhost/")});
        }
        assertThrows(InvalidClassException.class, () -> MessageSerialization.readMessages(
            new ByteArrayInputStream(bytes.toByteArray())));
        // A server of the cluster must bring the cluster secret.
        String nodeId = IdGenerator.makeId();
        ServerInfo fakeServer = new ServerInfo(new MemberInfo("c6 server", nodeId, null),
            "http://localhost:1");
        DAOProvider.getInstance(controller).getServerDAO().store(fakeServer);
        try {
            Thread.sleep(700);
            IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> RpcClient.connect("http://localhost:" + server.port(), nodeId));
            assertTrue(refused.getMessage().contains("409"), refused.getMessage());
        } finally {
            DAOProvider.getInstance(controller).getServerDAO().delete(fakeServer);
        }
    }

    /**
     * C7: services are found on this server (the registered instance), for a folder hosted here,
     * and on another node as a stub whose calls that node answers; not for unregistered
     * interfaces, folders not in the cloud or nodes not connected.
     */
    @Test
    void findServices() throws Exception {
        FolderService local = RemoteServiceRegistry.getService(controller, FolderService.class);
        assertTrue(local instanceof ServerFolderService);
        assertThrows(IllegalArgumentException.class,
            () -> RemoteServiceRegistry.getService(controller, UnregisteredService.class));
        assertSame(local, RemoteServiceRegistry.getServiceOnMember(controller,
            controller.getMySelf(), FolderService.class));

        // A folder hosted here: the local service; an unknown one: none.
        Account owner = server.createAccount("c7-owner", "Registry-Secret-1");
        FolderInfo hosted = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "C7 Hosted");
        server.callAs(owner, () -> {
            local.createFolder(hosted);
            return null;
        });
        long end = System.currentTimeMillis() + 10_000;
        while (!DAOProvider.getInstance(controller).getFolderSettingsDao().isStoredInCloud(
            hosted) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertSame(local, RemoteServiceRegistry.getFolderService(controller, hosted));
        assertNull(RemoteServiceRegistry.getClusteredService(controller,
            FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "C7 Unknown"),
            FolderService.class));

        // Another node: a stub; the node answers the call.
        RpcClient device = RpcClient.connect(server);
        Member node = controller.getNodeManager().getNode(device.node().getId());
        EchoService stub = RemoteServiceRegistry.getServiceOnMember(controller, node,
            EchoService.class);
        assertTrue(Proxy.isProxyClass(stub.getClass()));
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> stub.echo(
            "ping"));
        RemoteMethodCallRequest request = null;
        while (request == null && System.currentTimeMillis() < end + 10_000) {
            for (Message m : device.received()) {
                if (m instanceof RemoteMethodCallRequest) {
                    request = (RemoteMethodCallRequest) m;
                }
            }
        }
        assertEquals("echo", request.getMethodName());
        assertEquals("ping", request.getArgs()[0]);
        device.answer(request, "pong");
        assertEquals("pong", answer.get(10, TimeUnit.SECONDS));

        Member offline = controller.getNodeManager().addNode(new MemberInfo("c7 offline",
            IdGenerator.makeId(), null));
        assertThrows(RemoteCallException.class, () -> RemoteServiceRegistry.getServiceOnMember(
            controller, offline, EchoService.class).echo("anyone?"));
    }
}
