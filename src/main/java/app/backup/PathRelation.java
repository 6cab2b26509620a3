package app.backup;

/**
 * How two stored folder paths relate, by whole path segments: "/a/bc" is not under "/a/b".
 */
public final class PathRelation {
    public enum Relation { PARENT, CHILD, SAME, UNRELATED }

    private PathRelation() {
    }

    /**
     * PARENT when parent holds path, CHILD when path holds parent.
     */
    public static Relation relation(String parent, String path) {
        if (parent.equals(path)) {
            return Relation.SAME;
        } else if (path.startsWith(parent + "/")) {
            return Relation.PARENT;
        } else if (parent.startsWith(path + "/")) {
            return Relation.CHILD;
        }
        return Relation.UNRELATED;
    }
}
