/*
 * Converts licence keys to and from UTF-8 properties files through one shared instance that holds
 * no state. load reads each key field by its property name, parses the counts with
 * Integer.parseInt and the dates as ISO-8601 instants, and returns null rather than throwing for a
 * missing file, a missing type or any read or parse failure. store writes the same property names
 * back and leaves out null values, so load can read a stored key again.
 */
package de.prinonor.powerfolder.pro.loader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes licence key files (properties files).
 */
public class LicenseKeyLoader {

    private static final Logger LOG = Logger.getLogger(LicenseKeyLoader.class.getName());
    /**
     * The loader has no fields, so this one eager instance can be shared by all callers.
     */
    private static final LicenseKeyLoader INSTANCE = new LicenseKeyLoader();

    private LicenseKeyLoader() {
    }

    public static LicenseKeyLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @param file
     *            a key file
     * @return the key, or null if the file is missing or no key file
     */
    public LicenseKey load(Path file) {
        // A directory or a missing path counts as no key: the result is null and nothing is
        // logged.
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            LicenseKey key = new LicenseKey();
            key.setKeyId(p.getProperty("keyId"));
            String type = p.getProperty("type");
            // A key without a type is rejected here, before the enum lookup, because valueOf would
            // throw on a null name.
            if (type == null || type.isBlank()) {
                LOG.warning("No license key type in " + file);
                return null;
            }
            key.setType(LicenseKey.LicenseKeyType.valueOf(type.trim()));
            key.setEmail(p.getProperty("email"));
            key.setSerial(p.getProperty("serial"));
            key.setOrderNumber(p.getProperty("orderNumber"));
            // A missing count defaults to "0". A value such as " 10 " is trimmed and gives 10,
            // while "ten" throws NumberFormatException and ends in the catch below.
            key.setServers(Integer.parseInt(p.getProperty("servers", "0").trim()));
            key.setUsers(Integer.parseInt(p.getProperty("users", "0").trim()));
            key.setValidFrom(parseDate(p.getProperty("validFrom")));
            key.setValidTo(parseDate(p.getProperty("validTo")));
            key.setSignature(p.getProperty("signature"));
            return key;
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so an unknown type name from valueOf or a malformed
            // date from Instant.parse also ends here and the file yields null.
            LOG.log(Level.WARNING, "Unable to read license key from " + file + ": " + e, e);
            return null;
        }
    }

    /**
     * Writes the key to the file.
     *
     * @throws IOException
     *             if the file cannot be written
     */
    public void store(LicenseKey key, Path file) throws IOException {
        Properties p = new Properties();
        p.setProperty("keyId", key.getKeyId());
        set(p, "type", key.getType() != null ? key.getType().name() : null);
        set(p, "email", key.getEmail());
        set(p, "serial", key.getSerial());
        set(p, "orderNumber", key.getOrderNumber());
        p.setProperty("servers", String.valueOf(key.getServers()));
        p.setProperty("users", String.valueOf(key.getUsers()));
        set(p, "validFrom", formatDate(key.getValidFrom()));
        set(p, "validTo", formatDate(key.getValidTo()));
        set(p, "signature", key.getSignature());
        // A bare file name has no parent, and only then is directory creation skipped.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            p.store(out, "License key");
        }
    }

    private static void set(Properties p, String name, String value) {
        if (value != null) {
            p.setProperty(name, value);
        }
    }

    /**
     * Writes the ISO-8601 instant text that parseDate reads back with Instant.parse, so the dates
     * of a stored key round-trip.
     */
    private static String formatDate(Date date) {
        return date != null ? date.toInstant().toString() : null;
    }

    private static Date parseDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return Date.from(Instant.parse(value.trim()));
    }
}
