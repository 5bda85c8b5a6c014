/*
 * Stand-in for the LDAP / Active Directory server the server imports accounts from and logs
 * users in against, for manual runs: UnboundID's in-memory directory server
 * (com.unboundid:unboundid-ldapsdk) on this machine, filled from an LDIF file (default: the
 * directory.ldif beside this file). It answers binds, searches (with paged results) and changes
 * from that data. Tests start the in-memory directory in-process instead.
 *
 * Usage: LdapStandIn [port (default 10389)] [ldifFile (default stubs/standin/ldap/directory.ldif)]
 * It prints the server settings (ldap.1.*) to point the server at it.
 */
package standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.prinonor.powerfolder.util.LoginUtil;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public final class LdapStandIn {

    static final String BASE = "dc=example,dc=test";
    static final String BIND_DN = "cn=Directory Manager";
    static final String BIND_PASSWORD = "Directory-Secret-1";

    private LdapStandIn() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String ldif = args.length > 1 ? args[1] : "stubs/standin/ldap/directory.ldif";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Apart from this manager account, a simple bind succeeds only for an entry whose
        // userPassword attribute in the LDIF holds that password. Active Directory checks its own
        // stored credentials instead, so accounts meant for login need that attribute here.
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
            InetAddress.getLoopbackAddress(), port, null));
        // No schema check: entries may carry directory-specific attributes (memberOf, ...).
        config.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        int entries = directory.importFromLDIF(true, ldif);
        directory.startListening();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            directory.shutDown(true);
            stopped.countDown();
        }));
        System.out.println("LDAP on 127.0.0.1:" + port + " with " + entries + " entries from "
            + ldif + " (Ctrl-C stops). Server settings:");
        System.out.println("ldap.1.server.url=ldap://127.0.0.1:" + port);
        System.out.println("ldap.1.search.base=" + BASE);
        System.out.println("ldap.1.search.username=" + BIND_DN);
        System.out.println("ldap.1.search.password.obf="
            + LoginUtil.obfuscate(BIND_PASSWORD.toCharArray()));
        System.out.println("server.auth.chain=ldap,db");
        System.out.println("server.username_is_email=both");
        stopped.await();
    }
}
