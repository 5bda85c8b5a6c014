package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.MailService;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Login helpers: user name rules, password hashing and the obfuscation of stored or sent
 * passwords.
 * <p>
 * Password hashes are self-describing strings:
 * <ul>
 * <li>{@code $pbkdf2-sha256$i=<iterations>$<salt>$<hash>} (PBKDF2WithHmacSHA256), the
 * default;</li>
 * <li>{@code $argon2id$v=19$m=<KiB>,t=<iterations>,p=<lanes>$<salt>$<hash>} when Argon2 is
 * switched on ({@link #setUseArgon2(boolean)}).</li>
 * </ul>
 * Salt and hash are Base64 without padding.
 * <p>
 * Obfuscation (config file passwords, the login form's "PasswordOBF") is NOT encryption: it is
 * the Base64 text of the UTF-8 bytes, only so that a password does not stand in clear text.
 */
public final class LoginUtil {

    private static final String PBKDF2_PREFIX = "$pbkdf2-sha256$";
    private static final String ARGON2_PREFIX = "$argon2id$";
    /**
     * Cost values for new hashes only. Existing hashes carry their own cost in the string, so
     * changing these never breaks a stored password.
     */
    private static final int PBKDF2_ITERATIONS = 210_000;
    private static final int ARGON2_MEMORY_KB = 19_456;
    private static final int ARGON2_ITERATIONS = 2;
    private static final int ARGON2_LANES = 1;
    private static final int SALT_BYTES = 16;
    /**
     * 32 bytes: the PBKDF2 key length is HASH_BYTES * 8 = 256 bits, and the same size is used for
     * Argon2 output.
     */
    private static final int HASH_BYTES = 32;

    /** One-time passwords as Account.generateAndSetOTP makes them. */
    private static final Pattern OTP = Pattern.compile("[A-Za-z0-9]{32}");

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Volatile so a switch made on one thread applies to hashes made right after on any thread. It
     * changes hashPassword and needsRehash, while passwordMatches verifies both schemes
     * regardless.
     */
    private static volatile boolean useArgon2;

    private LoginUtil() {
    }

    // User names *************************************************************

    /**
     * @return true if user names must be e-mail addresses (config
     *         {@code server.username_is_email} = "true")
     */
    public static boolean isUsernameEmailOnly(Controller controller) {
        return "true".equalsIgnoreCase(usernameSetting(controller));
    }

    /**
     * @return true if user names may be e-mail addresses or other names (config
     *         {@code server.username_is_email} = "both")
     */
    public static boolean isUsernameAny(Controller controller) {
        return "both".equalsIgnoreCase(usernameSetting(controller));
    }

    /**
     * @return true if the setting {@code server.username_is_email} is "true" or "false" (and not
     *         "both" or a custom label for the user name field)
     */
    public static boolean isBoolConfValue(Controller controller) {
        String value = usernameSetting(controller);
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    private static String usernameSetting(Controller controller) {
        String value = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValue(controller);
        // A missing setting becomes "", which equals none of "true", "false" or "both", so all
        // three checks answer false.
        return value == null ? "" : value.trim();
    }

    /**
     * @return true if the name may be used as user name: a valid e-mail address when
     *         {@link #isUsernameEmailOnly(Controller)}, else a non-blank name of at most 255
     *         characters without whitespace or control characters
     */
    public static boolean isValidUsername(Controller controller, String username) {
        // The length limit applies to e-mail user names too and is checked before the mode is
        // looked up.
        if (StringUtils.isBlank(username) || username.length() > 255) {
            return false;
        }
        // In e-mail-only mode MailService alone decides; the whitespace check below is skipped.
        if (isUsernameEmailOnly(controller)) {
            return MailService.isValidEmail(username);
        }
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the user name (and the obfuscated password, if given) as parameters "Username"
     * and "PasswordOBF" to the URL, as the login page reads them.
     */
    public static String decorateURL(String url, String username, String passwordObf) {
        if (url == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(url);
        // Keeps an existing query: "login?lang=en" gets "&Username=...", while a plain "login"
        // gets "?Username=...". After the user name the separator is always '&'.
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        if (StringUtils.isNotBlank(username)) {
            b.append(sep).append("Username=").append(Util.encodeForURL(username));
            sep = '&';
        }
        if (StringUtils.isNotBlank(passwordObf)) {
            b.append(sep).append("PasswordOBF=").append(Util.encodeForURL(passwordObf));
        }
        return b.toString();
    }

    // Passwords **************************************************************

    /**
     * @return true if the password follows the password policy: at least 8 characters, no
     *         control characters, and characters of at least three of the four classes lower
     *         case, upper case, digit, other
     */
    public static boolean satisfiesUnixPolicy(String password) {
        if (password == null || password.length() < 8) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // A control character rejects the password at once, whatever else it contains.
            if (Character.isISOControl(c)) {
                return false;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                // Everything else counts as other: punctuation, spaces and letters without case,
                // such as CJK characters.
                other = true;
            }
        }
        int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        // Example: "Passw0rd" has lower case, upper case and a digit, three classes, so it passes;
        // "password1" has two and fails.
        return classes >= 3;
    }

    /**
     * @return true if the text has the form of a one-time password: 32 letters and digits
     */
    public static boolean isOTPValid(String otp) {
        return otp != null && OTP.matcher(otp).matches();
    }

    /**
     * Overwrites the characters with zeros. Null is ignored.
     */
    public static void clear(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * Switches new password hashes to Argon2id (true) or PBKDF2 (false).
     */
    public static void setUseArgon2(boolean enabled) {
        useArgon2 = enabled;
    }

    /**
     * @return a salted hash of the password in the current scheme
     */
    public static String hashPassword(char[] password) {
        Reject.ifNull(password, "Password is null");
        // A fresh 16-byte salt per call, so hashing the same password twice gives different
        // strings; the salt is stored in the result.
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        if (useArgon2) {
            byte[] hash = argon2(password, salt, ARGON2_MEMORY_KB, ARGON2_ITERATIONS,
                ARGON2_LANES);
            return ARGON2_PREFIX + "v=19$m=" + ARGON2_MEMORY_KB + ",t=" + ARGON2_ITERATIONS
                + ",p=" + ARGON2_LANES + "$" + b64(salt) + "$" + b64(hash);
        }
        byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS);
        return PBKDF2_PREFIX + "i=" + PBKDF2_ITERATIONS + "$" + b64(salt) + "$" + b64(hash);
    }

    /**
     * @return true if the password matches the stored hash (either scheme); false for a null or
     *         blank hash or one in no known scheme
     */
    public static boolean passwordMatches(char[] password, String storedHash) {
        if (password == null || StringUtils.isBlank(storedHash)) {
            return false;
        }
        try {
            // The leading '$' makes the first part empty. PBKDF2 hashes split into 5 parts (empty,
            // scheme, "i=...", salt, hash) and Argon2 hashes into 6 (empty, scheme, "v=19",
            // "m=..,t=..,p=..", salt, hash). Any other count falls through to false.
            String[] parts = storedHash.split("\\$");
            if (storedHash.startsWith(PBKDF2_PREFIX) && parts.length == 5) {
                // Uses the iteration count stored in the hash, not PBKDF2_ITERATIONS.
                int iterations = Integer.parseInt(parts[2].substring("i=".length()));
                // The standard decoder also accepts the unpadded Base64 that b64 writes.
                byte[] expected = java.util.Base64.getDecoder().decode(parts[4]);
                byte[] actual = pbkdf2(password, java.util.Base64.getDecoder().decode(parts[3]),
                    iterations);
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // differing byte.
                return MessageDigest.isEqual(expected, actual);
            }
            if (storedHash.startsWith(ARGON2_PREFIX) && parts.length == 6) {
                int m = 0;
                int t = 0;
                int p = 0;
                // Each parameter is a letter, '=' and a number, e.g. "t=2", and an unknown letter
                // rejects the hash. The "v=" part is not read; argon2 always uses
                // ARGON2_VERSION_13.
                for (String param : parts[3].split(",")) {
                    int v = Integer.parseInt(param.substring(2));
                    switch (param.charAt(0)) {
                        case 'm' -> m = v;
                        case 't' -> t = v;
                        case 'p' -> p = v;
                        default -> {
                            return false;
                        }
                    }
                }
                byte[] expected = java.util.Base64.getDecoder().decode(parts[5]);
                byte[] actual = argon2(password, java.util.Base64.getDecoder().decode(parts[4]),
                    m, t, p);
                return MessageDigest.isEqual(expected, actual);
            }
        } catch (RuntimeException e) {
            // Malformed hash.
            return false;
        }
        // Reached by hashes with neither prefix or with the wrong number of parts.
        return false;
    }

    /**
     * @return true if the stored password is a hash of an older scheme than the current one
     *         (PBKDF2 while Argon2id is switched on). Anything that is no password hash of this
     *         class (e.g. the "RADIUS:" or "SHIBBOLETH-TOKEN:" markers of other login sources)
     *         is never to be rehashed: false.
     */
    public static boolean needsRehash(String storedPassword) {
        return useArgon2 && storedPassword != null && storedPassword.startsWith(PBKDF2_PREFIX);
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BYTES * 8);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
                .getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("PBKDF2 not available", e);
        } finally {
            // PBEKeySpec keeps its own copy of the password. clearPassword wipes that copy even
            // when the factory throws, while the caller's array stays as it was.
            spec.clearPassword();
        }
    }

    private static byte[] argon2(char[] password, byte[] salt, int memoryKB, int iterations,
        int lanes)
    {
        // The cost parameters come from the caller, so verification can rebuild exactly the
        // settings stored in a hash.
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13).withMemoryAsKB(memoryKB)
            .withIterations(iterations).withParallelism(lanes).withSalt(salt).build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);
        byte[] hash = new byte[HASH_BYTES];
        generator.generateBytes(password, hash);
        return hash;
    }

    private static String b64(byte[] data) {
        // Standard alphabet without '=' padding, the form stored in hash strings.
        return java.util.Base64.getEncoder().withoutPadding().encodeToString(data);
    }

    // Obfuscation ************************************************************

    /**
     * @return the obfuscated text of the password (Base64 of its UTF-8 bytes); null for null
     */
    public static String obfuscate(char[] password) {
        if (password == null) {
            return null;
        }
        // Encodes the chars to UTF-8 without an intermediate String, so the password itself never
        // becomes an immutable String.
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        // The finally wipes the byte copy and the encoder's buffer after the Base64 string is
        // built. Example: "abc" gives "YWJj".
        try {
            return java.util.Base64.getEncoder().encodeToString(raw);
        } finally {
            Arrays.fill(raw, (byte) 0);
            if (bytes.hasArray()) {
                Arrays.fill(bytes.array(), (byte) 0);
            }
        }
    }

    /**
     * @return the password of an obfuscated text; null for null or for a text that is not
     *         Base64
     */
    public static char[] deobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        byte[] raw;
        try {
            // This Base64 is this package's class, not java.util.Base64, so URL-safe and unpadded
            // text are accepted as well.
            raw = Base64.decode(obfuscated.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Bytes that are not valid UTF-8 decode to replacement characters instead of failing.
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(raw));
        char[] result = new char[chars.remaining()];
        chars.get(result);
        // Raw bytes and the decoder's char buffer are wiped. Only the returned array keeps the
        // password, and the caller can clear it with clear(char[]).
        Arrays.fill(raw, (byte) 0);
        if (chars.hasArray()) {
            Arrays.fill(chars.array(), '\0');
        }
        return result;
    }
}
