/*
 * Starts a search index rebuild for all folders when this settings action is posted; the posted
 * object is ignored. The rebuild timestamp is stored before any folder is asked to rebuild, and
 * loadToJson supplies no data.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.Collection;
import java.util.Date;

import org.json.JSONObject;

/**
 * Handles the "rebuild all indexes" action.
 * <p>
 * Writes the current time to {@link ConfigurationEntry#SEARCH_INDEX_REBUILD_BEFORE}
 * and tells every Folder's LuceneIndexManager to rebuild.
 */
public class SearchIndexRebuildHandler extends PFComponent implements ConfigHandler {

    public SearchIndexRebuildHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        // The value is stored as epoch milliseconds in text form.
        long now = System.currentTimeMillis();
        ConfigurationEntry.SEARCH_INDEX_REBUILD_BEFORE
                .setValue(getController(), String.valueOf(now));
        Collection<Folder> folders = getController().getFolderRepository().getFolders();
        for (Folder folder : folders) {
            LuceneIndexManager mgr = folder.getSearchIndexManager();
            // Folders without a search index manager are skipped but still counted in the log
            // line.
            if (mgr != null) {
                mgr.rebuildIndex();
            }
        }
        logInfo("Search index rebuild triggered for " + folders.size()
                + " folders — rebuildBefore set to " + new Date(now));
        // OK is returned even if no folder had an index manager.
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        // No render data.
        return null;
    }
}
