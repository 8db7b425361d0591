package form.enform;

import form.icf5992.CMBaseControl;
import form.icf5992.ICForm;

import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *  Script dialog -- FormGenerator popup dialog used to edit a script
 *  field box
 */
public final class ScriptDialog extends BaseDialog
{
    /** Generated serial version ID */
    private static final long serialVersionUID = 763388264440113278L;

    /** Parent frame (FormGenerator) */
    private FormGenerator parent;

    /** Index of script field to be edited */
    private int ndx;

    // Choice boxes for attributes
    private Choice cWidth;
    private Choice cHeight;
    private Choice cX;
    private Choice cY;
    private Choice cID;

    /**
     *  ScriptDialog constructor creates dialog with given caption and builds visuals
     *  @param aParent  Parent frame (FormGenerator)
     *  @param ndx  Index of script field to edit
     */
    public ScriptDialog(Frame aParent, int ndx)
    {
        super(aParent, "Edit Script Box", OK | CANCEL | DELETE);
        this.parent = (FormGenerator)aParent;
        this.ndx = ndx;

        this.cWidth = new Choice(); this.cHeight = new Choice();
        this.cX = new Choice(); this.cY = new Choice();
        this.cID = new Choice();

        this.cWidth.setBackground(Color.white);
        this.cHeight.setBackground(Color.white);
        this.cX.setBackground(Color.white);
        this.cY.setBackground(Color.white);
        this.cID.setBackground(Color.white);

        // Width lists "1".."40" and X lists "0".."39". A width's index is therefore width - 1, and
        // an X index is the X itself. doOK and the preload below both rely on this.
        for(int i = 0; i < 40; i++)
        {
            this.cWidth.add(i + 1 + "");
            this.cX.add(i + "");
        }

        // The 30 rows use the same scheme: the height index is height - 1 and the Y index is the Y
        // itself.
        for(int i = 0; i < 30; i++)
        {
            this.cHeight.add(i + 1 + "");
            this.cY.add(i + "");
        }

        // IDs run from 1 to 126, so index = id - 1. For example, ID 5 sits at index 4.
        for(int i = 1; i < 127; i++)
            this.cID.add(i + "");

        // Layout
        Panel p = new Panel();

        p.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        p.add(new Label("ID:"));
        p.add(this.cID);
        this.add("North", p);
        p = new Panel();
        p.setLayout(new GridLayout(0, 2, 5, 5));

        // Add labels
        Panel p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1, 5, 5));

        p2.add(new Label("Left X: "));
        p2.add(new Label("Upper Y: "));
        p2.add(new Label("Width: "));
        p2.add(new Label("Height: "));
        p.add(p2);

        // Add choices
        p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1, 5, 5));

        p2.add(this.cX);
        p2.add(this.cY);
        p2.add(this.cWidth);
        p2.add(this.cHeight);
        p.add(p2);
        p2 = new Panel(new FlowLayout(FlowLayout.CENTER));
        p2.add(p);
        this.add("Center", p2);

        CMBaseControl sig = null;

        // An ndx of -1 opens the dialog for a new box, so no existing entry is looked up.
        if(ndx != -1)
            sig = this.parent.getScriptAt(ndx);

        if(sig != null) // Item already exists, so get parameters
        {
            // Choice.select(int) throws IllegalArgumentException for an index outside the list.
            // Stored values must lie within the ranges filled above, or the constructor fails
            // here.
            this.cX.select(sig.getX());
            this.cY.select(sig.getY());

            this.cWidth.select(sig.getDeltaX() - 1);
            this.cHeight.select(sig.getDeltaY() - 1);

            this.cID.select(sig.getId() - 1);
        }
        
        // Add keyboard listeners
        this.bOK.addKeyListener(new DefaultButtonAction(this));
        this.bCancel.addKeyListener(new DefaultButtonAction(this));
        this.bDelete.addKeyListener(new DefaultButtonAction(this));
        
        this.cWidth.addKeyListener(new DefaultButtonAction(this));
        this.cHeight.addKeyListener(new DefaultButtonAction(this));
        this.cX.addKeyListener(new DefaultButtonAction(this));
        this.cY.addKeyListener(new DefaultButtonAction(this));
        this.cID.addKeyListener(new DefaultButtonAction(this));

        this.pack();
        this.setResizable(false);
        this.setVisible(true);
    }

    /** 
     *  Handles presses of the OK button
     */
    public void doOK()
    {
        // Indices map back through the same offsets as the preload. Width index 9 gives width 10,
        // and ID index 0 gives ID 1.
        CMBaseControl sig = new CMBaseControl(ICForm.CTRL_SCRIPT,
                                              this.cX.getSelectedIndex(),
                                              this.cY.getSelectedIndex(),
                                              this.cWidth.getSelectedIndex() + 1,
                                              this.cHeight.getSelectedIndex() + 1,
                                              this.cID.getSelectedIndex() + 1);

        // The same ndx is passed back, including -1 when the box is new.
        this.parent.updateScripts(sig, this.ndx);
    }

    /** 
     *  Handles presses of Delete button
     */
    public void doDelete()
    {
        // Sends null in place of a control, with the same ndx. That ndx is -1 when the dialog was
        // opened for a new box.
        this.parent.updateScripts(null, this.ndx);
    }

    /**
     *  String version information for class
     *  @return  Version information for class
     */
    public static String getVersionInfo()
    {
        return "SVID: " + ScriptDialog.serialVersionUID;
    }
    
    /**
     *  Handles default button action when enter is pressed
     */ 
    static class DefaultButtonAction extends KeyAdapter 
    {
        private final ScriptDialog dialog;
        
        public void keyReleased(KeyEvent e)
        {
            // Enter reports key char '\n'; every other key is ignored.
            if(e.getKeyChar() == '\n')
            {
                // Enter on Delete deletes and on Cancel cancels; elsewhere it accepts
                if(e.getSource() == this.dialog.bDelete)
                    this.dialog.doDelete();
                else if(e.getSource() != this.dialog.bCancel)
                    this.dialog.doOK();
                // The dialog closes after every Enter, including on Cancel, where nothing reaches
                // the parent.
                this.dialog.setVisible(false);
                this.dialog.dispose();
            }
        }
        
        DefaultButtonAction(ScriptDialog d)
        {
            this.dialog = d;
        }
    }
}
