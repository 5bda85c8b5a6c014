/*
 * Base type for folder problems: each instance stamps its creation time once, and subclasses
 * supply only the description text, which toString prefixes with the concrete class name.
 */
package de.prinonor.powerfolder.disk.problem;

import java.util.Date;

/**
 * Something in a folder that needs attention, e.g. a file conflict. A folder
 * keeps its problems until they are removed and tells its
 * {@link ProblemListener}s.
 */
public abstract class Problem {

    private final Date date = new Date();

    /** @return when the problem arose. */
    public Date getDate() {
        return date;
    }

    /** @return a text describing the problem. */
    public abstract String getDescription();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getDescription();
    }
}
