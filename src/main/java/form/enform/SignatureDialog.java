package form.enform;

import form.icf5992.CMBaseControl;
import form.icf5992.ICForm;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *  Signature dialog -- FormGenerator dialog used to specify the signature block
 */
public final class SignatureDialog extends BaseDialog
{
    /** Generated serial version ID */
    private static final long serialVersionUID = -50171202479698305L;

    /** Parent frame (FormGenerator) */
    private FormGenerator parent;

    /** Signature block to edit */
    private CMBaseControl sig;

    /** Choice controls for attributes */
    private Choice cWidth;
    private Choice cHeight;
    private Choice cX;
    private Choice cY;

    /**
     *  SignatureDialog constructor creates dialog with given caption and builds visuals
     *  @param aParent  Parent frame (FormGenerator)
     *  @param sig  Reference to signature block item
     *  @param type  Box type name shown in the caption
     */
    public SignatureDialog(Frame aParent, CMBaseControl sig, String type)
    {
        // The type argument only changes the caption. doOK and doDelete always use CTRL_SIGNATURE.
        super(aParent, "Edit " + type + " Box", OK | CANCEL | DELETE);
        this.parent = (FormGenerator)aParent;
        this.sig = sig;
        this.cWidth = new Choice(); this.cHeight = new Choice();
        this.cX = new Choice(); this.cY = new Choice();

        this.cWidth.setBackground(Color.white);
        this.cHeight.setBackground(Color.white);
        this.cX.setBackground(Color.white);
        this.cY.setBackground(Color.white);

        // Width lists "1".."40", so its index is width - 1. X lists "0".."39", so its index is the
        // X itself.
        for(int i = 0; i < 40; i++)
        {
            this.cWidth.add(i + 1 + "");
            this.cX.add(i + "");
        }

        // Height index is height - 1 across 30 rows, and Y index equals Y.
        for(int i = 0; i < 30; i++)
        {
            this.cHeight.add(i + 1 + "");
            this.cY.add(i + "");
        }

        // Setup layout
        Panel p = new Panel();
        p.setLayout(new BorderLayout());

        // Set up labels
        Panel p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1));

        p2.add(new Label("Left X: "));
        p2.add(new Label("Upper Y: "));
        p2.add(new Label("Width: "));
        p2.add(new Label("Height: "));
        p.add("West", p2);

        // Choice boxes
        p2 = new Panel();
        p2.setLayout(new GridLayout(0, 1));

        p2.add(this.cX);
        p2.add(this.cY);
        p2.add(this.cWidth);
        p2.add(this.cHeight);
        p.add("East", p2);

        this.add("North", p);

        // Add listener
        this.bOK.addActionListener(new ButtonListener());
        this.bCancel.addActionListener(new ButtonListener());
        this.bDelete.addActionListener(new ButtonListener());

        // Fill existing values
        if(this.sig != null)
        {
            // Choice.select(int) throws IllegalArgumentException for an out-of-range index. The
            // block's stored position and size must fit the lists above.
            this.cX.select(this.sig.getX());
            this.cY.select(this.sig.getY());
            // A stored width of 1 selects index 0. This is the inverse of the + 1 applied in doOK.
            this.cWidth.select(this.sig.getDeltaX() - 1);
            this.cHeight.select(this.sig.getDeltaY() - 1);
        }
        
        // Add keyboard listeners
        this.bOK.addKeyListener(new DefaultButtonAction(this));
        this.bCancel.addKeyListener(new DefaultButtonAction(this));
        this.bDelete.addKeyListener(new DefaultButtonAction(this));
        
        this.cWidth.addKeyListener(new DefaultButtonAction(this));
        this.cHeight.addKeyListener(new DefaultButtonAction(this));
        this.cX.addKeyListener(new DefaultButtonAction(this));
        this.cY.addKeyListener(new DefaultButtonAction(this));

        this.pack();
        this.setResizable(false);
        this.setVisible(true);
    }

    /** 
     *  Called when OK button is pressed -- reads choices and calls parent to update
     */
    public void doOK()
    {
        // The ID is always 3 here, since this dialog offers no ID choice. Width index 4 becomes
        // width 5.
        this.sig = new CMBaseControl(ICForm.CTRL_SIGNATURE, this.cX.getSelectedIndex(),
                                     this.cY.getSelectedIndex(), this.cWidth.getSelectedIndex() + 1,
                                     this.cHeight.getSelectedIndex() + 1,
                                     3);
        // The field is replaced with a new control, and the block passed to the constructor is not
        // modified.
        this.parent.updateSig(this.sig, ICForm.CTRL_SIGNATURE);
    }

    /** 
     *  Called when delete button is pressed
     */
    public void doDelete()
    {
        // Sends null in place of a control to ask the parent to drop the signature entry.
        this.parent.updateSig(null, ICForm.CTRL_SIGNATURE);
    }

    /**
     *  String version information for class
     *  @return  Version information for class
     */
    public static String getVersionInfo()
    {
        return "SVID: " + SignatureDialog.serialVersionUID;
    }
    
    /**
     *  Handles default button action when enter is pressed
     */ 
    static class DefaultButtonAction extends KeyAdapter 
    {
        private final SignatureDialog dialog;
        
        public void keyReleased(KeyEvent e)
        {
            // Enter reports key char '\n'. On Delete it deletes, on Cancel it only closes, and
            // anywhere else it accepts.
            if(e.getKeyChar() == '\n')
            {
                // Enter on Delete deletes and on Cancel cancels; elsewhere it accepts
                if(e.getSource() == this.dialog.bDelete)
                    this.dialog.doDelete();
                else if(e.getSource() != this.dialog.bCancel)
                    this.dialog.doOK();
                // The dialog closes after every Enter, even when nothing was sent to the parent.
                this.dialog.setVisible(false);
                this.dialog.dispose();
            }
        }
        
        DefaultButtonAction(SignatureDialog d)
        {
            this.dialog = d;
        }
    }
}
