package belranor.util;

/**
 * Analyses Driver's compilation unit into the Field, Method and Class analysis pages.
 */
public class CodeAnalysisFactory {

    public void displayReports(QDisplay.AnalysisPage faView, QDisplay.AnalysisPage maView,
            QDisplay.AnalysisPage caView, RepoCallGraph graph) {
    }
}
