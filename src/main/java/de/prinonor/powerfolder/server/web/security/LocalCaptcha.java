/*
 * Issues and checks image CAPTCHAs without outside services. writeChallenge draws a random code
 * with render, stores the code and its issue time as a Challenge in the session, and writes the
 * PNG. verifyAnswer later takes that Challenge out of the session and compares it with the answer.
 * isAvailable renders one test image on its first call and caches the outcome in a static flag.
 * CaptchaDifficulty decides code length, noise lines and letter rotation.
 */
package de.prinonor.powerfolder.server.web.security;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The built-in image CAPTCHA (provider {@code local}): no third party is involved. A challenge
 * is a PNG with a random code drawn with java.awt in the JDK's logical sans-serif font; the
 * expected answer is kept in the HTTP session and can be checked once.
 * <p>
 * If this JVM cannot render text (e.g. no font is installed for the logical font), the local
 * CAPTCHA is unavailable and {@link CaptchaUtil} fails open.
 */
public final class LocalCaptcha {

    private static final Logger LOG = Logger.getLogger(LocalCaptcha.class.getName());

    /**
     * Session attribute that holds the pending challenge.
     */
    static final String SESSION_ATTRIBUTE = "LocalCaptcha.challenge";

    /**
     * A challenge older than this is refused.
     */
    private static final long CHALLENGE_VALIDITY_MS = 10L * 60L * 1000L;

    /**
     * Characters of the code. Look-alikes (0/O, 1/I/L, 2/Z, 5/S, 8/B) are left out.
     */
    private static final char[] ALPHABET = "ACDEFGHJKMNPQRTUVWXY34679".toCharArray();

    /**
     * render lays the code out in this 200 by 70 image; its character slots and baselines are
     * derived from these sizes.
     */
    private static final int WIDTH = 200;
    private static final int HEIGHT = 70;

    /**
     * One shared SecureRandom supplies the code and all drawing jitter; SecureRandom instances can
     * be used from several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * null until the first isAvailable call; volatile, so other threads see the result once one
     * thread has stored it.
     */
    private static volatile Boolean available;

    /**
     * How hard the image is to read: the code length and the amount of distortion.
     */
    public enum CaptchaDifficulty {
        /**
         * The three values are length, noise lines and maximum rotation in radians: EASY turns
         * each letter by up to 0.10 radians either way, HARD by up to 0.40.
         */
        EASY(4, 2, 0.10),
        MEDIUM(5, 6, 0.25),
        HARD(6, 12, 0.40);

        private final int length;
        private final int noiseLines;
        private final double maxRotation;

        CaptchaDifficulty(int length, int noiseLines, double maxRotation) {
            this.length = length;
            this.noiseLines = noiseLines;
            this.maxRotation = maxRotation;
        }

        /**
         * @param value
         *            the setting value ("easy", "medium", "hard"; any case)
         * @return the difficulty, {@link #MEDIUM} for a blank or unknown value.
         */
        public static CaptchaDifficulty fromString(String value) {
            if (value == null || value.trim().isEmpty()) {
                return MEDIUM;
            }
            try {
                // The input is trimmed and upper-cased first, so " Hard " gives HARD.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return MEDIUM;
            }
        }
    }

    /**
     * The code and the time it was issued, stored in the session.
     */
    private static final class Challenge implements Serializable {
        /**
         * The Challenge is Serializable so that a container that saves or moves sessions can store
         * it.
         */
        private static final long serialVersionUID = 1L;
        private final String answer;
        private final long created;

        private Challenge(String answer, long created) {
            this.answer = answer;
            this.created = created;
        }
    }

    private LocalCaptcha() {
    }

    /**
     * @return true if this JVM can render the challenge image. Checked once by rendering a test
     *         image.
     */
    public static boolean isAvailable() {
        Boolean result = available;
        if (result == null) {
            // The second read inside the lock stops two threads from both running probe.
            synchronized (LocalCaptcha.class) {
                result = available;
                if (result == null) {
                    result = probe();
                    available = result;
                }
            }
        }
        return result;
    }

    private static boolean probe() {
        // The property is set only when it was not set before, and it takes effect only if AWT has
        // not yet been initialised in this JVM.
        if (System.getProperty("java.awt.headless") == null) {
            // A server has no display.
            System.setProperty("java.awt.headless", "true");
        }
        try {
            BufferedImage image = render("TEST", CaptchaDifficulty.EASY);
            // Writing to a null stream still runs the PNG encoder, so a failure there also marks
            // the CAPTCHA unavailable.
            ImageIO.write(image, "png", OutputStream.nullOutputStream());
            return true;
        } catch (Throwable t) {
            // AWT fails with errors (e.g. missing font configuration), not only exceptions.
            LOG.log(Level.WARNING, "Local CAPTCHA image cannot be rendered: " + t, t);
            return false;
        }
    }

