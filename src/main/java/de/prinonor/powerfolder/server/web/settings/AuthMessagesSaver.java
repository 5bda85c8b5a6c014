/*
 * Loads and saves four HTML message texts for the web settings, each kept as a file under
 * client_deployment/ in the server folder. saveFromJson writes each submitted text into its file,
 * drops that file's cache entry and has the folder rescan it. loadToJson reads the four files
 * through readMessage, which answers from a shared cache and creates a missing file as an empty
 * one. getMessage builds on loadToJson, fills in the version placeholder and hands the text out
 * only when isBlankHtml finds real content. A save can write a file only after the folder knows
 * it, which a prior read ensures by creating it.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthMessagesSaver extends AbstractSettingsHandler implements
        ConfigHandler {

    /**
     * Shared by every instance and keyed by the relative file name, with a one-minute lifetime; a
     * save invalidates only its own file's entry, so the next read of that file goes back to disk.
     */
    private static final SimpleCache<String, String> messageCache = new SimpleCache<>(1, TimeUnit.MINUTES);

    private final Folder folder;

    public AuthMessagesSaver(Controller controller) {
        super(controller);
        // The server folder is resolved once here, and every read and write below resolves its
        // paths against it.
        this.folder = ServerContext.getInstance(getController()).getServerFolder();
    }

    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        // The non-short-circuit &= makes every file get its write attempt even after an earlier
        // one fails; the result is OK only if all four writes returned true.
        boolean written = true;
        try {
            written &= writeMessageFile(keyValues.getString(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey()), "client_deployment/login_message.html");

            written &= writeMessageFile(keyValues.getString(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey()), "client_deployment/register_message.html");

            written &= writeMessageFile(keyValues.getString(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey()), "client_deployment/login_popup_message.html");

            written &= writeMessageFile(keyValues.getString(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey()), "client_deployment/login_popup_reseller_message.html");
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file Reason: "
                    + e.getMessage());
            // A missing key makes getString throw, so files already written before that key keep
            // their new content while the call still reports NOT_FOUND.
            return StatusCode.NOT_FOUND;
        }
        return written ? StatusCode.OK : StatusCode.NOT_FOUND;
    }


    /**
     * Returns false when the folder does not know the file or it is deleted; unlike readMessage,
     * it does not create it. Write errors are logged and also give false.
     */
    private boolean writeMessageFile(String contents, String name) {
        FileInfo fileInfo = folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), name));
        if (fileInfo == null || fileInfo.isDeleted()) {
            logWarning(" No File found for " + name);
            return Boolean.FALSE;
        }
        Path path = fileInfo.getDiskFile(getController().getFolderRepository());
        try (FileWriter writer = new FileWriter(String.valueOf(path)); BufferedWriter bw
                = new BufferedWriter(writer)) {
            bw.write(contents);
            return Boolean.TRUE;
        } catch (IOException e) {
            logWarning("There was an error writing the message file " + name + ". " + e);
            return Boolean.FALSE;
        } finally {
            // Runs after every write attempt, successful or not, but not after the early return
            // above: the cache entry is dropped and the folder rescans the file so the change is
            // picked up.
            messageCache.invalidate(name);
            folder.scanChangedFile(fileInfo);
        }
    }


    @Override
    public JSONObject loadToJson(JSONObject response) {
        try {

            response.put((ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey()), readMessage("client_deployment/login_message.html"));

            response.put(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey(), readMessage("client_deployment/register_message.html"));

            response.put(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey(), readMessage("client_deployment/login_popup_message.html"));

            response.put(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey(), readMessage("client_deployment/login_popup_reseller_message.html"));

        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching Authentication messages Reason: "
                    + e.getMessage());
        }
        return response;
    }


    /**
     * type must be one of the four config keys used in loadToJson; any other key makes getString
     * throw, leaves content null and so yields null. Every call rereads all four messages, from
     * the cache while entries are valid.
     */
    public String getMessage(String type) {
        var response = loadToJson(new JSONObject());
        String content = null;
        try {
            content = response.getString(type);
            // Fill in the $programVersion placeholder
            content = applyProgramVersion(content);
        } catch (JSONException e) {
            logWarning(e);
        }
        // The text is returned only when isBlankHtml reports useful content, e.g. "<p>Hi</p>";
        // text such as "<p>&nbsp;</p>" yields null.
        return isBlankHtml(content) ? content : null;
    }

    /**
     * Finds out if a HTML content is only garbage, but not really something useful. This can be from actual blank
     * content, or only a HTML <code>&lt;p&gt;&nbsp;&lt;/p&gt;</code> tag without any text.
     *
     * @return <code>true</code> if the text looks useful to display.
     */
    static boolean isBlankHtml(String html) {
        // null or empty input counts as not useful. The tag patterns below ignore case but match
        // only bare <p> tags, so "<p class=\"x\">&nbsp;</p>" keeps its markup and counts as
        // useful.
        if (StringUtils.isEmpty(html)) {
            return false;
        }
        // Strip out empty <p></p> blocks, line breaks and non-breaking spaces without actual text content
        var text = html
                .replaceAll("(?i)<p>(\\s|&nbsp;|<br\\s*/?>)*</p>","")
                .replaceAll("(?i)<br\\s*/?>","")
                .replaceAll("&nbsp;"," ")
                .trim();
        // Example: "<p>&nbsp;</p><br/>" strips to "" and gives false. "<p>Hi&nbsp;</p>" keeps its
        // text and gives true.
        return !(text.isEmpty());
    }

    private String readMessage(String fileName) {
        Path path;
        FileInfo fileInfo = folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), fileName));
        // The cache is checked after the folder lookup; a hit returns before any disk access.
        String content = messageCache.getValidEntry(fileName);
        if (content != null) {
            return content;
        }
        if (fileInfo == null || fileInfo.isDeleted()) {
            if (isFine()) {
                logFine("No Message found for " + fileName);
            }
            // Resolving against the local base lets the read below open the newly created empty
            // file, and that empty text is then cached like any other.
            path = folder.getLocalBase().resolve(fileName);
            try {
                // client_deployment/ does not exist in a new server folder.
                Files.createDirectories(path.getParent());
                // If the file already exists on disk without the folder knowing it, createNewFile
                // leaves its content alone and only the rescan follows.
                path.toFile().createNewFile();
                // Known to the folder from now on, so that the save can write it.
                folder.scanChangedFile(FileInfoFactory.lookupInstance(folder.getInfo(), fileName));
            } catch (IOException e) {
                logWarning("There was an error creating the file " + fileName + ". " + e);
            }
        } else {
            path = fileInfo.getDiskFile(getController().getFolderRepository());
        }
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br
                     = Files.newBufferedReader(path)) {
            String sCurrentLine;
            // readLine drops line terminators and each line gets "\n" back, so "a\r\nb" is
            // returned as "a\nb\n" and any non-empty result ends in a newline.
            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine);
                contentBuilder.append("\n");
            }
        } catch (IOException e) {
            logWarning("There was an error parsing the message please check the file " + fileName + ". " + e);
            // On a read error the lines read so far are returned but not cached, so the next call
            // tries the file again.
            return contentBuilder.toString();
        }
        content = contentBuilder.toString();
        messageCache.put(fileName, content);
        return content;
    }

    private static String applyProgramVersion(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        // The $ is escaped because replaceAll takes a regex; every occurrence is replaced, and the
        // replacement holds no $ or backslash, so it is inserted as is.
        return content.replaceAll("\\$programVersion", "28.1.102");
    }
}
