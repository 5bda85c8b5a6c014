/*
 * Manages PNG images derived from avatars and from folder files, in directories under the
 * program's misc files location, one instance per Controller. Avatars are reduced to at most 512
 * px when stored and rescaled lazily per requested size; thumbnails are made lazily from the file
 * on disk. A derived file is regenerated when it is missing or older than its source by
 * modification time. Every write goes through a temporary file and a move, so readers see either
 * the old or the new image.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.Reject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Stores the avatars of accounts, groups and organizations and makes thumbnails of image files.
 * All images are PNG files below the program's data folder:
 * <ul>
 * <li>avatars/&lt;key&gt;.png: the avatar as uploaded (at most {@value #MAX_AVATAR_SIZE} px),</li>
 * <li>avatars/scaled/&lt;key&gt;_&lt;size&gt;.png: the avatar in a requested size,</li>
 * <li>thumbnails/&lt;key&gt;_&lt;size&gt;.png: thumbnails of files, remade when the file
 * changes.</li>
 * </ul>
 * The key is a hash of the OID (or folder and file name), so any OID gives a safe file name.
 */
public class ImageManager extends PFComponent {

    /**
     * Keyed weakly by controller, so an instance can be dropped once its Controller is no longer
     * referenced elsewhere; all access goes through the synchronized getInstance because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<Controller, ImageManager> INSTANCES = new WeakHashMap<>();

    /** Largest stored avatar edge in pixels. */
    static final int MAX_AVATAR_SIZE = 512;

    /**
     * Bounds applied by clamp to every requested size: a request for 0 px gives 16 px and one for
     * 5000 px gives 1024 px.
     */
    private static final int MIN_SIZE = 16;
    private static final int MAX_SIZE = 1024;
    private static final int DOWNLOAD_TIMEOUT_MS = 15_000;
    private static final String PNG = "png";

    private final Path avatarDir;
    private final Path scaledAvatarDir;
    private final Path thumbnailDir;

    private ImageManager(Controller controller) {
        super(controller);
        Path base = Controller.getMiscFilesLocation();
        avatarDir = base.resolve("avatars");
        scaledAvatarDir = avatarDir.resolve("scaled");
        thumbnailDir = base.resolve("thumbnails");
    }

