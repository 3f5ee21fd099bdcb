/*
 * Starts the Swing application and keeps the program's shared analysis state in static fields: the
 * chosen local file or GitHub commit file, a list of source files, the parsed compilation unit,
 * the display and the counters. Callers pick a source through the setters, then call one of the
 * loadCompilationUnit overloads to parse it into cu, which getCompilationUnit hands to the
 * analysis code. resetClassAtts clears the per-class counters, and GithubSearch zeroes the
 * repository counters for each commit. The volatile taskFinished flag lets a background task and
 * the interface agree on whether work is running or should stop.
 */
package belranor.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.kohsuke.github.GHCommit;

/**
 * Contains:
 * - Main method to run project
 * - shared analysis state and its accessors
 *
 */
public class Driver {

    private static File selectedSourceFile;
    private static GHCommit.File repoSourceFile;
    private static boolean analysingMultipleFiles;
    private static boolean callGraphActive;
    private static String localDir;
    private static ArrayList<File> listOfSourceFiles = new ArrayList<>();
    private static CompilationUnit cu;
    private static QDisplay display;

    /**
     * Each image stream is opened when the class is initialised, but it is only decoded into its
     * icon when initImages runs.
     */
    private static InputStream ladybirdStream = ResourceLoader.load("img/ladybird.png");
    public static ImageIcon mBugIcon;

    private static InputStream bug2Stream = ResourceLoader.load("img/bug2.png");
    public static ImageIcon fBugIcon;


    private static InputStream redDotStream = ResourceLoader.load("img/reddot.png");
    public static ImageIcon docBugIcon;


    private static InputStream downloadStream = ResourceLoader.load("img/download.png");
    public static ImageIcon repositoryIcon;


    private static InputStream analyseStream = ResourceLoader.load("img/analyse.png");
    public static ImageIcon analysisIcon;


    public static final ImageIcon blankIcon = new ImageIcon();

    private static boolean sourceFileLoaded;

    /**
     * The repository counters are doubles, and resetClassAtts does not touch them; GithubSearch
     * zeroes them at the start of each commit.
     */
    public static double totalNoFieldsInRepository = 0;
    public static double nonDocumentedFieldsInRepository = 0;
    public static double noAccessLevelBugsInRepository = 0;
    public static double totalNoMethodsInRepository = 0;
    public static double nonDocumentedMethodsInRepository = 0;
    public static double noUnusedParameterBugInRepository = 0;
    public static double totalCodeSizeInRepository = 0;

    /**
     * The per-class counters; resetClassAtts sets all six back to 0.
     */
    public static double totalNoFields = 0;
    public static double nonDocumentedFields = 0;
    public static double noAccessLevelBugs = 0;
    public static double totalNoMethods = 0;
    public static double nonDocumentedMethods = 0;
    public static double noUnusedParameterBug = 0;

    /**
     * Starts as true, meaning no task is running. The field is volatile so that a value written on
     * one thread, such as the GitHub query thread, is seen by loops that check it on another.
     */
    private static volatile boolean taskFinished = true;

    /**
     * Decodes the five streams in order under one try. If one read throws, every icon after it
     * stays null, because the single catch covers all five.
     */
    public static void initImages(){
        try{
            mBugIcon =new ImageIcon(ImageIO.read(ladybirdStream));
            fBugIcon =new ImageIcon(ImageIO.read(bug2Stream));
            docBugIcon =new ImageIcon(ImageIO.read(redDotStream));
            repositoryIcon=new ImageIcon(ImageIO.read(downloadStream));
            analysisIcon =new ImageIcon(ImageIO.read(analyseStream));
    }catch( IOException e ){
            e.printStackTrace();
    }
    }

    public static boolean isSourceFileLoaded() {
        return sourceFileLoaded;
    }

    public static void setSourceFileLoaded(boolean b) {
        sourceFileLoaded = b;
    }


    public static void main(String[] args) {
        // Runs on the Swing event thread. The icons are loaded before the QDisplay is created, so
        // they are already set when the window is built.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                initImages();


                display = new QDisplay();
                display.setVisible(true);
            }
        });
    }


    /**
     * Parses the selected local file into cu and returns true. It returns false without touching
     * cu when no file is selected. When reading or parsing fails, it logs the file as unparsable,
     * leaves the previous cu in place and returns false.
     */
    public static boolean loadCompilationUnit(){
        if (selectedSourceFile==null){
            return false;
        }
        try{
            cu = JavaParser.parse(new FileInputStream(selectedSourceFile));
            return true;
        }  catch (IOException e){
            getDisplay().updateLogPage("UNPARSABLE (IOE):"+selectedSourceFile,true);
        }catch (ParseProblemException e){
            getDisplay().updateLogPage("UNPARSABLE (PPE):"+selectedSourceFile,true);
        }
        return false;
    }

    /**
     * Stream variant used for repository files. A null stream returns at once and leaves cu
     * unchanged. Read and parse failures propagate to the caller, so that the caller can log the
     * one file and carry on.
     */
    public static void loadCompilationUnit(InputStream inputStream) throws IOException,ParseProblemException {
        if (inputStream==null){
            return;
        }
        cu = JavaParser.parse(inputStream);
    }

    public static File getSelectedSourceFile() {
        return selectedSourceFile;
    }

    public static void setSelectedSourceFile(File f) {
        selectedSourceFile = f;
    }

    public static CompilationUnit getCompilationUnit() {
        return cu;
    }

    public static boolean isAnalysingMultipleFiles() {
        return analysingMultipleFiles;
    }

    public static void setAnalysingMultipleSourceFiles(boolean multipleFiles){
        analysingMultipleFiles = multipleFiles;
    }

    /**
     * Returns the shared list itself, so changes the caller makes alter Driver's state.
     */
    public static ArrayList<File> getListofSourceFiles() {
        return listOfSourceFiles;
    }

    public static void clearListOfSourceFiles(){
        listOfSourceFiles.clear();
    }

    public static void addSourceFile(File f){
        listOfSourceFiles.add(f);
    }

    public static QDisplay getDisplay() {
        return display;
    }

    public static void setDisplay(QDisplay display) {
        Driver.display = display;
    }

    public static String getLocalDir() {
        return localDir;
    }

    public static void setLocalDir(String string) {
        localDir = string;
    }

    public static boolean isTaskFinished() {
        return taskFinished;
    }

    public static void setTaskFinished(boolean taskFinished) {
        Driver.taskFinished = taskFinished;
    }

    public static boolean isCallGraphActive() {
        return callGraphActive;
    }

    public static void setCallGraphActive(boolean callGraphActive) {
        Driver.callGraphActive = callGraphActive;
    }

    public static void resetClassAtts() {
        totalNoFields = 0;
        nonDocumentedFields = 0;
        noAccessLevelBugs = 0;
        totalNoMethods = 0;
        nonDocumentedMethods = 0;
        noUnusedParameterBug = 0;
    }

    public static GHCommit.File getRepoSourceFile() {
        return repoSourceFile;
    }

    public static void setRepoSourceFile(GHCommit.File repoSourceFile) {
        Driver.repoSourceFile = repoSourceFile;
    }
}
