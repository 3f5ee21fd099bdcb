/*
 * Holds an mxGraph with one named vertex per type name, kept in vertices, and shows it in a window
 * that opens as soon as the object is built. addEdge goes through addVertex, so edges can name
 * types not seen before, and every insertion reruns the hierarchical layout. The static keyindex
 * colours new vertices, so a caller sets it before adding a repository's types and can label that
 * colour with addRepoColorLabel.
 */
package belranor.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxGraph;

/**
 * The graph of one repository's classes and the types they use, in a window of its own above a
 * row of colour labels.
 */
public class RepoCallGraph extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * The key index picks one of these colours.
     */
    private static final Color[] KEY_COLORS = {new Color(0x99ccff), new Color(0xffcc99),
            new Color(0xaaddaa), new Color(0xddbbee), new Color(0xeedd88)};

    /**
     * Shared by every instance; changing it affects only vertices made afterwards, and existing
     * vertices keep their colour.
     */
    private static int keyindex;

    final mxGraph graph = new mxGraph();
    final Map<String, Object> vertices = new HashMap<>();
    final JPanel labels = new JPanel(new FlowLayout(FlowLayout.LEFT));

    public RepoCallGraph() {
        super("Call Graph");
        graph.setCellsEditable(false);
        add(new mxGraphComponent(graph), BorderLayout.CENTER);
        add(labels, BorderLayout.SOUTH);
        setSize(900, 600);
        setVisible(true);
    }

    public static int getKeyindex() {
        return keyindex;
    }

    public static void setKeyindex(int keyindex) {
        RepoCallGraph.keyindex = keyindex;
    }

    private static Color color(int key) {
        // Wraps round the five colours: key 7 gives index 2.
        return KEY_COLORS[key % KEY_COLORS.length];
    }

    /**
     * Adds a label that shows the name in the key's colour.
     */
    public void addRepoColorLabel(String name, int key) {
        JLabel label = new JLabel(name);
        label.setOpaque(true);
        label.setBackground(color(key));
        labels.add(label);
        // revalidate lays the panel out again so the new label appears.
        labels.revalidate();
    }

    /**
     * Returns the type's one vertex, adding it in the current key's colour the first time.
     */
    public Object addVertex(String type) {
        Object vertex = vertices.get(type);
        if (vertex == null) {
            // Placed at 0,0 with a fixed 140 by 30 size; arrange then moves it into place.
            vertex = graph.insertVertex(graph.getDefaultParent(), null, type, 0, 0, 140, 30,
                    "fillColor=" + mxUtils.getHexColorString(color(keyindex)));
            vertices.put(type, vertex);
            arrange();
        }
        return vertex;
    }

    /**
     * Adds an edge from one type to another, once.
     */
    public void addEdge(String from, String to) {
        Object source = addVertex(from);
        Object target = addVertex(to);
        // The lookup is directed, so A to B and B to A may both exist, but a second A to B is
        // skipped.
        if (graph.getEdgesBetween(source, target, true).length == 0) {
            graph.insertEdge(graph.getDefaultParent(), null, "", source, target);
            arrange();
        }
    }

    /**
     * The layout is done again each time the graph grows.
     */
    private void arrange() {
        new mxHierarchicalLayout(graph).execute(graph.getDefaultParent());
    }
}
