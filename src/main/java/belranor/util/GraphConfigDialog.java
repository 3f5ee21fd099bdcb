package belranor.util;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Config class for setting up graph that needs to be created.
 */
public class GraphConfigDialog extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * These flags are static, so they are shared by all dialogs and kept between them. All start
     * true, so everything is included until a box is cleared.
     */
    public static boolean includingFields=true;
    public static boolean includingMethods=true;
    public static boolean includingPrimitivesTypes=true;
    public static boolean includingString=true;
    public static boolean includingInnerClasses =true;

    private JCheckBox jJCheckBox1;
    private JCheckBox jJCheckBox2;
    private JCheckBox jJCheckBox3;
    private JCheckBox jJCheckBox4;
    private JCheckBox jJCheckBox5;
    private JSeparator jSeparator1;

    public GraphConfigDialog() {
        initComponents();
    }

    /**
     * Initialise checkboxes in BoxLayout
     */
    private void initComponents() {

        jJCheckBox1 = new JCheckBox();
        jJCheckBox2 = new JCheckBox();
        jJCheckBox3 = new JCheckBox();
        jJCheckBox4 = new JCheckBox();
        jJCheckBox5 = new JCheckBox();
        jSeparator1 = new JSeparator();

        jJCheckBox1.setText("Include Fields");
        jJCheckBox2.setText("Include Methods");
        jJCheckBox3.setText("Include Primitive Types");
        jJCheckBox4.setText("Include String");
        jJCheckBox5.setText("Include Inner Classes");

        // The boxes start from the current flags, so reopening the dialog shows the last choice
        // that was applied.
        jJCheckBox1.setSelected(includingFields);
        jJCheckBox2.setSelected(includingMethods);
        jJCheckBox3.setSelected(includingPrimitivesTypes);
        jJCheckBox4.setSelected(includingString);
        jJCheckBox5.setSelected(includingInnerClasses);

        BoxLayout layout=new BoxLayout(this,BoxLayout.Y_AXIS);
        setLayout(layout);
        add(jJCheckBox1);
        add(jJCheckBox2);
        add(jJCheckBox3);
        add(jJCheckBox4);
        add(jJCheckBox5);
        add(jSeparator1);

    }

    /**
     * Copies each box into its flag. Toggling a box has no effect until this runs, so callers must
     * call it to apply the user's choice.
     */
    public void processChecks(){

        if(jJCheckBox1.isSelected()){
            includingFields=true;
        }else{
            includingFields=false;
        }

        if(jJCheckBox2.isSelected()){
            includingMethods=true;
        }else{
            includingMethods=false;
        }

        if(jJCheckBox3.isSelected()){
            includingPrimitivesTypes=true;
        }else{
            includingPrimitivesTypes=false;
        }

        if(jJCheckBox4.isSelected()){
            includingString=true;
        }else{
            includingString=false;
        }

        if(jJCheckBox5.isSelected()){
            includingInnerClasses=true;
        }else{
            includingInnerClasses=false;
        }
    }


}
