/*
 * Defines the row model for a list fragment that browses backup files and folders. Each FileEntry
 * links to its parent entry, so a folder path is a chain of parents. The two special rows, ".."
 * (up) and "..." (more), carry only that parent and a null id.
 */
package com.service.common;

import androidx.fragment.app.ListFragment;

/** Browser of backup files and folders (Drive or local). */
public class FileListFragment extends ListFragment {

    /** A file or folder row; the "up" row and the "load more" row carry only their parent. */
    public static class FileEntry {
        public final String id, name;
        public final long modified, size;
        public final boolean isFolder, isUp, isMore;
        public final FileEntry parent;

        /**
         * Every public constructor ends up here. isUp and isMore are set only by the two
         * special-row constructors, so an ordinary row always has both false.
         */
        private FileEntry(String id, String name, long modified, long size, boolean isFolder, FileEntry parent, boolean isUp, boolean isMore) {
            this.id = id;
            this.name = name;
            this.modified = modified;
            this.size = size;
            this.isFolder = isFolder;
            this.parent = parent;
            this.isUp = isUp;
            this.isMore = isMore;
        }

        public FileEntry(String id, String name, long modified, long size, boolean isFolder, FileEntry parent) {
            this(id, name, modified, size, isFolder, parent, false, false);
        }

        public FileEntry(FileEntry parent) {
            // The up row has the name "..", a null id, zero time and size, and is marked as a
            // folder, so code that branches on isFolder treats it like one.
            this(null, "..", 0, 0, true, parent, true, false);
        }

        public FileEntry(FileEntry parent, boolean more) {
            // The more row is named "..." and is not a folder. isMore is whatever the caller
            // passes, so passing false yields a plain row with no id.
            this(null, "...", 0, 0, false, parent, false, more);
        }

        @Override
        public String toString() {
            // Adapters that show an object by its string, such as ArrayAdapter, display the
            // entry's name.
            return name;
        }
    }
}
