/*
 * Immutable, serializable answer to a change of an account's e-mail addresses: one of five
 * statuses, the addresses it concerns and, for some statuses, an action name. Instances come only
 * from the static factories, which pair each status with its action. Merge verification always
 * carries "merge" and e-mail verification "addEmail", while nothing-changed and removed carry
 * none.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The result of a change of the e-mail addresses of an account, see
 * {@link AccountService#updateEmails}.
 */
public class UpdateEmailResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What happened to the requested addresses. */
    public enum Status {
        /** The addresses may not be added or merged. */
        NOT_ALLOWED,
        /** The addresses were the same as before. */
        NOTHING_CHANGED,
        /** The addresses were removed. */
        REMOVED_EMAILS,
        /** The addresses belong to other accounts: a merge mail was sent. */
        MERGE_VERIFICATION_NEEDED,
        /** A verification mail was sent to each new address. */
        EMAIL_VERIFICATION_NEEDED
    }

    private final Status status;
    private final Set<String> emails;
    private final String action;

    /**
     * Private, so every instance has one of the status and action pairs that the factories fix.
     */
    private UpdateEmailResponse(Status status, Set<String> emails, String action) {
        this.status = status;
        // The set is copied into a LinkedHashSet, which keeps the caller's iteration order and
        // detaches it from later changes to the argument, then wrapped read-only. Null becomes an
        // empty set, so getEmails never returns null.
        this.emails = emails != null
            ? Collections.unmodifiableSet(new LinkedHashSet<>(emails))
            : Collections.emptySet();
        this.action = action;
    }

    /**
     * @param emails
     *            the addresses refused
     * @param action
     *            the refused action, "addEmail" or "merge"
     */
    public static UpdateEmailResponse createNotAllowed(Set<String> emails, String action) {
        // The only factory in which the caller chooses the action.
        return new UpdateEmailResponse(Status.NOT_ALLOWED, emails, action);
    }

    public static UpdateEmailResponse createNothingChanged() {
        // Carries an empty address set and a null action.
        return new UpdateEmailResponse(Status.NOTHING_CHANGED, null, null);
    }

    public static UpdateEmailResponse createRemovedEmails(Set<String> emails) {
        return new UpdateEmailResponse(Status.REMOVED_EMAILS, emails, null);
    }

    public static UpdateEmailResponse createMergeVerificationNeeded(Set<String> emails) {
        return new UpdateEmailResponse(Status.MERGE_VERIFICATION_NEEDED, emails, "merge");
    }

    public static UpdateEmailResponse createEmailVerificationNeeded(Set<String> emails) {
        return new UpdateEmailResponse(Status.EMAIL_VERIFICATION_NEEDED, emails, "addEmail");
    }

    public Status getStatus() {
        return status;
    }

    /** @return the addresses the status is about. */
    public Set<String> getEmails() {
        return emails;
    }

    /** @return the action the status is about, "addEmail" or "merge", or null. */
    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        // For example, a nothing-changed response prints "UpdateEmailResponse NOTHING_CHANGED:
        // []", and an e-mail verification for address x prints "UpdateEmailResponse
        // EMAIL_VERIFICATION_NEEDED (addEmail): [x]".
        return "UpdateEmailResponse " + status + (action != null ? " (" + action + ")" : "")
            + ": " + emails;
    }
}
