/*
 * Callback pair a folder notifies as problems are added to or removed from it.
 */
package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Listens to the problems of a folder.
 */
public interface ProblemListener extends CoreListener {

    void problemAdded(Problem problem);

    void problemRemoved(Problem problem);
}
