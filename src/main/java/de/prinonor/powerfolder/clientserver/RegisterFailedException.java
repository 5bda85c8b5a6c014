/*
 * Checked exception declared only by the self-registration register of AccountService, so a stub
 * rethrows it unchanged.
 */
package de.prinonor.powerfolder.clientserver;

/**
 * Self-registration of an account was refused. The message tells why.
 */
public class RegisterFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegisterFailedException(String message) {
        super(message);
    }
}
