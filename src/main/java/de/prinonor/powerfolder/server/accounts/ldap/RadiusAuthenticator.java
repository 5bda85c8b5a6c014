/*
 * Sends a RADIUS Access-Request over UDP for each login and, on Access-Accept, returns the local
 * account of that name. authenticate reads server and shared secret and encodes the password as
 * UTF-8. accessRequest then parses host and port, builds the packet with buildRequest (PAP hides
 * the password via hidePassword, CHAP hashes it with a challenge) and checks every reply with
 * validResponse before reading its code. Password bytes are cleared once the exchange ends,
 * whatever its outcome, and the settings are read anew on each login.
 */
package de.prinonor.powerfolder.server.accounts.ldap;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.auth.provider.RadiusMethods;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Checks the password at the RADIUS server of the setting
 * {@link ConfigurationServerEntry#RADIUS_SERVER} ("host" or "host:port", port 1812 by default)
 * with an Access-Request (RFC 2865), PAP or CHAP as {@link ConfigurationServerEntry#RADIUS_METHOD}
 * says. Accepted logins are the accounts of this server with that name; a server that does not
 * answer refuses the login.
 */
public class RadiusAuthenticator extends PFComponent implements Authenticator {

    private static final int DEFAULT_PORT = 1812;
    /**
     * Each attempt waits up to this long for a reply, so a silent server holds a login about 6
     * seconds over both attempts before it is refused.
     */
    private static final int TIMEOUT_MS = 3000;
    private static final int ATTEMPTS = 2;

    private static final int ACCESS_REQUEST = 1;
    private static final int ACCESS_ACCEPT = 2;
    private static final int ACCESS_REJECT = 3;

    private static final int ATTR_USER_NAME = 1;
    private static final int ATTR_USER_PASSWORD = 2;
    private static final int ATTR_CHAP_PASSWORD = 3;
    private static final int ATTR_NAS_IDENTIFIER = 32;
    private static final int ATTR_CHAP_CHALLENGE = 60;

    /**
     * One shared generator supplies request authenticators, identifiers and CHAP ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public RadiusAuthenticator(Controller controller) {
        super(controller);
    }

    @Override
    public Account authenticate(String login, Object credentials) {
        String server = ConfigurationServerEntry.RADIUS_SERVER.getValue(getController());
        String secret = ConfigurationServerEntry.RADIUS_SHARED_SECRECT.getValue(getController());
        // Checked before the credentials, so a missing setting throws even for a blank login.
        if (StringUtils.isBlank(server) || StringUtils.isBlank(secret)) {
            throw new AuthenticationFailedException("RADIUS server or shared secret not set");
        }
        char[] password = DatabaseAuthenticator.toChars(credentials);
        if (StringUtils.isBlank(login) || password == null || password.length == 0) {
            // Null tells the caller this source does not know the login; no packet is sent.
            return null;
        }
        byte[] passwordBytes = new String(password).getBytes(StandardCharsets.UTF_8);
        try {
            if (!accessRequest(server.trim(), secret.getBytes(StandardCharsets.UTF_8),
                login.trim(), passwordBytes))
            {
                throw new AuthenticationFailedException("Unable to authenticate user " + login
                    + ". Rejected by RADIUS server");
            }
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
            // A char[] given by the caller is left untouched; only a copy decoded from byte[] is
            // cleared here.
            if (password != credentials) {
                LoginUtil.clear(password);
            }
        }
        // The account is looked up only after the server accepted; a null result follows the
        // Authenticator rule for an unknown login.
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findByNameOrEmail(login);
        if (account == null) {
            logInfo(login + ": Accepted by RADIUS server, but no account on this server");
        }
        return account;
    }

    @Override
    public boolean requiresRedirect(String username) {
        return false;
    }

    /**
     * @return true on Access-Accept, false on Access-Reject.
     * @throws AuthenticationFailedException
     *             if the server does not answer validly
     */
    private boolean accessRequest(String server, byte[] secret, String user, byte[] password) {
        String host = server;
        int port = DEFAULT_PORT;
        int colon = server.lastIndexOf(':');
        // A port is split off only when the string has exactly one colon after its first
        // character: "host:1813" gives port 1813, while a value with several colons is taken whole
        // as the host with port 1812.
        if (colon > 0 && server.indexOf(':') == colon) {
            host = server.substring(0, colon);
            try {
                port = Integer.parseInt(server.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                throw new AuthenticationFailedException("Invalid RADIUS server setting: "
                    + server);
            }
        }
        // The random 16-byte request authenticator salts the hidden password or serves as CHAP
        // challenge, and is needed again to check the reply.
        byte[] authenticator = new byte[16];
        RANDOM.nextBytes(authenticator);
        // Replies carrying another identifier are ignored.
        int identifier = RANDOM.nextInt(256);
        byte[] request = buildRequest(identifier, authenticator, secret, user, password);

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[4096];
            // The same packet, identifier and authenticator are re-sent on each attempt, so a late
            // reply to the first send still validates.
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                socket.send(new DatagramPacket(request, request.length, address, port));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // The buffer is reused across attempts, so only the received length is copied out.
                byte[] response = Arrays.copyOf(reply.getData(), reply.getLength());
                // Short, mismatched or wrongly signed answers use up an attempt just like a
                // timeout.
                if (response.length < 20 || (response[1] & 0xff) != identifier
                    || !validResponse(response, authenticator, secret))
                {
                    logWarning("Ignoring invalid answer of RADIUS server " + server);
                    continue;
                }
                int code = response[0] & 0xff;
                if (code == ACCESS_ACCEPT) {
                    return true;
                }
                if (code == ACCESS_REJECT) {
                    return false;
                }
                // Any other code, such as an Access-Challenge, is treated as a rejection.
                logWarning("Unexpected answer " + code + " of RADIUS server " + server);
                return false;
            }
        } catch (IOException e) {
            logWarning("Unable to reach RADIUS server " + server + ". " + e);
            throw new AuthenticationFailedException("RADIUS server " + server
                + " not reachable");
        }
        // Reached only when every attempt timed out or got an invalid answer.
        logWarning("No answer from RADIUS server " + server);
        throw new AuthenticationFailedException("RADIUS server " + server + " not reachable");
    }

    private byte[] buildRequest(int identifier, byte[] authenticator, byte[] secret,
        String user, byte[] password)
    {
        ByteArrayOutputStream attributes = new ByteArrayOutputStream();
        attribute(attributes, ATTR_USER_NAME, user.getBytes(StandardCharsets.UTF_8));
        if (method() == RadiusMethods.Method.CHAP) {
            // CHAP-Password is the CHAP id byte followed by MD5(id, password, challenge); the
            // request authenticator doubles as the challenge and is sent as CHAP-Challenge.
            byte chapId = (byte) RANDOM.nextInt(256);
            MessageDigest md5 = md5();
            md5.update(chapId);
            md5.update(password);
            md5.update(authenticator);
            byte[] chapPassword = new byte[17];
            chapPassword[0] = chapId;
            System.arraycopy(md5.digest(), 0, chapPassword, 1, 16);
            attribute(attributes, ATTR_CHAP_PASSWORD, chapPassword);
            attribute(attributes, ATTR_CHAP_CHALLENGE, authenticator);
        } else {
            attribute(attributes, ATTR_USER_PASSWORD, hidePassword(password, authenticator,
                secret));
        }
        attribute(attributes, ATTR_NAS_IDENTIFIER,
            getController().getMySelf().getId().getBytes(StandardCharsets.UTF_8));
        byte[] attrs = attributes.toByteArray();
        // The fixed header is 20 bytes: code, identifier, two-byte big-endian length and the
        // 16-byte authenticator. Example: 30 bytes of attributes give length 50, so packet[2] is 0
        // and packet[3] is 50.
        int length = 20 + attrs.length;
        byte[] packet = new byte[length];
        packet[0] = ACCESS_REQUEST;
        packet[1] = (byte) identifier;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(authenticator, 0, packet, 4, 16);
        System.arraycopy(attrs, 0, packet, 20, attrs.length);
        return packet;
    }

    /**
     * A value equal to CHAP, ignoring case and surrounding blanks, selects CHAP; blank, PAP or
     * anything else selects PAP.
     */
    private RadiusMethods.Method method() {
        String value = ConfigurationServerEntry.RADIUS_METHOD.getValue(getController());
        if (StringUtils.isNotBlank(value)
            && RadiusMethods.Method.CHAP.name().equalsIgnoreCase(value.trim()))
        {
            return RadiusMethods.Method.CHAP;
        }
        if (StringUtils.isNotBlank(value)
            && !RadiusMethods.Method.PAP.name().equalsIgnoreCase(value.trim()))
        {
            logFine("RADIUS method " + value + " is sent as PAP");
        }
        return RadiusMethods.Method.PAP;
    }

    /**
     * The User-Password of RFC 2865 section 5.2: padded to 16 bytes, XORed block by block with
     * MD5(secret + previous block).
     */
    private static byte[] hidePassword(byte[] password, byte[] authenticator, byte[] secret) {
        // Rounds up to a multiple of 16, at least 16: a 5-byte password becomes 16 bytes, a
        // 20-byte one 32. The copy pads with zeros and is cut at 128 bytes.
        int length = Math.max(16, (password.length + 15) / 16 * 16);
        byte[] result = Arrays.copyOf(password, Math.min(length, 128));
        // The first block is chained with the request authenticator, each later block with the
        // previous hidden block.
        byte[] previous = authenticator;
        for (int i = 0; i < result.length; i += 16) {
            MessageDigest md5 = md5();
            md5.update(secret);
            md5.update(previous);
            byte[] b = md5.digest();
            for (int j = 0; j < 16; j++) {
                result[i + j] ^= b[j];
            }
            previous = Arrays.copyOfRange(result, i, i + 16);
        }
        return result;
    }

    /**
     * @return true if the response authenticator is MD5(code, id, length, request
     *         authenticator, attributes, secret).
     */
    private static boolean validResponse(byte[] response, byte[] requestAuthenticator,
        byte[] secret)
    {
        // The header's two length bytes say how much of the datagram belongs to the packet; bytes
        // past that length are not hashed.
        int length = ((response[2] & 0xff) << 8) | (response[3] & 0xff);
        if (length < 20 || length > response.length) {
            return false;
        }
        MessageDigest md5 = md5();
        // Hashes code, identifier and length, then the request authenticator in place of the
        // response authenticator, then the attributes and the secret.
        md5.update(response, 0, 4);
        md5.update(requestAuthenticator);
        md5.update(response, 20, length - 20);
        md5.update(secret);
        // MessageDigest.isEqual compares the whole digest instead of stopping at the first
        // differing byte.
        return MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(response, 4, 20));
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
        // Values are cut at 253 bytes, since the length byte also counts the two header bytes and
        // cannot exceed 255.
        int length = Math.min(value.length, 253);
        out.write(type);
        out.write(length + 2);
        out.write(value, 0, length);
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }
}
