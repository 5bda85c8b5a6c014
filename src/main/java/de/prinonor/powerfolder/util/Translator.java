/*
 * Chooses a language for a request or account and serves texts from the matching properties
 * bundle, filling in arguments with MessageFormat. findOrCreate settles the language by a fixed
 * order of sources, caches one Translator per language in a shared map and stores it in the
 * request, where getLanguage later reads it back. Every language code passes through normalize, so
 * only the primary subtag counts, and isSupported checks it against LANGUAGES. The server default
 * lives in a volatile static written by setDefaultLanguage and read by getDefaultLanguage.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.security.Account;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts of the program in one language, read from the properties bundle
 * {@code translation/translation[_<language>].properties} on the class path (the file without
 * suffix holds the English texts and is the fallback of every language).
 * <p>
 * In Velocity contexts a translator is put as "t": {@code $t.get("general.email")}.
 */
public final class Translator {

    private static final Logger LOG = Logger.getLogger(Translator.class.getName());

    /** Base name of the bundle on the class path. */
    private static final String BUNDLE = "translation.translation";

    /** The languages that have a bundle, the first is the fallback. */
    private static final List<String> LANGUAGES = List.of("en");

    /** Request attribute holding the translator found for the request. */
    private static final String REQUEST_ATTRIBUTE = Translator.class.getName();

    /**
     * One translator per normalized language code, shared by all threads and created on first use
     * by findOrCreate.
     */
    private static final Map<String, Translator> TRANSLATORS = new ConcurrentHashMap<>();
    /**
     * Null means no supported default was set; getDefaultLanguage then uses the system language or
     * the first entry of LANGUAGES.
     */
    private static volatile String defaultLanguage;

    private final String language;
    private final ResourceBundle bundle;

    private Translator(String language) {
        this.language = language;
        // The no-fallback control keeps ResourceBundle from trying the JVM's default locale when a
        // language file is missing, so the only fallback is the parent chain ending in the file
        // without suffix.
        this.bundle = ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag(language),
            Translator.class.getClassLoader(),
            ResourceBundle.Control.getNoFallbackControl(
                ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * Finds the translator for the account's language, else the request's language (the
     * browser's Accept-Language), else the given default language, else the server's default
     * ({@link #setDefaultLanguage(String)}), else English - the first of these that has a
     * bundle. The translator is kept in the request, so that {@link #getLanguage(
     * HttpServletRequest)} answers its language afterwards.
     *
     * @param request
     *            the current request, may be null
     * @param defaultLanguage
     *            the server's default language code (e.g. "de"), may be null or blank
     * @param account
     *            the account the texts are for, may be null
     */
    public static Translator findOrCreate(HttpServletRequest request, String defaultLanguage,
        Account account)
    {
        String lang = null;
        // An account language without a bundle does not end the search: the request's locales are
        // tried next.
        if (account != null && isSupported(account.getLanguage())) {
            lang = normalize(account.getLanguage());
        } else if (request != null) {
            lang = languageOf(request);
        }
        if (lang == null && isSupported(defaultLanguage)) {
            lang = normalize(defaultLanguage);
        }
        if (lang == null) {
            lang = getDefaultLanguage();
        }
        // computeIfAbsent builds the bundle at most once per language; with LANGUAGES holding only
        // "en", every call currently returns the same translator.
        Translator translator = TRANSLATORS.computeIfAbsent(lang, Translator::new);
        if (request != null) {
            // Stored so that a later getLanguage(request) in the same request answers this
            // language without repeating the lookup.
            request.setAttribute(REQUEST_ATTRIBUTE, translator);
        }
        return translator;
    }

    /**
     * @return the language of the translator found for this request, else the first supported
     *         language the browser accepts, else the server's default language
     */
    public static String getLanguage(HttpServletRequest request) {
        if (request != null) {
            Object found = request.getAttribute(REQUEST_ATTRIBUTE);
            // Present only if findOrCreate ran for this request; otherwise the browser's locales
            // are scanned again.
            if (found instanceof Translator translator) {
                return translator.language;
            }
            String lang = languageOf(request);
            if (lang != null) {
                return lang;
            }
        }
        return getDefaultLanguage();
    }

    /**
     * @return the account's language if it has a bundle, else {@link #getLanguage(
     *         HttpServletRequest)}
     */
    public static String getLanguage(HttpServletRequest request, Account account) {
        if (account != null && isSupported(account.getLanguage())) {
            return normalize(account.getLanguage());
        }
        return getLanguage(request);
    }

    /**
     * @return the codes of the languages that have texts, e.g. ["en"]
     */
    public static List<String> getLanguagesList() {
        return new ArrayList<>(LANGUAGES);
    }

    /**
     * @return true if texts exist in that language (code like "de"; "de-CH" counts as "de")
     */
    public static boolean isSupported(String language) {
        return language != null && LANGUAGES.contains(normalize(language));
    }

    /**
     * Sets the server's default language. A language without texts (or blank, meaning the
     * system's) makes the system language the default if it has texts, else English.
     */
    public static void setDefaultLanguage(String language) {
        defaultLanguage = isSupported(language) ? normalize(language) : null;
    }

    private static String getDefaultLanguage() {
        // Read once into a local so a concurrent setDefaultLanguage cannot change the value
        // between the null check and the return.
        String lang = defaultLanguage;
        if (lang != null) {
            return lang;
        }
        String system = Locale.getDefault().getLanguage();
        return isSupported(system) ? normalize(system) : LANGUAGES.get(0);
    }

    private static String languageOf(HttpServletRequest request) {
        Enumeration<Locale> locales = request.getLocales();
        // getLocales gives the Accept-Language entries in order of preference, and the first one
        // with a bundle wins: "fr, en" gives "en" while only "en" is listed.
        while (locales != null && locales.hasMoreElements()) {
            String lang = locales.nextElement().getLanguage();
            if (isSupported(lang)) {
                return normalize(lang);
            }
        }
        return null;
    }

    private static String normalize(String language) {
        // Trims, lowercases and keeps only the part before the first dash or underscore: " de_CH "
        // becomes "de"; a leading dash is kept, since dash must be greater than 0.
        String l = language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = l.indexOf('-');
        return dash > 0 ? l.substring(0, dash) : l;
    }

    /**
     * @return the text of the key; the key itself if there is no such text
     */
    public String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            LOG.fine("No text for key " + key + " (" + language + ")");
            return key;
        }
    }

    /**
     * @return the text of the key with {0}, {1}, ... replaced by the arguments (MessageFormat:
     *         a quote in the text is written twice); the key itself if there is no such text
     */
    public String get(String key, Object... args) {
        String text = get(key);
        // A text that was not found comes back as the unformatted key; with no arguments the text
        // also skips MessageFormat, so doubled quotes stay doubled.
        if (args == null || args.length == 0 || text.equals(key)) {
            return text;
        }
        try {
            // Numbers are formatted for the translator's locale: "{0} files" with 1200 gives
            // "1,200 files" in English.
            return new MessageFormat(text, Locale.forLanguageTag(language)).format(args);
        } catch (IllegalArgumentException e) {
            // A text that is not a valid pattern, such as one with an unmatched brace, is returned
            // as it is instead of failing the caller.
            LOG.warning("Malformed text for key " + key + ": " + e);
            return text;
        }
    }

    @Override
    public String toString() {
        return "Translator[" + language + "]";
    }
}
