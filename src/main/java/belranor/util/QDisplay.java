/*
 * Builds the main window and routes its toolbar actions. The file and folder buttons run the local
 * analysis on the event thread, Search calls GithubSearch, and Analyse starts GithubSearch's
 * repository analysis on a new thread that Stop ends through Driver's task flag. Local analysis
 * sets Driver's selected file, loads it, creates the Field, Method and Class pages on first use
 * and hands them to CodeAnalysisFactory. Driver's multiple-files flag decides whether those pages
 * are emptied before each file or keep adding rows, while the Repository page only ever adds rows.
 * The progress bar is static, so updateProgressComponent needs no instance.
 */
package belranor.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Main window: a toolbar, the analysis pages, a Log page and a progress bar.
 */
public class QDisplay extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Progress is p of c, shown as p / c * 100 percent and formatted by df.
     */
    public double p, c;
    public DecimalFormat df = new DecimalFormat("0.##");

    /**
     * Each analysis page is null until its update method first makes it.
     */
    public AnalysisPage faView, maView, caView, raView;

    static JProgressBar progressBar = new JProgressBar(0, 100);
    final JPasswordField token = new JPasswordField(16);
    final JTextField query = new JTextField(16);
    final JTabbedPane tabs = new JTabbedPane();
    final JTextPane log = new JTextPane();
    final JToolBar toolBar = new JToolBar();

    public QDisplay() {
        super("Code Analysis");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        progressBar.setStringPainted(true);
        log.setEditable(false);
        addButton("Open file", e -> {
            File file = choose(JFileChooser.FILES_ONLY);
            if (file != null) {
                analyseFile(file);
            }
        });
        addButton("Open folder", e -> {
            File folder = choose(JFileChooser.DIRECTORIES_ONLY);
            if (folder != null) {
                analyseFolder(folder);
            }
        });
        toolBar.addSeparator();
        toolBar.add(new JLabel("OAuth token "));
        toolBar.add(token);
        toolBar.add(new JLabel(" Query "));
        toolBar.add(query);
        addButton("Search", e -> GithubSearch.readGithubRepository(new String(token.getPassword()), query.getText()));
        addButton("Analyse", e -> {
            // The flag is cleared before the thread starts so the new run begins unfinished even
            // after an earlier Stop; the work runs off the event thread so the window keeps
            // repainting and Stop stays clickable.
            Driver.setTaskFinished(false);
            new Thread(() -> GithubSearch.analyseGithubRepository(this)).start();
        });
        addButton("Stop", e -> Driver.setTaskFinished(true));
        toolBar.addSeparator();
        // The box starts from Driver's current setting and writes each change back to it.
        JCheckBox callGraph = new JCheckBox("Call graph", Driver.isCallGraphActive());
        callGraph.addActionListener(e -> Driver.setCallGraphActive(callGraph.isSelected()));
        toolBar.add(callGraph);
        addButton("Graph settings", e -> {
            GraphConfigDialog settings = new GraphConfigDialog();
            // processChecks runs only on OK, so Cancel or closing the dialog leaves the graph
            // settings as they were.
            if (JOptionPane.showConfirmDialog(this, settings, "Graph settings", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                settings.processChecks();
            }
        });
        tabs.addTab("Log", new JScrollPane(log));
        add(toolBar, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(progressBar, BorderLayout.SOUTH);
        setSize(1100, 700);
    }

    private void addButton(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        toolBar.add(button);
    }

    /**
     * Opens in Driver's local folder and shows only .java files and folders; returns null when the
     * user cancels, which both callers treat as nothing to do.
     */
    private File choose(int mode) {
        JFileChooser chooser = new JFileChooser(Driver.getLocalDir());
        chooser.setFileSelectionMode(mode);
        chooser.setFileFilter(new FileNameExtensionFilter("Java source files", "java"));
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Analyses one Java file; the pages show that file alone.
     */
    public void analyseFile(File file) {
        Driver.setAnalysingMultipleSourceFiles(false);
        analyse(file);
    }

    /**
     * Analyses every Java file under the folder in turn; the pages add up across the files.
     */
    public void analyseFolder(File folder) {
        Driver.setLocalDir(folder.getPath());
        Driver.clearListOfSourceFiles();
        // Files.walk visits the whole tree and is closed by try-with-resources; sorting the paths
        // fixes the analysis order, so p/A.java comes before p/q/B.java.
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths.filter(path -> path.toString().endsWith(".java")).sorted()
                    .forEach(path -> Driver.addSourceFile(path.toFile()));
        } catch (IOException e) {
            // An I/O failure is printed, and the files collected before it are still analysed.
            e.printStackTrace();
        }
        // Set before updateAnalysisPages so the pages are not emptied per file; the three
        // setRowCount calls then empty them once for the whole folder.
        Driver.setAnalysingMultipleSourceFiles(true);
        // Also creates the pages on first use, which the setRowCount calls below depend on.
        updateAnalysisPages();
        faView.model.setRowCount(0);
        maView.model.setRowCount(0);
        caView.model.setRowCount(0);
        for (File file : Driver.getListofSourceFiles()) {
            analyse(file);
        }
    }

    /**
     * A file that does not parse is logged by loadCompilationUnit and skipped.
     */
    private void analyse(File file) {
        Driver.setSelectedSourceFile(file);
        if (Driver.loadCompilationUnit()) {
            // In single-file mode this empties the pages first, so a file that fails to parse
            // leaves the previous file's rows in place.
            updateAnalysisPages();
            // No graph is passed, so a local analysis never draws one.
            new CodeAnalysisFactory().displayReports(faView, maView, caView, null);
        }
    }

    private void updateAnalysisPages() {
        updateFieldAnalysisPage();
        updateMethodAnalysisPage();
        updateClassAnalysisPage();
    }

    /**
     * Adds a line to the Log page; an error line stands out in red.
     */
    public void updateLogPage(String line, boolean error) {
        SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setForeground(style, error ? Color.RED : Color.BLACK);
        try {
            // Inserts at the document's current length, so each line is appended after everything
            // already logged.
            log.getDocument().insertString(log.getDocument().getLength(), line + "\n", style);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is out of the bar's 0 to 100 range; the text is painted on the bar in place of the
     * percentage.
     */
    public static void updateProgressComponent(int value, String text) {
        progressBar.setValue(value);
        progressBar.setString(text);
    }

    /**
     * The Field, Method and Class pages are emptied unless several files are being analysed, so
     * one file's analysis shows that file alone.
     */
    public void updateFieldAnalysisPage() {
        // The tab is added only the first time, so the tabs keep the order in which the pages were
        // first needed.
        if (faView == null) {
            faView = addPage("Field Analysis", Driver.fBugIcon,
                    "File", "Class", "Field", "Type", "Javadoc", "Access Level");
        }
        emptyUnlessMultipleFiles(faView);
    }

    public void updateMethodAnalysisPage() {
        if (maView == null) {
            maView = addPage("Method Analysis", Driver.mBugIcon,
                    "File", "Class", "Method", "Javadoc", "Unused Parameters", "Unused Parameter Bug");
        }
        emptyUnlessMultipleFiles(maView);
    }

    public void updateClassAnalysisPage() {
        if (caView == null) {
            caView = addPage("Class Analysis", Driver.analysisIcon,
                    "File", "Class", "Fields", "Undocumented Fields", "Access Level Bugs",
                    "Methods", "Undocumented Methods", "Unused Parameter Bugs");
        }
        emptyUnlessMultipleFiles(caView);
    }

    /**
     * Adds one row for the current commit of the GitHub analysis.
     */
    public void updateRepositoryAnalysisPage() {
        // Created with the first commit's row and never emptied here, so rows stay until a caller
        // clears the model.
        if (raView == null) {
            raView = addPage("Repository Analysis", Driver.repositoryIcon,
                    "Repository", "Commit Date", "Lines Added", "Lines Deleted", "Fields",
                    "Undocumented Fields", "Access Level Bugs", "Methods", "Undocumented Methods",
                    "Unused Parameter Bugs", "Code Size");
        }
        // The counter columns take Driver's InRepository totals as they stand at the moment of the
        // call.
        raView.model.addRow(new Object[] {GithubSearch.getCurrentRepoName(), GithubSearch.getCurrentCommitDate(),
                GithubSearch.getCurrentCommitLinesAdded(), GithubSearch.getCurrentCommitLinesDeleted(),
                Driver.totalNoFieldsInRepository, Driver.nonDocumentedFieldsInRepository,
                Driver.noAccessLevelBugsInRepository, Driver.totalNoMethodsInRepository,
                Driver.nonDocumentedMethodsInRepository, Driver.noUnusedParameterBugInRepository,
                Driver.totalCodeSizeInRepository});
    }

    private void emptyUnlessMultipleFiles(AnalysisPage page) {
        if (!Driver.isAnalysingMultipleFiles()) {
            page.model.setRowCount(0);
        }
    }

    private AnalysisPage addPage(String title, Icon icon, String... columns) {
        // Each page is its own tab with its own table, shown with the given icon beside the title.
        AnalysisPage page = new AnalysisPage(columns);
        tabs.addTab(title, icon, page);
        return page;
    }

    /**
     * An analysis page: a table over its model. A column whose first cell holds an icon shows
     * icons.
     */
    public static class AnalysisPage extends JScrollPane {

        private static final long serialVersionUID = 1L;

        public DefaultTableModel model;

        AnalysisPage(String... columns) {
            // Starts with no rows; the columns are fixed by the names given.
            model = new DefaultTableModel(columns, 0);
            setViewportView(new JTable(model) {
                private static final long serialVersionUID = 1L;

                // Returning Icon.class makes JTable draw the cell with its icon renderer instead
                // of text; the choice rests on row 0 alone, so an empty table, or a column whose
                // first cell is not an icon, shows text.
                public Class<?> getColumnClass(int column) {
                    return getRowCount() > 0 && getValueAt(0, column) instanceof Icon ? Icon.class : Object.class;
                }
            });
        }
    }
}
