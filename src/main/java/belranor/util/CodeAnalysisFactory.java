/*
 * Walks every class and interface in Driver's parsed compilation unit, nested ones included, in
 * the order findAll returns them. For each, it adds one Field row per declared variable, one
 * Method row per method and then one Class row. Each count goes into two sets of Driver's static
 * counters: the per-class ones that the Class row reads, and the InRepository ones, which are only
 * ever added to here. When a graph is passed, link turns the types a class uses into edges,
 * filtered by GraphConfigDialog's static flags. Driver must hold a loaded compilation unit before
 * displayReports is called.
 */
package belranor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.Type;

/**
 * Analyses Driver's compilation unit: a row for each field, method and class on the Field,
 * Method and Class analysis pages, counted in Driver's class and repository counters, and each
 * class with the types it uses in the call graph when there is one.
 */
public class CodeAnalysisFactory {

    public void displayReports(QDisplay.AnalysisPage faView, QDisplay.AnalysisPage maView,
            QDisplay.AnalysisPage caView, RepoCallGraph graph) {
        CompilationUnit cu = Driver.getCompilationUnit();
        // A GitHub analysis names the repository file, a local one the selected file.
        String file = !Driver.isTaskFinished() && Driver.getRepoSourceFile() != null
                ? Driver.getRepoSourceFile().getFileName() : Driver.getSelectedSourceFile().getName();
        // The unit's line span is added to the repository size; a unit with no range adds 0.
        Driver.totalCodeSizeInRepository += cu.getRange().map(r -> r.getLineCount()).orElse(0);

        for (ClassOrInterfaceDeclaration type : cu.findAll(ClassOrInterfaceDeclaration.class)) {
            // resetClassAtts runs before this class's fields and methods are counted, and the
            // Class row at the end is built from the counters incremented after it.
            Driver.resetClassAtts();
            String className = type.getNameAsString();
            // A nested class is drawn, linked from its outer class, only when inner classes are included.
            boolean drawn = graph != null && (!type.isNestedType() || GraphConfigDialog.includingInnerClasses);
            if (drawn) {
                graph.addVertex(className);
                if (type.isNestedType()) {
                    // A nested type's parent node is its enclosing type declaration; for a Shop
                    // class holding a Basket class this draws the edge Shop to Basket.
                    graph.addEdge(((TypeDeclaration<?>) type.getParentNode().get()).getNameAsString(), className);
                }
            }

            for (FieldDeclaration field : type.getFields()) {
                // Javadoc and modifiers belong to the declaration, so every variable in it shares
                // them: protected int a, b gives two rows and two access bugs.
                boolean documented = field.getJavadocComment().isPresent();
                // Only private fields and static final constants have the right access level.
                boolean accessBug = !field.isPrivate() && !(field.isStatic() && field.isFinal());
                for (VariableDeclarator variable : field.getVariables()) {
                    if (drawn && GraphConfigDialog.includingFields) {
                        // link works on the element type, so Item[] items links the class to Item.
                        link(graph, className, variable.getType());
                    }
                    Driver.totalNoFields++;
                    Driver.totalNoFieldsInRepository++;
                    if (!documented) {
                        Driver.nonDocumentedFields++;
                        Driver.nonDocumentedFieldsInRepository++;
                    }
                    if (accessBug) {
                        Driver.noAccessLevelBugs++;
                        Driver.noAccessLevelBugsInRepository++;
                    }
                    faView.model.addRow(new Object[] {file, className, variable.getNameAsString(),
                            variable.getTypeAsString(), documented ? Driver.blankIcon : Driver.docBugIcon,
                            accessBug ? Driver.fBugIcon : Driver.blankIcon});
                }
            }

            for (MethodDeclaration method : type.getMethods()) {
                boolean documented = method.getJavadocComment().isPresent();
                List<String> unused = unusedParameters(method);
                if (drawn && GraphConfigDialog.includingMethods) {
                    link(graph, className, method.getType());
                    for (Parameter parameter : method.getParameters()) {
                        link(graph, className, parameter.getType());
                    }
                }
                Driver.totalNoMethods++;
                Driver.totalNoMethodsInRepository++;
                if (!documented) {
                    Driver.nonDocumentedMethods++;
                    Driver.nonDocumentedMethodsInRepository++;
                }
                // One bug is counted per unused parameter, not per method, while the Method row
                // flags the method once with mBugIcon.
                Driver.noUnusedParameterBug += unused.size();
                Driver.noUnusedParameterBugInRepository += unused.size();
                // The Unused Parameters cell joins the names, for example "y, z", and is empty
                // when every parameter is used or the method has no body.
                maView.model.addRow(new Object[] {file, className, method.getDeclarationAsString(),
                        documented ? Driver.blankIcon : Driver.docBugIcon, String.join(", ", unused),
                        unused.isEmpty() ? Driver.blankIcon : Driver.mBugIcon});
            }

            // Written after all members, so it holds the totals that this class's fields and
            // methods added.
            caView.model.addRow(new Object[] {file, className, Driver.totalNoFields,
                    Driver.nonDocumentedFields, Driver.noAccessLevelBugs, Driver.totalNoMethods,
                    Driver.nonDocumentedMethods, Driver.noUnusedParameterBug});
        }
    }

    /**
     * Links the class to a type that it uses, unless the graph settings leave that type out.
     */
    private void link(RepoCallGraph graph, String className, Type used) {
        // getElementType drops array dimensions, and the greedy pattern drops everything from the
        // first < to the last >, so Item[] becomes Item and List<Item> becomes List; type
        // arguments are never linked.
        Type type = used.getElementType();
        String name = type.asString().replaceAll("<.*>", "");
        // void is never linked, and primitives and String are linked only when their flags are
        // set; the test is on the stripped text, so only the simple name String matches.
        if (type.isVoidType() || type.isPrimitiveType() && !GraphConfigDialog.includingPrimitivesTypes
                || name.equals("String") && !GraphConfigDialog.includingString) {
            return;
        }
        // addEdge creates any missing vertex and keeps a single edge per direction.
        graph.addEdge(className, name);
    }

    /**
     * The names of the parameters that the method's body never uses; none without a body.
     */
    static List<String> unusedParameters(MethodDeclaration method) {
        List<String> unused = new ArrayList<>();
        BlockStmt body = method.getBody().orElse(null);
        // An abstract or interface method has no body, so it reports no unused parameters.
        if (body != null) {
            // Every simple name in the body counts as a use: for int used(int x, int y, int z) {
            // return x + inner(y); } the set holds x and y, so the result is [z]; the called
            // method's name inner is not a NameExpr.
            Set<String> used = body.findAll(NameExpr.class).stream().map(NameExpr::getNameAsString).collect(Collectors.toSet());
            for (Parameter parameter : method.getParameters()) {
                if (!used.contains(parameter.getNameAsString())) {
                    unused.add(parameter.getNameAsString());
                }
            }
        }
        return unused;
    }
}
