package form.enform;

import form.icf5992.CMSurveyControl;
import form.icf5992.ICForm;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 *  Survey dialog -- FormGenerator popup dialog used to edit a survey
 *  button
 */
public final class SurveyDialog extends BaseDialog
{
    /** Generated serial version ID */
    private static final long serialVersionUID = -5703733375394180498L;

    /** Parent frame (FormGenerator) */
    private FormGenerator parent;

    /** Button to be modified */
    private CMSurveyControl box;

    /** Choice boxes for positioning and size */
    private Choice cX;
    private Choice cY;
    private Choice cDeltaX;
    private Choice cDeltaY;

    /** Textfields for entering remaining attributes */
    private TextField tfQuestion;
    private TextField tfBoxNum;

    /** Checkbox for determining if the box is filled */
    private Checkbox cbFilled;

    /** Index of this button */
    private int ndx;
    
    /**
     *  SurveyDialog constructor creates dialog with given caption and builds visuals
     *  @param aParent  Parent frame (FormGenerator)
     *  @param ndx  Index of button
     */
    public SurveyDialog(Frame aParent, int ndx)
    {
        super(aParent, "Edit Survey Box", OK | CANCEL | DELETE);
        this.parent = (FormGenerator)aParent;
        this.ndx = ndx;
        Panel p = new Panel();

        // Add labels & texfields
        p.add(new Label("Question #: "));
        // Both numbers start as "1" for a new button. They are parsed only when OK is pressed.
        this.tfQuestion = new TextField("1", 3);
        p.add(this.tfQuestion);
        p.add(new Label("    Box #: "));
        this.tfBoxNum = new TextField("1", 3);
        p.add(this.tfBoxNum);
        this.add("North", p);
        p = new Panel();
        p.setLayout(new BorderLayout());
        Panel p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1));
        p2.add(new Label("Left X: "));
        p2.add(new Label("Upper Y: "));
        p.add("West", p2);
        p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1));

        // Add choice boxes
        this.cX = new Choice();
        this.cY = new Choice();

        this.cX.setBackground(Color.white);
        this.cY.setBackground(Color.white);

        // X lists "0".."39" and Y lists "0".."29", so each index equals the grid coordinate.
        for(int i = 0; i < 40; i++)
            this.cX.add(i + "");

        for(int i = 0; i < 30; i++)
            this.cY.add(i + "");

        p2.add(this.cX);
        p2.add(this.cY);
        p.add("East", p2);

        // Add remaining items
        p2 = new Panel();
        this.cbFilled = new Checkbox();
        p2.add(this.cbFilled);
        p2.add(new Label("Prefill?"));
        p.add("South", p2);
        this.add("West", p);

        // Add combo boxes
        this.cDeltaX = new Choice();
        this.cDeltaY = new Choice();

        this.cDeltaX.setBackground(Color.white);
        this.cDeltaY.setBackground(Color.white);

        // Button sizes run from 1 to 15, so an index is size - 1. Because the largest size is
        // below both grid limits, the clamp in doOK never goes negative.
        for(int i = 1; i <= 15; i++)
        {
            this.cDeltaX.add(i + "");
            this.cDeltaY.add(i + "");
        }

        p = new Panel(new GridLayout(0, 2));
        p.add(new Label("Button Width:"));
        p.add(this.cDeltaX);
        p.add(new Label("Button Height:"));
        p.add(this.cDeltaY);
        this.add("East", p);

        // An ndx of -1 means a new button with no stored values.
        if(ndx != -1)
            this.box = this.parent.getSurveyAt(ndx);
        else
            this.box = null;

        // Fill existing values
        if(this.box != null)
        {
            // The group shows as Question # and the ID as Box #. doOK passes them back in the
            // opposite order, Box # first.
            this.tfQuestion.setText(this.box.getGroup() + "");
            this.tfBoxNum.setText(this.box.getId() + "");
            // Choice.select(int) throws IllegalArgumentException when the stored position or size
            // falls outside the lists.
            this.cX.select(this.box.getX());
            this.cY.select(this.box.getY());
            this.cbFilled.setState(this.box.isFilled());
            this.cDeltaX.select(this.box.getDeltaX() - 1);
            this.cDeltaY.select(this.box.getDeltaY() - 1);
        }
        
        // Add keyboard listeners
        this.bOK.addKeyListener(new DefaultButtonAction(this));
        this.bCancel.addKeyListener(new DefaultButtonAction(this));
        this.bDelete.addKeyListener(new DefaultButtonAction(this));
        
        this.cX.addKeyListener(new DefaultButtonAction(this));
        this.cY.addKeyListener(new DefaultButtonAction(this));
        this.cDeltaX.addKeyListener(new DefaultButtonAction(this));
        this.cDeltaY.addKeyListener(new DefaultButtonAction(this));
        
        this.tfQuestion.addKeyListener(new DefaultButtonAction(this));
        this.tfBoxNum.addKeyListener(new DefaultButtonAction(this));
        this.cbFilled.addKeyListener(new DefaultButtonAction(this));

        this.pack();
        this.setResizable(true);
        this.setVisible(true);
    }

    /**
     *  Called when OK button is pressed -- passes information back to parent,
     *  and adds or updates as required
     */
    public void doOK()
    {
        int xPos = this.cX.getSelectedIndex();
        int yPos = this.cY.getSelectedIndex();
        int dx = this.cDeltaX.getSelectedIndex() + 1;
        int dy = this.cDeltaY.getSelectedIndex() + 1;

        // Shifts the button left so it ends at column 40 or before. For example, x 35 with width
        // 10 gives 45, so x becomes 30.
        if(xPos + dx > 40)
            xPos = 40 - dx;

        // Does the same for rows against 30. For example, y 25 with height 10 becomes y 20.
        if(yPos + dy > 30)
            yPos = 30 - dy;

        // Integer.parseInt rejects empty text, surrounding spaces, letters and values outside int
        // range. It accepts a sign, so negative numbers get through.
        try
        {
            this.box = new CMSurveyControl(ICForm.CTRL_SURVEY,
                                           Integer.parseInt(this.tfBoxNum.getText()),
                                           Integer.parseInt(this.tfQuestion.getText()),
                                           this.cbFilled.getState(), xPos, yPos,
                                           dx, dy);
        }
        catch(NumberFormatException e)
        {
            // Builds the warning and returns before add or update, so the parent's list is
            // untouched. The Enter handler still closes this dialog afterwards.
            Vector v = new Vector(2);
            v.addElement("Warning");
            v.addElement("    Question # and Box # must be numbers: the survey box was not saved.");
            new GeneralDialogBox(this.parent, v, OK).dispose();
            return;
        }

        // A new button is appended, while an existing one is replaced at its index.
        if(this.ndx == -1)
            this.parent.addSurvey(this.box);
        else
            this.parent.updateSurvey(this.ndx, this.box);
    }

    /**
     *  Handle pressing of the delete button
     */
    public void doDelete()
    {
        // A button that was never added has nothing to delete.
        if(this.ndx != -1)
            this.parent.deleteSurvey(this.ndx);
    }
    
    /**
     *  Handles default button action when enter is pressed
     */ 
    static class DefaultButtonAction extends KeyAdapter 
    {
        private final SurveyDialog dialog;
        
        public void keyReleased(KeyEvent e)
        {
            // Enter reports key char '\n'. On Delete it deletes, on Cancel it only closes, and
            // elsewhere it accepts.
            if(e.getKeyChar() == '\n')
            {
                // Enter on Delete deletes and on Cancel cancels; elsewhere it accepts
                if(e.getSource() == this.dialog.bDelete)
                    this.dialog.doDelete();
                else if(e.getSource() != this.dialog.bCancel)
                    this.dialog.doOK();
                // The dialog closes after every Enter, including after a failed parse in doOK.
                this.dialog.setVisible(false);
                this.dialog.dispose();
            }
        }
        
        DefaultButtonAction(SurveyDialog d)
        {
            this.dialog = d;
        }
    }

    /**
     *  String version information for class
     *  @return  Version information for class
     */
    public static String getVersionInfo()
    {
        return "SVID: " + SurveyDialog.serialVersionUID;
    }
}
