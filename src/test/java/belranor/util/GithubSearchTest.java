/*
 * Builds two git repositories in a temporary folder, serves them through GithubStub as a GitHub
 * API on a local port, and drives the one shared QDisplay by clicking its toolbar buttons. Search
 * and Analyse finish in the background, so every test waits for a known log line before asserting.
 * The repositories and the stub are set up once for the class, so every test searches the same
 * data, and the display and its Repository page carry over between tests.
 */
package belranor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GithubStub;

public class GithubSearchTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Calc.java gains one field per commit.
     */
    static final int COMMITS = 20;

    /**
     * A Java repository whose commit i adds field f<i> to Calc.java, and a Python one, served by the
     * stub under the owner "local".
     */
    @BeforeClass
    public static void serveRepositories() throws Exception {
        File calc = folder.newFolder("local", "calc");
        git(calc, "init", "-q");
        String fields = "";
        for (int i = 1; i <= COMMITS; i++) {
            // Field lines accumulate, so commit i's file holds f1 to fi: commit 1 writes three
            // lines and each later commit adds one.
            fields += " int f" + i + ";\n";
            Files.writeString(new File(calc, "Calc.java").toPath(), "class Calc {\n" + fields + "}\n");
            git(calc, "add", ".");
            git(calc, "commit", "-qm", "commit " + i);
        }
        File scripts = folder.newFolder("local", "calcpy");
        git(scripts, "init", "-q");
        Files.writeString(new File(scripts, "calc.py").toPath(), "print(1)\n");
        git(scripts, "add", ".");
        git(scripts, "commit", "-qm", "python");
        startStub(new File(folder.getRoot(), "local"));
    }

    static void git(File dir, String... args) throws Exception {
        // -C runs git in dir, and the -c pair gives the commits an author without relying on the
        // machine's git settings.
        String[] command = {"git", "-C", dir.getPath(), "-c", "user.name=T", "-c", "user.email=t@example.com"};
        String[] all = new String[command.length + args.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        // Exit code 0 is required, so any failing git step fails the setup.
        assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
    }

    static void startStub(File repositories, String... limit) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released and then handed to
        // the stub.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The arguments are the folder, the port, the accepted token and the rate limit, which is
        // 5000 unless a caller passes another.
        String[] args = {repositories.getPath(), String.valueOf(port), "secret", limit.length > 0 ? limit[0] : "5000"};
        GithubStub.main(args);
        System.setProperty("github.api", "http://127.0.0.1:" + port);
    }

    static void click(QDisplay display, String text) {
        // JCheckBox is an AbstractButton too, so the Call graph box is found the same way; doClick
        // runs the listeners at once.
        for (Component component : display.toolBar.getComponents()) {
            if (component instanceof AbstractButton && ((AbstractButton) component).getText().equals(text)) {
                ((AbstractButton) component).doClick();
                return;
            }
        }
        fail("no " + text + " control");
    }

    static void waitForLog(QDisplay display, String text) throws Exception {
        // Polls every 50 ms for up to 600 rounds, about 30 seconds; the final assert shows the
        // whole log on failure.
        for (int i = 0; i < 600 && !display.log.getText().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(display.log.getText(), display.log.getText().contains(text));
    }

    static QDisplay search(String token) throws Exception {
        QDisplay display = QDisplayTest.display();
        // Clearing the log means the waits match only this search's lines.
        display.log.setText("");
        display.token.setText(token);
        // The query matches both the Java and the Python repository.
        display.query.setText("calc");
        click(display, "Search");
        return display;
    }

    @Test
    public void searchLogsEachRepositoryAndTheTotals() throws Exception {
        QDisplay display = search("secret");
        waitForLog(display, "Total PARSABLE Repositories:1, [Commits:20,");
        assertTrue(display.log.getText().contains("PARSABLE (Java):local/calc[commits:20, size:1, subscribers:0, "
                + "branches:1, forks:0, closeissues:0, openissues:0, watchers:0]"));
        assertTrue(display.log.getText().contains("UNPARSABLE (Python):local/calcpy"));
    }

    @Test
    public void wrongTokenLogsBadCredentials() throws Exception {
        waitForLog(search("wrong"), "Bad credentials");
    }

    @Test
    public void analysisFillsAPageRowForEachCommitAndTheCallGraph() throws Exception {
        QDisplay display = search("secret");
        waitForLog(display, "Total PARSABLE Repositories");
        click(display, "Call graph");
        click(display, "Analyse");
        // Total files:20 is one Calc.java per commit.
        waitForLog(display, "Total Java Repositories:1, Total Commits:20, Total files:20");
        assertEquals(COMMITS, display.raView.model.getRowCount());
        // Newest first: the last commit adds one line, the first adds all three.
        assertEquals("local/calc", display.raView.model.getValueAt(0, 0));
        assertEquals(1, display.raView.model.getValueAt(0, 2));
        assertEquals(0, display.raView.model.getValueAt(0, 3));
        // The first commit writes three lines: class Calc {, int f1; and }.
        assertEquals(3, display.raView.model.getValueAt(COMMITS - 1, 2));
        // Each commit's file is read as it stood at that commit: the first holds one field.
        assertEquals(20.0, display.raView.model.getValueAt(0, 4));
        assertEquals(1.0, display.raView.model.getValueAt(COMMITS - 1, 4));
        // The pages keep adding rows across commits, so commit i adds i field rows: 1 + 2 + ... +
        // 20 = 210.
        assertEquals(COMMITS * (COMMITS + 1) / 2, display.faView.model.getRowCount());
        assertEquals(100, QDisplay.progressBar.getValue());
        RepoCallGraph graph = (RepoCallGraph) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof RepoCallGraph).findFirst().get();
        assertEquals("local/calc[20]", ((JLabel) graph.labels.getComponent(0)).getText());
        // Calc's int fields add the int vertex.
        assertEquals(Set.of("Calc", "int"), graph.vertices.keySet());
    }

    @Test
    public void stopEndsTheAnalysisBeforeItsLastCommit() throws Exception {
        QDisplay display = search("secret");
        waitForLog(display, "Total PARSABLE Repositories");
        // The display is shared, so rows left by an earlier test are cleared first.
        if (display.raView != null) {
            display.raView.model.setRowCount(0);
        }
        click(display, "Analyse");
        // Stop is clicked only after the first commit's row appears, so the analysis is already
        // under way.
        while (display.raView == null || display.raView.model.getRowCount() == 0) {
            Thread.sleep(5);
        }
        click(display, "Stop");
        waitForLog(display, "Total Java Repositories:1");
        assertTrue(display.raView.model.getRowCount() < COMMITS);
    }
}
