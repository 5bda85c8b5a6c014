/*
 * Removes an account's devices that are offline and last connected more than a configured number
 * of months ago, then optionally emails the owner a list of the removed devices. needsAction and
 * apply use the same age and online tests, with a threshold recomputed from the current time on
 * each call. needsAction stops at the first match, while apply walks all devices. Removal goes
 * through the DeviceService from the remote service registry, and only devices whose deletion
 * completed without an exception are reported in the mail.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

public class InactiveDeviceRemover extends AccountChecker {

    public InactiveDeviceRemover(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {

    }

    @Override
    protected boolean needsAction(Account acc) {
        int months = getIntSetting(
            ConfigurationServerEntry.AUTO_REMOVE_INACTIVE_DEVICES_MONTHS);
        // An unset setting reads as zero through getIntSetting, so zero, negative or missing
        // months disable the rule.
        if (months <= 0) {
            return false;
        }
        Date threshold = dateMonthsAgo(months);
        for (MemberInfo device : acc.getDevices()) {
            if (isOnline(device)) {
                continue;
            }
            Date lastConnect = device.getLastConnectTime();
            // Devices that never recorded a connect time are never considered inactive.
            if (lastConnect != null && lastConnect.before(threshold)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void apply(Account account) {
        int months = getIntSetting(
            ConfigurationServerEntry.AUTO_REMOVE_INACTIVE_DEVICES_MONTHS);
        if (months <= 0) {
            return;
        }
        Date threshold = dateMonthsAgo(months);
        DeviceService ds = RemoteServiceRegistry.getService(
            getController(), DeviceService.class);
        List<MemberInfo> removed = new ArrayList<>();

        for (MemberInfo device : account.getDevices()) {
            if (isOnline(device)) {
                continue;
            }
            Date lastConnect = device.getLastConnectTime();
            // before is strict, so a device whose last connect equals the threshold is kept.
            if (lastConnect == null || !lastConnect.before(threshold)) {
                continue;
            }
            Member node = device.getNode(getController(), true);
            // isOnline treats an unresolvable node as offline, so needsAction can report a device
            // that this loop then skips with a warning.
            if (node == null) {
                logWarning("Cannot resolve node for "
                    + device.getId() + ", skipping");
                continue;
            }
            // Each deletion has its own try block, so one failure does not stop removal of the
            // remaining devices.
            try {
                ds.deleteDeviceWithCompanions(node, account);
                removed.add(device);
                logInfo("Removed inactive device: " + device.getNick()
                    + " id=" + device.getId()
                    + " account=" + account.getUsername());
            } catch (Exception e) {
                logWarning("Failed to remove " + device.getId()
                    + ": " + e.getMessage());
            }
        }
        if (!removed.isEmpty()) {
            // One mail is sent per run, listing only the devices actually removed.
            sendRemovalEmail(account, removed, months);
        }
    }

    private void sendRemovalEmail(Account account,
                                  List<MemberInfo> devices, int months) {
        // This is a separate setting. When it is false, devices are still removed but no mail goes
        // out.
        if (!ConfigurationServerEntry.AUTO_REMOVE_INACTIVE_DEVICES_SEND_EMAIL
            .getValueBoolean(getController())) {
            return;
        }
        // Any failure while building or sending the mail is logged and swallowed, and the removals
        // stay in place.
        try {
            Translator t = Translator.findOrCreate(
                null, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(
                    getController()), account);
            VelocityContext vc = new VelocityContext();
            new AccountContextFiller(getController())
                .fill(vc, account);
            vc.put("username", account.getDisplayName());
            vc.put("devices", devices);
            vc.put("deviceCount", devices.size());
            vc.put("removed", true);
            vc.put("thresholdMonths", months);
            vc.put("t", t);
            vc.put("vt", VelocityTools.getInstance());
            vc.put("language", account.getLanguage());

            String subject = t.get("mail.subject.inactive_device_removal");
            String content = EmailTemplate.INACTIVE_DEVICE_REMOVAL
                .render(getController(), vc, account);
            MailService mailService = MailService.getInstance(getController());
            String to = mailService.getEmailAddress(account);
            // Without an address, no mail is sent.
            if (to == null) {
                return;
            }
            MimeMessage m = mailService.createMessage(to, subject, content);
            if (m != null) {
                m.saveChanges();
                mailService.send(m);
            }
        } catch (Exception e) {
            logWarning("Email to " + account.getUsername()
                + " failed: " + e.getMessage());
        }
    }

    private boolean isOnline(MemberInfo mi) {
        Member node = mi.getNode(getController(), true);
        return node != null && node.isCompletelyConnected();
    }

    private Date dateMonthsAgo(int months) {
        Calendar cal = Calendar.getInstance();
        // Calendar clamps to the last day of the month, e.g. one month back from 31 March gives 28
        // or 29 February at the same time of day.
        cal.add(Calendar.MONTH, -months);
        return cal.getTime();
    }

    private int getIntSetting(ConfigurationServerEntry entry) {
        Integer val = entry.getValueInt(getController());
        // Null becomes zero, which callers treat as disabled.
        return val != null ? val : 0;
    }
}