    /**
     * @param controller
     * @return the image manager of the controller.
     */
    public static synchronized ImageManager getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // computeIfAbsent calls the private constructor once per controller; later calls return
        // that same instance.
        return INSTANCES.computeIfAbsent(controller, ImageManager::new);
    }

    // Avatars ****************************************************************

    /**
     * @param oid
     *            the OID of an account, group or organization
     * @return true if an avatar is stored for it.
     */
    public boolean hasAvatar(String oid) {
        // Only the stored original counts; scaled copies alone do not make this true.
        return Files.exists(originalAvatar(oid));
    }

    /**
     * Stores an image as the avatar of an OID, replacing any earlier one. The image is scaled
     * down to at most {@value #MAX_AVATAR_SIZE} px and stored as PNG.
     *
     * @param source
     *            an image file in a format the JDK reads (PNG, JPEG, GIF, BMP)
     * @param oid
     * @throws IOException
     *             if the source is no readable image or cannot be stored
     */
    public void storeAvatar(Path source, String oid) throws IOException {
        Reject.ifBlank(oid, "OID is blank");
        // Reading happens before anything is deleted, so an unreadable source throws and leaves
        // the previous avatar and its scaled copies untouched.
        BufferedImage image = ImageIO.read(source.toFile());
        // ImageIO.read returns null, rather than throwing, for a file in a format it has no reader
        // for.
        if (image == null) {
            throw new IOException("Not a readable image: " + source.getFileName());
        }
        // Scaled copies are removed before the new original is written, so every size is remade
        // from the new original on the next getAvatar instead of relying on modification times
        // alone.
        deleteScaledAvatars(oid);
        writePng(scaleToFit(image, MAX_AVATAR_SIZE), originalAvatar(oid));
    }

    /**
     * Downloads an image and stores it as the avatar of an OID.
     *
     * @param url
     *            where to get the image
     * @param oid
     * @throws FileNotFoundException
     *             if the URL has no image (HTTP 404)
     * @throws IOException
     *             if the download or storing fails
     */
    public void downloadAvatar(URL url, String oid) throws IOException {
        // The download goes to a temporary file first because storeAvatar reads from a path; the
        // outer finally removes it whether or not storing succeeds.
        Path temp = Files.createTempFile("avatar", ".download");
        try {
            URLConnection con = url.openConnection();
            con.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            con.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Only HTTP(S) connections have a disconnect; other schemes such as file: have
                // nothing to release here.
                if (con instanceof HttpURLConnection) {
                    ((HttpURLConnection) con).disconnect();
                }
            }
            // Runs after the stream is closed, so storeAvatar sees the complete downloaded file; a
            // body that is no image fails there with IOException.
            storeAvatar(temp, oid);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Removes the avatar of an OID (all sizes). Does nothing if there is none.
     *
     * @param oid
     * @throws IOException
     *             if a file cannot be deleted
     */
    public void deleteAvatar(String oid) throws IOException {
        // Scaled copies go first; if one cannot be deleted, the IOException leaves the original in
        // place.
        deleteScaledAvatars(oid);
        Files.deleteIfExists(originalAvatar(oid));
    }

    /**
     * @param oid
     * @param size
     *            the edge length in pixels (16 - 1024)
     * @return the avatar scaled to fit the size. The path does not exist if the OID has no
     *         avatar or it cannot be scaled.
     */
    public Path getAvatar(String oid, int size) {
        // The clamped edge becomes part of the file name, so requests for 2000 and for 1024 share
        // the same _1024 file.
        int edge = clamp(size);
        Path original = originalAvatar(oid);
        Path scaled = scaledAvatarDir.resolve(key(oid) + "_" + edge + "." + PNG);
        if (Files.notExists(original)) {
            // With no original, the scaled path is returned without creating anything.
            return scaled;
        }
        try {
            // Regenerates only when the scaled file is missing or older than the original; errors
            // are logged and the path is still returned, so callers must check that it exists.
            if (isOutdated(scaled, original)) {
                BufferedImage image = ImageIO.read(original.toFile());
                if (image != null) {
                    writePng(scaleToFit(image, edge), scaled);
                }
            }
        } catch (IOException e) {
            logWarning("Unable to scale avatar of " + oid + ": " + e);
        }
        return scaled;
    }

    /**
     * @param oid
     * @return the time (ms) the avatar was stored, -1 if there is none.
     */
    public long getAvatarLastModified(String oid) {
        try {
            Path original = originalAvatar(oid);
            // Milliseconds since the epoch, usable directly as a last-modified value; an I/O error
            // is treated like a missing avatar.
            return Files.exists(original) ? Files.getLastModifiedTime(original).toMillis() : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    // Thumbnails *************************************************************

    /**
     * @param fileInfo
     *            an image file of a folder
     * @param size
     *            the edge length in pixels (16 - 1024)
     * @return the thumbnail, made or remade if needed. The path does not exist if the file is no
     *         image the JDK can read.
     * @throws FileNotFoundException
     *             if the file is not on disk
     * @throws IOException
     *             if the thumbnail cannot be written
     */
    public Path getThumbnail(FileInfo fileInfo, int size) throws IOException {
        Reject.ifNull(fileInfo, "FileInfo");
        // Resolves the actual disk file through the folder repository; a null result or anything
        // that is not a regular file counts as not found.
        Path original = fileInfo.getDiskFile(getController().getFolderRepository());
        if (original == null || !Files.isRegularFile(original)) {
            throw new FileNotFoundException("File not found: " + fileInfo.getRelativeName());
        }
        int edge = clamp(size);
        // The key hashes folder ID and relative name together, e.g. "F1/pics/a.jpg", so equal
        // names in different folders get different thumbnails.
        Path thumbnail = thumbnailDir.resolve(
            key(fileInfo.getFolderInfo().getId() + "/" + fileInfo.getRelativeName()) + "_"
                + edge + "." + PNG);
        if (isOutdated(thumbnail, original)) {
            BufferedImage image;
            try {
                // Damaged data can make image readers throw runtime exceptions as well as
                // IOException, so both are caught and treated like an unreadable image.
                image = ImageIO.read(original.toFile());
            } catch (IOException | RuntimeException e) {
                // Damaged or unsupported image data.
                logFine("No thumbnail for " + fileInfo.getRelativeName() + ": " + e);
                image = null;
            }
            if (image == null) {
                // Removes a thumbnail left from an earlier readable version of the file, so the
                // returned path does not exist and callers can tell there is no image.
                Files.deleteIfExists(thumbnail);
                return thumbnail;
            }
            writePng(scaleToFit(image, edge), thumbnail);
        }
        return thumbnail;
    }

    // Internal ***************************************************************

    private Path originalAvatar(String oid) {
        return avatarDir.resolve(key(oid) + "." + PNG);
    }

    private void deleteScaledAvatars(String oid) throws IOException {
        // No scaled directory means no copies were ever made, and newDirectoryStream would throw
        // on a missing directory.
        if (Files.notExists(scaledAvatarDir)) {
            return;
        }
        // The glob matches every size of this key, e.g. <key>_16.png and <key>_512.png; the key is
        // hex only, so it adds no glob metacharacters.
        try (DirectoryStream<Path> scaled = Files.newDirectoryStream(scaledAvatarDir,
            key(oid) + "_*." + PNG))
        {
            for (Path p : scaled) {
                Files.deleteIfExists(p);
            }
        }
    }

    private static boolean isOutdated(Path derived, Path source) throws IOException {
        // Equal modification times count as up to date; only a derived file strictly older than
        // its source is remade.
        return Files.notExists(derived)
            || Files.getLastModifiedTime(derived).compareTo(Files.getLastModifiedTime(source)) < 0;
    }

    /**
     * Writes to a temporary file first, so a reader never sees half a file.
     */
    private static void writePng(BufferedImage image, Path target) throws IOException {
        // Creating the temporary file in the target's own directory keeps the move on one file
        // system, which ATOMIC_MOVE needs.
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), "img", ".tmp");
        try {
            // ImageIO.write returns false instead of throwing when no writer exists for the
            // format.
            if (!ImageIO.write(image, PNG, temp.toFile())) {
                throw new IOException("No PNG writer available");
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Scales the image down (never up) so that its longer edge is at most maxEdge.
     */
    private static BufferedImage scaleToFit(BufferedImage image, int maxEdge) {
        int w = image.getWidth();
        int h = image.getHeight();
        // The factor is capped at 1, so images are never enlarged: 2000x1000 with maxEdge 512
        // gives 0.256 and 512x256, while 100x50 stays 100x50.
        double factor = Math.min(1.0, (double) maxEdge / Math.max(w, h));
        // Each edge is at least 1 px, so a 4000x2 image at edge 16 becomes 16x1 rather than 16x0.
        int newW = Math.max(1, (int) Math.round(w * factor));
        int newH = Math.max(1, (int) Math.round(h * factor));
        // Always redrawn into an ARGB image, even at factor 1, so transparency survives and the
        // PNG writer always gets the same pixel type.
        BufferedImage scaled = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, newW, newH, null);
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        return scaled;
    }

    private static int clamp(int size) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    }

    /**
     * Uses the first 20 of the 32 SHA-256 bytes, giving a 40-character lower-case hex name; the
     * same input always yields the same key, and a null name throws NullPointerException.
     */
    private static String key(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(name.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(40);
            for (int i = 0; i < 20; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is in every JRE.
            throw new IllegalStateException(e);
        }
    }
}
