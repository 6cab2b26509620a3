/*
 * Builds an in-memory tree of a directory: each level records its regular files by name with their
 * size and modification time in whole seconds, and holds one child scanner per subdirectory, also
 * keyed by name. scan is the entry point; it ignores a null, missing or non-directory argument and
 * leaves the tree empty.
 */
package app.backup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DirScanner {
    private final DirSnapshot tree = new DirSnapshot();
    private final Map<String, SubdirNode> subdirs = new HashMap();

    private void scanDir(File dir) {
        // listFiles returns null on an I/O error, and that directory then simply contributes
        // nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            int count = files.length;

            for(int index = 0; index < count; ++index) {
                File file = files[index];
                if (file.isFile()) {
                    // Milliseconds are truncated to seconds, so a time of 1500 ms is stored as 1.
                    DirSnapshot.FileStat info = new DirSnapshot.FileStat(file.length(), file.lastModified() / 1000L);
                    this.addFile(file.getName(), info);
                } else if (file.isDirectory()) {
                    DirScanner scanner = new DirScanner();
                    // The child is registered before it is filled, which works because the node
                    // keeps a reference to the same scanner that scanDir then populates.
                    this.addSubdir(file.getName(), scanner);
                    scanner.scanDir(file);
                }
            }

        }
    }

    public void addFile(String name, DirSnapshot.FileStat info) {
        this.tree.putFile(name, info);
    }

    public void addSubdir(String name, DirScanner dir) {
        this.subdirs.put(name, new SubdirNode(dir));
    }

    public DirSnapshot getTree() {
        return this.tree;
    }

    public Map<String, SubdirNode> getSubdirs() {
        return this.subdirs;
    }

    public void scan(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            this.scanDir(dir);
        }
    }

    public static class SubdirNode {
        public DirScanner dir;

        public SubdirNode(DirScanner dir) {
            this.dir = dir;
        }
    }
}
