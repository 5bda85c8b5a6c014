/*
 * Mails the owner of a file link after someone uploads through that link. notifyUpload only hands
 * the work to the controller's IO executor and returns. sendNotification then loads the link,
 * works out its owner, looks up the owner's mail address and sends a plain-text mail that contains
 * the link URL. Runtime failures inside the background task are logged rather than thrown.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Tells the owner of a file link by mail that someone uploaded a file through the link and left
 * a name and mail address. The mail is sent in the background.
 */
public class UploadNotifier extends PFComponent {

    public UploadNotifier(Controller controller) {
        super(controller);
    }

    /**
     * @param fileLinkId
     *            the link the file was uploaded through
     * @param uploaderMail
     *            the mail address the uploader gave
     * @param uploaderName
     *            the name the uploader gave
     * @param fileName
     *            the uploaded file
     */
    public void notifyUpload(String fileLinkId, String uploaderMail, String uploaderName,
        String fileName)
    {
        // Returns before any lookup or mailing happens, so the upload request does not wait for
        // the database or the mail server.
        getController().getIOProvider().startIO(
            () -> sendNotification(fileLinkId, uploaderMail, uploaderName, fileName));
    }

    private void sendNotification(String fileLinkId, String uploaderMail, String uploaderName,
        String fileName)
    {
        try {
            DAOProvider daos = DAOProvider.getInstance(getController());
            FileLink link = daos.getFileLinkDAO().findByID(fileLinkId);
            // An unknown link id is logged as a warning and nothing is sent.
            if (link == null) {
                logWarning("Upload notification: file link " + fileLinkId + " not found");
                return;
            }
            // Upload links made from a folder's upload form have no creator: its owner is told.
            Account owner = StringUtils.isBlank(link.getAccountUsername())
                ? daos.getAccountDAO().findOwner(link.getFolderInfo())
                : daos.getAccountDAO().findByUsername(link.getAccountUsername());
            MailService mailService = MailService.getInstance(getController());
            String to = mailService.getEmailAddress(owner);
            // An owner without a mail address is logged only at fine level; this is not treated as
            // an error.
            if (to == null) {
                logFine("Upload notification: owner of link " + fileLinkId
                    + " has no mail address");
                return;
            }
            String subject = "New upload: " + fileName;
            String body = uploaderName + " (" + uploaderMail + ") uploaded the file \""
                + fileName + "\" through your file link.\n\n"
                + WebUrls.getFileLinkUrl(getController(), link) + "\n";
            // A false result is logged; there is no retry.
            if (!mailService.sendMail(to, subject, body)) {
                logWarning("Upload notification to " + to + " could not be sent");
            }
        } catch (RuntimeException e) {
            logWarning("Upload notification for link " + fileLinkId + " failed: " + e);
        }
    }
}
