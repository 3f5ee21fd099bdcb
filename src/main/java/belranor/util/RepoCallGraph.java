package belranor.util;

import javax.swing.JFrame;

/**
 * The call graph of one repository, in a window of its own.
 */
public class RepoCallGraph extends JFrame {

    private static final long serialVersionUID = 1L;

    private static int keyindex;

    public static int getKeyindex() {
        return keyindex;
    }

    public static void setKeyindex(int keyindex) {
        RepoCallGraph.keyindex = keyindex;
    }

    public void addRepoColorLabel(String name, int key) {
    }
}
