/*
 * Starts the real program once through Driver.main and checks what the Field, Method and Class
 * pages show for small Java files written into a per-test temporary folder. analyseFile and
 * analyseFolder are called directly, so each check follows the call with no waiting. The expected
 * cells trace CodeAnalysisFactory's rules: Javadoc per declaration, only private or static final
 * fields, and parameters named nowhere in the body.
 */
package belranor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import javax.swing.table.DefaultTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QDisplayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts the program as main does, once for each test run, and waits for its window.
     */
    static QDisplay display() throws Exception {
        // Driver.main runs only while Driver has no display, so later tests reuse the same window.
        if (Driver.getDisplay() == null) {
            Driver.main(new String[0]);
        }
        // Waiting for an empty task on the event queue lets the work queued before it, such as
        // showing the window, finish first.
        EventQueue.invokeAndWait(() -> { });
        return Driver.getDisplay();
    }

    @Test
    public void startShowsTheWindowWithItsIcons() throws Exception {
        assertTrue(display().isShowing());
        assertNotNull(Driver.mBugIcon);
        assertNotNull(Driver.analysisIcon);
    }

    private File write(String path, String source) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), source);
        return file;
    }

    @Test
    public void openFileShowsItsFindingsAndLogsAnUnparsableOne() throws Exception {
        QDisplay display = display();
        // kept is documented and private, open is neither, and add never uses b.
        File file = write("A.java", "class A {\n /** kept */ private int kept;\n public String open;\n"
                + " /** adds */ int add(int a, int b) { return a; }\n}\n");
        display.analyseFile(file);
        DefaultTableModel fields = display.faView.model;
        assertEquals(2, fields.getRowCount());
        assertEquals("kept", fields.getValueAt(0, 2));
        assertEquals(Driver.blankIcon, fields.getValueAt(0, 4));
        assertEquals(Driver.blankIcon, fields.getValueAt(0, 5));
        assertEquals("String", fields.getValueAt(1, 3));
        assertEquals(Driver.docBugIcon, fields.getValueAt(1, 4));
        assertEquals(Driver.fBugIcon, fields.getValueAt(1, 5));
        assertEquals("b", display.maView.model.getValueAt(0, 4));
        assertEquals(Driver.mBugIcon, display.maView.model.getValueAt(0, 5));
        // One undocumented field, held as a double.
        assertEquals(1.0, display.caView.model.getValueAt(0, 3));

        File broken = write("B.java", "class B {");
        display.analyseFile(broken);
        // The parse failure is logged, and the pages keep A's two rows.
        assertTrue(display.log.getText().contains("UNPARSABLE (PPE):" + broken));
        assertEquals(2, display.faView.model.getRowCount());
    }

    @Test
    public void openFolderAnalysesEveryFileUnderIt() throws Exception {
        QDisplay display = display();
        write("p/A.java", "class A { int a; }");
        write("p/q/B.java", "class B { int b; void m() { } }");
        write("p/notes.txt", "class C { int c; }");
        display.analyseFolder(new File(folder.getRoot(), "p"));
        // notes.txt is skipped because only .java paths are collected.
        assertEquals(2, Driver.getListofSourceFiles().size());
        assertEquals(2, display.faView.model.getRowCount());
        // A has no methods, so the first method row comes from B.java.
        assertEquals("B.java", display.maView.model.getValueAt(0, 0));
        assertEquals(2, display.caView.model.getRowCount());
    }

    @Test
    public void rulesForDocumentationAccessLevelAndUnusedParameters() throws Exception {
        QDisplay display = display();
        // MAX is static final, count is only static, and a and b are protected, giving 4 rows and
        // 3 access bugs.
        display.analyseFile(write("R.java", "abstract class R {\n static final int MAX = 1;\n static int count;\n"
                + " protected int a, b;\n abstract void none(int x);\n"
                + " int used(int x, int y, int z) { return x + inner(y); }\n"
                + " /** all */ int inner(int y) { return y; }\n}\n"));
        DefaultTableModel fields = display.faView.model;
        assertEquals(Driver.blankIcon, fields.getValueAt(0, 5));
        assertEquals(Driver.fBugIcon, fields.getValueAt(1, 5));
        assertEquals(4, fields.getRowCount());
        DefaultTableModel methods = display.maView.model;
        // none is abstract, so it has no body and reports no unused parameters.
        assertEquals("", methods.getValueAt(0, 4));
        assertEquals(Driver.blankIcon, methods.getValueAt(0, 5));
        // used never names z; y counts as used because it is passed to inner.
        assertEquals("z", methods.getValueAt(1, 4));
        assertEquals(Driver.docBugIcon, methods.getValueAt(1, 3));
        assertEquals(Driver.blankIcon, methods.getValueAt(2, 3));
        assertEquals(3.0, display.caView.model.getValueAt(0, 4));
        assertEquals(1.0, display.caView.model.getValueAt(0, 7));
    }
}