    /**
     * Creates a new challenge, stores its answer in the request's session (replacing any earlier
     * one) and writes the image as PNG.
     *
     * @param request
     *            the request; a session is created if needed
     * @param out
     *            receives the PNG
     * @param difficulty
     *            the difficulty, null for {@link CaptchaDifficulty#MEDIUM}
     * @throws IOException
     *             if the image cannot be written
     */
    public static void writeChallenge(HttpServletRequest request, OutputStream out,
        CaptchaDifficulty difficulty) throws IOException
    {
        CaptchaDifficulty d = difficulty != null ? difficulty : CaptchaDifficulty.MEDIUM;
        // render runs before the session is touched, so if drawing fails the earlier challenge
        // stays in place.
        String answer = randomCode(d.length);
        BufferedImage image = render(answer, d);
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE,
            new Challenge(answer, System.currentTimeMillis()));
        ImageIO.write(image, "png", out);
    }

    /**
     * Checks an answer against the challenge in the session. A challenge can be answered only
     * once: it is removed by this check, right or wrong.
     *
     * @param request
     * @param answer
     *            the user's answer (case and surrounding blanks do not matter)
     * @return true if the answer matches a challenge issued less than 10 minutes ago.
     */
    public static boolean verifyAnswer(HttpServletRequest request, String answer) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        Object stored = session.getAttribute(SESSION_ATTRIBUTE);
        // The challenge is removed before anything is compared, so every call, even one with a
        // null answer, uses it up, and each challenge allows one guess.
        session.removeAttribute(SESSION_ATTRIBUTE);
        if (!(stored instanceof Challenge) || answer == null) {
            return false;
        }
        Challenge challenge = (Challenge) stored;
        // Only the age is checked here: a code issued 9 minutes ago passes, one issued 11 minutes
        // ago fails even if typed correctly.
        if (System.currentTimeMillis() - challenge.created > CHALLENGE_VALIDITY_MS) {
            return false;
        }
        // Codes are built only from upper-case ALPHABET characters, so upper-casing the input
        // makes " ac d7 " match ACD7.
        String given = answer.trim().replace(" ", "").toUpperCase(Locale.ROOT);
        return challenge.answer.equals(given);
    }

    private static String randomCode(int length) {
        char[] code = new char[length];
        for (int i = 0; i < length; i++) {
            code[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        }
        return new String(code);
    }

    private static BufferedImage render(String code, CaptchaDifficulty d) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(245, 245, 240));
            g.fillRect(0, 0, WIDTH, HEIGHT);

            // Noise lines behind the text.
            for (int i = 0; i < d.noiseLines; i++) {
                g.setColor(randomColor(120, 200));
                g.setStroke(new BasicStroke(1f + RANDOM.nextFloat() * 1.5f));
                g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT),
                    RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
            }

            Font font = new Font(Font.SANS_SERIF, Font.BOLD, 36);
            // Each character gets an equal slot of the width minus a 10-pixel margin on each side.
            // MEDIUM's 5 characters get 36 pixels each, so the last one starts between 154 and
            // 162.
            int slot = (WIDTH - 20) / code.length();
            for (int i = 0; i < code.length(); i++) {
                double angle = (RANDOM.nextDouble() * 2 - 1) * d.maxRotation;
                g.setFont(font.deriveFont(AffineTransform.getRotateInstance(angle)));
                g.setColor(randomColor(20, 100));
                int x = 10 + i * slot + RANDOM.nextInt(Math.max(1, slot / 4));
                // nextInt(12) - 6 gives -6 to 5, so the baseline lies between 39 and 50.
                int y = 45 + RANDOM.nextInt(12) - 6;
                g.drawString(String.valueOf(code.charAt(i)), x, y);
            }

            // Noise lines across the text for the harder levels.
            for (int i = 0; i < d.noiseLines / 3; i++) {
                // Integer division gives no crossing lines for EASY (2 / 3), two for MEDIUM and
                // four for HARD.
                g.setColor(randomColor(60, 140));
                g.setStroke(new BasicStroke(1.5f));
                g.drawLine(0, RANDOM.nextInt(HEIGHT), WIDTH, RANDOM.nextInt(HEIGHT));
            }
        } finally {
            // dispose in finally frees the graphics context even if drawing throws.
            g.dispose();
        }
        return image;
    }

    private static Color randomColor(int min, int max) {
        // nextInt(range) yields min to max - 1 per channel, so text (20-99) stays darker than the
        // background (245) and the back noise lines (120-199); max must exceed min.
        int range = max - min;
        return new Color(min + RANDOM.nextInt(range), min + RANDOM.nextInt(range),
            min + RANDOM.nextInt(range));
    }
}
