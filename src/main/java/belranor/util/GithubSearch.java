/*
 * Searches GitHub and mines the Java repositories it finds, in two calls that must run in order.
 * readGithubRepository runs on a new thread: it connects with an OAuth token, runs the search
 * query, stores the connection and results in static fields, and logs per-repository statistics
 * and totals for the Java repositories. analyseGithubRepository then walks those same stored
 * results commit by commit. For each changed .java file it fetches the content as of that commit,
 * parses it into Driver's compilation unit, and refreshes the display's analysis pages and
 * reports. Both loops stop early when Driver's taskFinished flag is set, and both pause through
 * holdOnRateLimit when the API quota runs low.
 */
package belranor.util;

import com.github.javaparser.ParseProblemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.kohsuke.github.GHCommit;
import org.kohsuke.github.GHContent;
import org.kohsuke.github.GHException;
import org.kohsuke.github.GHIssueState;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GHRepositorySearchBuilder;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.PagedSearchIterable;

public class GithubSearch {

    private static GitHub github;
    private static GHRepository currentRepo;
    private static GHCommit currentRepoCommit;
    private static PagedSearchIterable<GHRepository> repositories;
    public static int totalFiles;

    /**
     * Depends on state left by readGithubRepository: the github connection, the repositories list,
     * and totalCommits as the progress denominator.
     */
    public static void analyseGithubRepository(QDisplay display){

        Driver.getDisplay().updateLogPage(" ", false);
        totalFiles = 0;
        QDisplay.updateProgressComponent(0,"0%");
        Driver.getDisplay().p=0;
        // Progress counts commits, not repositories: p rises once per commit across every Java
        // repository, measured against the commit total from the search phase.
        Driver.getDisplay().c=totalCommits;
        // Clears the rows of each existing report view so that a new run starts from empty tables;
        // a view that was never opened is skipped.
        if(display.faView!=null){
            display.faView.model.setRowCount(0);
        }
        if(display.maView!=null) {
            display.maView.model.setRowCount(0);
        }

        if(display.caView!=null) {
            display.caView.model.setRowCount(0);
        }

        if(display.raView!=null) {
            display.raView.model.setRowCount(0);
        }

        // The stored search results are iterated a second time here, so each repository is fetched
        // again from the API.
        for (GHRepository repo : repositories) {
            // Checked before each repository, before each commit and before each file, so a stop
            // request takes effect at the next one of these.
            if (Driver.isTaskFinished()) {
                QDisplay.updateProgressComponent(100, "100%");
                break;
            }
            setCurrentRepo(repo);
            holdOnRateLimit();

            String language = repo.getLanguage();

            if (language != null && language.equalsIgnoreCase("Java")) {

                RepoCallGraph repocallgraph = null;

                // A call graph is built only when that option is on; otherwise repocallgraph stays
                // null when it is passed to the reports.
                if (Driver.isCallGraphActive()) {
                    repocallgraph = new RepoCallGraph();
                    RepoCallGraph.setKeyindex(0);
                    // The label is the repository's full name followed by its commit count in
                    // brackets, for example "owner/project[42]".
                    String repoName=getCurrentRepoName()+"["+getNoCommitsFromCurrentRepo()+"]";
                    repocallgraph.addRepoColorLabel(repoName ,
                            RepoCallGraph.getKeyindex());
                }

                int commitNo = 0;
                for (GHCommit c : repo.listCommits()) {

                    if (Driver.isTaskFinished()) {
                        QDisplay.updateProgressComponent(100, "100%");
                        break;
                    }
                    currentRepoCommit = c;
                    commitNo++;

                    // reset repository analysis attributes
                    Driver.totalNoFieldsInRepository = 0;
                    Driver.nonDocumentedFieldsInRepository = 0;
                    Driver.noAccessLevelBugsInRepository = 0;
                    Driver.totalNoMethodsInRepository = 0;
                    Driver.nonDocumentedMethodsInRepository = 0;
                    Driver.noUnusedParameterBugInRepository = 0;
                    Driver.totalCodeSizeInRepository = 0;


                    try {
                        List<GHCommit.File> files = c.getFiles();
                        for (GHCommit.File f : files) {

                            if (Driver.isTaskFinished()) {
                                QDisplay.updateProgressComponent(100, "100%");
                                break;
                            }

                            try {
                                if (f.getFileName().endsWith(".java")) {
                                    Driver.setRepoSourceFile(f);
                                    // The file is fetched at this commit's SHA, so its content is
                                    // the version from that commit rather than from the default
                                    // branch.
                                    GHContent content = repo.getFileContent(f.getFileName(), c.getSHA1());
                                    InputStream inputStream = content.read();
                                    // A failure to read or parse one file is caught below and
                                    // logged as unparsable, so the remaining files of the commit
                                    // are still analysed.
                                    Driver.loadCompilationUnit(inputStream);

                                    Driver.getDisplay().updateFieldAnalysisPage();
                                    Driver.getDisplay().updateMethodAnalysisPage();
                                    Driver.getDisplay().updateClassAnalysisPage();
                                    

                                    CodeAnalysisFactory analysisFactory = new CodeAnalysisFactory();
                                    analysisFactory.displayReports(display.faView, display.maView, display.caView, repocallgraph);
                                    totalFiles++;
                                }
                                // Called after every changed file, including non-Java files, since
                                // each iteration may have used API calls.
                                holdOnRateLimit();
                            }catch(IOException e) {
                                Driver.getDisplay().updateLogPage("UNPARSABLE (IOE):" + f.getFileName(),true);
                            }catch (ParseProblemException e) {
                                Driver.getDisplay().updateLogPage("UNPARSABLE (PPE):" + f.getFileName(),true);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        //update repository analysis data
                        Driver.getDisplay().updateRepositoryAnalysisPage();
                        Driver.getDisplay().p = Driver.getDisplay().p + 1;
                        double pc = (Driver.getDisplay().p / Driver.getDisplay().c) * 100;
                        // The label reads like "12.5% (3/24)". getNoCommitsFromCurrentRepo walks
                        // the repository's whole commit list on every call.
                        QDisplay.updateProgressComponent((int) pc, Driver.getDisplay().df.format(pc) + "%"+" ("+commitNo+"/"+ getNoCommitsFromCurrentRepo()+")");    //Update progress bar
                    }
                }
            }
        }
        Driver.getDisplay().updateLogPage(
                "Total Java Repositories:" + totalJavaRepos+", "+"Total Commits:"+totalCommits+", Total files:"+totalFiles, false
        );
        QDisplay.updateProgressComponent(100,"");
        // Marks the run as done, so that the controls checking isTaskFinished see the task as
        // idle.
        Driver.setTaskFinished(true);
    }

    /**
     * The totals are zeroed for each search.
     */
    static int totalCommits=0;
    static int totalCollaborators=0;
    static int totalSubscribers=0;
    static int totalJavaRepos=0;
    static int totalRepoSize=0;
    static int totalBranches=0;
    static int totalForks=0;
    static int totalCloseIssues=0;
    static int totalOpenIssues=0;
    static int totalWatchers=0;


    public static void readGithubRepository(String oAuth, String str) {

        // The totals are zeroed here on the calling thread, before the query thread starts;
        // totalJavaRepos is reset inside the thread instead.
        Driver.setAnalysingMultipleSourceFiles(true);
        Driver.getDisplay().updateLogPage(" ", false);
        totalCommits=0;
        totalSubscribers=0;
        totalRepoSize=0;
        totalBranches=0;
        totalForks=0;
        totalCloseIssues=0;
        totalOpenIssues=0;
        totalWatchers=0;

        // The network work runs on its own thread, so the caller, typically the interface, returns
        // at once. Completion is signalled through Driver.setTaskFinished(true) in every exit path
        // shown.
        Thread queryThread = new Thread() {
            public void run() {
                try {
                    Driver.setTaskFinished(false);
                    QDisplay.updateProgressComponent(0,"0%");
                    // The API endpoint can be overridden with the github.api system property.
                    github = GitHub.connectUsingOAuth(System.getProperty("github.api", "https://api.github.com"), oAuth);
                    holdOnRateLimit();
                    GHRepositorySearchBuilder searchbuilder = github.searchRepositories();
                    searchbuilder.q(str);

                    repositories = searchbuilder.list();

                    Driver.getDisplay().p=0;
                    // asList fetches every page of results to count them; the loop below then
                    // iterates the results again.
                    Driver.getDisplay().c=repositories.asList().size();

                    totalJavaRepos=0;
                    for (GHRepository repo : repositories) {

                        if (Driver.isTaskFinished()) {
                            QDisplay.updateProgressComponent(100, "100%");
                            break;
                        }
                        setCurrentRepo(repo);
                        String language = repo.getLanguage();

                        // Repositories with no reported language are neither counted nor logged,
                        // but they still advance the progress bar.
                        if (language != null) {
                            if (language.equalsIgnoreCase("Java")) {
                                totalJavaRepos++;

                                // Each statistic is a separate API request, and listing the
                                // commits and issues fetches every page of them.
                                int nocommits = repo.listCommits().asList().size();
                                totalCommits += nocommits;

                                int repoSize = repo.getSize();
                                totalRepoSize += repoSize;

                                int noSubscribers = repo.getSubscribersCount();
                                totalSubscribers += noSubscribers;

                                int noBranches = repo.getBranches().size();
                                totalBranches += noBranches;

                                int forks = repo.getForks();
                                totalForks += forks;

                                int closeIssues = repo.getIssues(GHIssueState.CLOSED).size();
                                totalCloseIssues += closeIssues;

                                int openIssues = repo.getIssues(GHIssueState.OPEN).size();
                                totalOpenIssues += openIssues;

                                int noWatchers = repo.getWatchers();
                                totalWatchers += noWatchers;

                                Driver.getDisplay().updateLogPage("PARSABLE (" + language + "):" + repo.getFullName()
                                                + "["+"commits:" + nocommits
                                                + ", size:" + repoSize
                                                + ", subscribers:" + noSubscribers
                                                + ", branches:" + noBranches
                                                + ", forks:" + forks
                                                + ", closeissues:" + closeIssues
                                                + ", openissues:" + openIssues
                                                + ", watchers:" + noWatchers
                                                + "]",false
                                );
                            } else {
                                Driver.getDisplay().updateLogPage("UNPARSABLE (" + language + "):" + repo.getFullName(),true);
                            }
                        }

                        Driver.getDisplay().p=Driver.getDisplay().p+1;
                        double pc = (Driver.getDisplay().p / Driver.getDisplay().c) * 100;
                        QDisplay.updateProgressComponent((int) pc,Driver.getDisplay().df.format(pc)+"%");

                        holdOnRateLimit();
                    }

                    Driver.getDisplay().updateLogPage(
                            "Total PARSABLE Repositories:" + totalJavaRepos
                                    +", [Commits:"+totalCommits
                                    +", RepoSize:"+totalRepoSize
                                    +", Subscribers:"+totalSubscribers
                                    +", Branches:"+totalBranches
                                    +", Forks:"+totalForks
                                    +", Close Issues:"+totalCloseIssues
                                    +", Open Issues:"+totalOpenIssues
                                    +", Watchers:"+totalWatchers
                                    +"]",false
                    );
                    QDisplay.updateProgressComponent(100,"");
                    Driver.setTaskFinished(true);

                } catch (IOException e) {
                    e.printStackTrace();
                    Driver.getDisplay().updateLogPage(e.getMessage(),true);
                    Driver.setTaskFinished(true);
                } catch (GHException e) {
                    // A wrong token fails while the search results are listed.
                    e.printStackTrace();
                    Driver.getDisplay().updateLogPage("Bad credentials",true);
                    Driver.setTaskFinished(true);
                }
            }
        };
        queryThread.start();
    }


    /**
     * Blocks the calling thread until at least 100 API requests remain, re-checking once every 60
     * seconds. It needs github to have been connected by readGithubRepository. If the quota cannot
     * be read, the wait ends and the caller continues. For example, with 40 remaining it logs,
     * sleeps a minute and checks again.
     */
    private static void holdOnRateLimit(){
        try {
            int rateLimit = github.rateLimit().remaining;
            while(rateLimit<100){
                try {
                    Driver.getDisplay().updateLogPage("Analysis parsed [GitHub Rate Limit remaining <100] Waiting for Rate Limit to Reset",true);
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                rateLimit = github.getRateLimit().remaining;
            }
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }
    }





    /**
     * The getters below read the repository and commit that the running loops have most recently
     * set.
     */
    public static GHRepository getCurrentRepo() {
        return currentRepo;
    }

    public static void setCurrentRepo(GHRepository currentRepo) {
        GithubSearch.currentRepo = currentRepo;
    }

    public static int getNoCommitsFromCurrentRepo(){
       return  currentRepo.listCommits().asList().size();
    }

    public static int getSizeOfCurrentRepo(){
        return  currentRepo.getSize();
    }

    public static int getNoSubscribersInCurrentRepo(){
        return  currentRepo.getSubscribersCount();
    }

    /**
     * On a request failure this returns 0, so a failure cannot be told apart from a true count of
     * zero; the same holds for the other counting getters below.
     */
    public static int getNoBranchesOfCurrentRepo(){
        try {
            return  currentRepo.getBranches().size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getNoOfForksOfCurrentRepo(){
        return  currentRepo.getForks();
    }

    public static int getNoClosedIssuesInCurrentRepo(){
        try {
            return  currentRepo.getIssues(GHIssueState.CLOSED).size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getNoOpenIssuesInCurrentRepo(){
        try {
            return  currentRepo.getIssues(GHIssueState.OPEN).size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getNoWatchersOfCurrentRepo(){
        return  currentRepo.getWatchers();
    }

    public static String getCurrentRepoName(){
        return  currentRepo.getFullName();
    }

    /**
     * Lists every page of comments on the current commit in order to count them.
     */
    public static int getCurrentCommitNoComments(){
        return currentRepoCommit.listComments().asList().size();
    }

    /**
     * Returns null if the date cannot be fetched; the authored-date getter below behaves the same
     * way.
     */
    public static Date getCurrentCommitDate(){
        try {
            return currentRepoCommit.getCommitDate();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Date getCurrentCommitAuthoredDate(){
        try {
            return currentRepoCommit.getAuthoredDate();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getCurrentCommitLinesAdded() {
        try {
            return  currentRepoCommit.getLinesAdded();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getCurrentCommitLinesChanged() {
        try {
            return  currentRepoCommit.getLinesChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getCurrentCommitLinesDeleted() {
        try {
            return  currentRepoCommit.getLinesDeleted();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


}
