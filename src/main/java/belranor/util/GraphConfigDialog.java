/*
 * A panel of five checkboxes that edits the static flags choosing what a generated graph includes:
 * fields, methods, primitive types, String and inner classes. Each new panel starts its boxes from
 * the current flag values, and processChecks copies the box states back into the flags. Because
 * the flags are static, the choices persist across dialogs and are visible to any code that reads
 * them.
 */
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
     * All five flags start as true. They are written only by processChecks, or directly by other
     * code, because they are public.
     */
    public static boolean includingFields=true;
    public static boolean includingMethods=true;
    public static boolean includingPrimitivesTypes=true;
    public static boolean includingString=true;
    public static boolean includingInnerClasses =true;

    private JCheckBox fieldsCheckBox;
    private JCheckBox methodsCheckBox;
    private JCheckBox primitiveTypesCheckBox;
    private JCheckBox stringCheckBox;
    private JCheckBox innerClassesCheckBox;
    private JSeparator separator;

    public GraphConfigDialog() {
        initComponents();
    }

    /**
     * Initialise checkboxes in BoxLayout
     */
    private void initComponents() {

        fieldsCheckBox = new JCheckBox();
        methodsCheckBox = new JCheckBox();
        primitiveTypesCheckBox = new JCheckBox();
        stringCheckBox = new JCheckBox();
        innerClassesCheckBox = new JCheckBox();
        separator = new JSeparator();

        fieldsCheckBox.setText("Include Fields");
        methodsCheckBox.setText("Include Methods");
        primitiveTypesCheckBox.setText("Include Primitive Types");
        stringCheckBox.setText("Include String");
        innerClassesCheckBox.setText("Include Inner Classes");

        // The boxes mirror the current flags, so reopening the dialog shows the choices from last
        // time.
        fieldsCheckBox.setSelected(includingFields);
        methodsCheckBox.setSelected(includingMethods);
        primitiveTypesCheckBox.setSelected(includingPrimitivesTypes);
        stringCheckBox.setSelected(includingString);
        innerClassesCheckBox.setSelected(includingInnerClasses);

        // A vertical BoxLayout stacks the checkboxes in the order they are added, with the
        // separator at the end.
        BoxLayout layout=new BoxLayout(this,BoxLayout.Y_AXIS);
        setLayout(layout);
        add(fieldsCheckBox);
        add(methodsCheckBox);
        add(primitiveTypesCheckBox);
        add(stringCheckBox);
        add(innerClassesCheckBox);
        add(separator);

    }

    /**
     * Copies each box's selected state into its matching static flag. It has to be called once the
     * user confirms; until then, ticking a box changes nothing outside the panel.
     */
    public void processChecks(){

        if(fieldsCheckBox.isSelected()){
            includingFields=true;
        }else{
            includingFields=false;
        }

        if(methodsCheckBox.isSelected()){
            includingMethods=true;
        }else{
            includingMethods=false;
        }

        if(primitiveTypesCheckBox.isSelected()){
            includingPrimitivesTypes=true;
        }else{
            includingPrimitivesTypes=false;
        }

        if(stringCheckBox.isSelected()){
            includingString=true;
        }else{
            includingString=false;
        }

        if(innerClassesCheckBox.isSelected()){
            includingInnerClasses=true;
        }else{
            includingInnerClasses=false;
        }
    }


}
