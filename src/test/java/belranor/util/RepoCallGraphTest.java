/*
 * Sets GraphConfigDialog's five flags, analyses one Shop file, and runs displayReports again with
 * a fresh RepoCallGraph to check which vertices and edges the flags let through.
 */
package belranor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepoCallGraphTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RepoCallGraph graphOf(File file, boolean fields, boolean methods, boolean primitives,
            boolean string, boolean inner) throws Exception {
        // The flags are static, so each call sets all five before drawing.
        GraphConfigDialog.includingFields = fields;
        GraphConfigDialog.includingMethods = methods;
        GraphConfigDialog.includingPrimitivesTypes = primitives;
        GraphConfigDialog.includingString = string;
        GraphConfigDialog.includingInnerClasses = inner;
        QDisplay display = QDisplayTest.display();
        display.analyseFile(file);
        // Each call opens a graph window of its own.
        RepoCallGraph graph = new RepoCallGraph();
        new CodeAnalysisFactory().displayReports(display.faView, display.maView, display.caView, graph);
        return graph;
    }

    @Test
    public void graphOfAnAnalysedUnitHonoursTheFiveFlags() throws Exception {
        File file = folder.newFile("Shop.java");
        Files.writeString(file.toPath(), "class Shop {\n Item[] items;\n int count;\n String name;\n"
                + " Order order(Customer c, int n, String note) { return null; }\n void close() { }\n"
                + " class Basket { List<Item> items; }\n}\n");

        RepoCallGraph all = graphOf(file, true, true, true, true, true);
        // Item comes from Item[], List from Basket's List<Item>, and void close adds nothing.
        assertEquals(Set.of("Shop", "Item", "int", "String", "Order", "Customer", "Basket", "List"),
                all.vertices.keySet());
        // int and String are used twice by Shop, but each edge is drawn once.
        assertEquals(7, all.graph.getChildEdges(all.graph.getDefaultParent()).length);
        assertEquals(1, all.graph.getEdgesBetween(all.vertices.get("Basket"), all.vertices.get("List"), true).length);

        // Without primitives, String or inner classes, only the class types used by fields and
        // methods remain; Basket and its List are not drawn.
        assertEquals(Set.of("Shop", "Item", "Order", "Customer"),
                graphOf(file, true, true, false, false, false).vertices.keySet());
        // With fields and methods off, only the nesting edge from Shop to Basket is left.
        assertEquals(Set.of("Shop", "Basket"), graphOf(file, false, false, true, true, true).vertices.keySet());
    }
}
