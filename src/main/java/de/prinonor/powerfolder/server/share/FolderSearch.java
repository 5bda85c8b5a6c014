/*
 * Serves a directory listing to JFileServer from a fixed list of entries. A cursor advances with
 * every next call and doubles as the resume id, so a client can continue a listing by id or by
 * file name.
 */
package de.prinonor.powerfolder.server.share;

import java.util.ArrayList;
import java.util.List;

import org.filesys.server.filesys.FileInfo;
import org.filesys.server.filesys.SearchContext;

/**
 * The result of a directory search of the SMB share: a prepared list of
 * entries handed out one by one.
 */
public class FolderSearch extends SearchContext {

    private final List<FileInfo> entries;
    /**
     * Position of the next entry to hand out; it equals entries.size() once the listing is used
     * up.
     */
    private int index;

    public FolderSearch(List<FileInfo> entries) {
        // Copied so that later changes to the caller's list cannot shift the cursor.
        this.entries = new ArrayList<>(entries);
    }

    @Override
    public int getResumeId() {
        return index;
    }

    @Override
    public boolean hasMoreFiles() {
        return index < entries.size();
    }

    @Override
    public boolean nextFileInfo(FileInfo info) {
        if (!hasMoreFiles()) {
            return false;
        }
        info.copyFrom(entries.get(index++));
        return true;
    }

    @Override
    public String nextFileName() {
        if (!hasMoreFiles()) {
            return null;
        }
        return entries.get(index++).getFileName();
    }

    @Override
    public int numberOfEntries() {
        return entries.size();
    }

    @Override
    public boolean restartAt(int resumeId) {
        // entries.size() is accepted and means resuming at the end, so the next hasMoreFiles is
        // false.
        if (resumeId < 0 || resumeId > entries.size()) {
            return false;
        }
        index = resumeId;
        return true;
    }

    @Override
    public boolean restartAt(FileInfo info) {
        // Resumes at the first entry with an equal name, compared case-sensitively; the next call
        // hands that entry out again.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getFileName().equals(info.getFileName())) {
                index = i;
                return true;
            }
        }
        return false;
    }
}
