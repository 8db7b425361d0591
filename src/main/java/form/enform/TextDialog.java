package form.enform;

import form.icf5992.CMTextControl;
import form.icf5992.ICForm;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *  TextDialog -- FormGenerator popup dialog used to edit CMTextControl
 *  objects
 */
public final class TextDialog extends BaseDialog
{
    /** Generated serial version ID */
    private static final long serialVersionUID = 3337637030043837606L;

    /** Reference to parent frame (FormGenerator) */
    private FormGenerator parent;

    /** Reference to text control */
    private CMTextControl txt;

    // Checkbox controls for fonts and attributes
    private Checkbox cb8;
    private Checkbox cb16;
    private Checkbox cb816;
    private Checkbox cb8b;

    /** Position choice controls */
    private Choice cX;
    private Choice cY;

    /** Textfield to be edited */
    private TextField tfText;

    /** Checkboxes for attributes */
    private Checkbox cbPlain;
    private Checkbox cbReverse;
    private Checkbox cbItalic;
    private Checkbox cbUnderline;

    /** Index of txt */
    private int ndx;
    
    /**
     * Stays -1 unless an existing control was loaded in the constructor.
     */
    private int oldFontSize = -1;

    /**
     *  TextDialog constructor for class -- Updates controls and dimensions based
     *  on input items.
     *
     *  @param aParent  Reference to FormGenerator
     *  @param ndx  Index of text control (-1 if new)
     */
    public TextDialog(Frame aParent, int ndx)
    {
        super(aParent, "Edit Text Strings", OK | CANCEL | DELETE);
        this.parent = (FormGenerator)aParent;
        this.ndx = ndx;

        // Setup controls
        this.tfText = new TextField("", 41);

        // Fill in font groups
        CheckboxGroup cbg = new CheckboxGroup();
        // Sharing one CheckboxGroup makes the four fonts exclusive, with 8x8 as the default. The
        // codes read in doOK follow from this.
        this.cb8 = new Checkbox("8x8", cbg, true);
        this.cb16 = new Checkbox("16x16", cbg, false);
        this.cb816 = new Checkbox("8x16", cbg, false);
        this.cb8b = new Checkbox("8x8 Bold", cbg, false);
        cbg = new CheckboxGroup();
        // Plain and Reverse are exclusive, while Italics and Underline toggle on their own. Only
        // Reverse is read in doOK.
        this.cbPlain = new Checkbox("Plain", cbg, true);
        this.cbReverse = new Checkbox("Reverse", cbg, false);
        this.cbItalic = new Checkbox("Italics");
        this.cbUnderline = new Checkbox("Underline");
        this.cX = new Choice();
        this.cY = new Choice();
        this.cX.setBackground(Color.white);
        this.cY.setBackground(Color.white);

      // Populate grid choices
        for(int i = 0; i < 40; i++)
            this.cX.add(i + "");

        // Rows list "0".."29" and columns list "0".."39", so indices equal grid positions.
        for(int i = 0; i < 30; i++)
            this.cY.add(i + "");

        // Configure layout
        Panel p = new Panel();
        p.setLayout(new BorderLayout());

        Panel p2 = new Panel();
        p2.add(new Label("Text:"));
        p2.add(this.tfText);
        p.add("North", p2);
        p2 = new Panel();
        p2.add(new Label("Start Row:"));
        p2.add(this.cY);
        p2.add(new Label("   Start Col:"));
        p2.add(this.cX);
        p.add("South", p2);
        this.add("North", p);
        p = new Panel();
        p.setLayout(new GridLayout(0, 1));
        p.add(new Label("Attributes", Label.CENTER));
        p.add(this.cbPlain);
        p.add(this.cbReverse);
        p.add(new Label(" "));
        p.add(this.cbItalic);
        p.add(this.cbUnderline);
        this.add("West", p);
        p = new Panel();
        p.setLayout(new GridLayout(0, 1));
        p.add(new Label("Font Size", Label.CENTER));
        p.add(this.cb8);
        p.add(this.cb8b);
        p.add(this.cb816);
        p.add(this.cb16);
        this.add("East", p);

        // Add listeners for the buttons
        this.bOK.addActionListener(new ButtonListener());
        this.bCancel.addActionListener(new ButtonListener());
        this.bDelete.addActionListener(new ButtonListener());

        // Fill with existing values
        if(this.ndx != -1)
            this.txt = this.parent.getTextAt(this.ndx);

        if(this.txt != null)
        {
            this.tfText.setText(this.txt.getText());

            this.oldFontSize = this.txt.getFont();

            // Codes 1 to 3 match the font codes in doOK. Code 0 and any other value leave the 8x8
            // default selected.
            switch(this.oldFontSize)
            {
            case 1:
                this.cb16.setState(true);
                break;
            case 2:
                this.cb816.setState(true);
                break;
            case 3:
                this.cb8b.setState(true);
                break;
            default:
                break;
            }

            this.cbReverse.setState(this.txt.isReverse());
            this.cbUnderline.setState(this.txt.isUnderline());
            this.cbItalic.setState(this.txt.isItalics());
            // Choice.select(int) throws IllegalArgumentException if the stored position lies
            // outside the lists.
            this.cX.select(this.txt.getX());
            this.cY.select(this.txt.getY());
        }
        
        // Add keyboard listeners
        this.bOK.addKeyListener(new DefaultButtonAction(this));
        this.bCancel.addKeyListener(new DefaultButtonAction(this));
        this.bDelete.addKeyListener(new DefaultButtonAction(this));
        
        this.cX.addKeyListener(new DefaultButtonAction(this));
        this.cY.addKeyListener(new DefaultButtonAction(this));
        this.cb8.addKeyListener(new DefaultButtonAction(this));
        this.cb16.addKeyListener(new DefaultButtonAction(this));
        this.cb816.addKeyListener(new DefaultButtonAction(this));
        this.cb8b.addKeyListener(new DefaultButtonAction(this));
        this.cbPlain.addKeyListener(new DefaultButtonAction(this));
        this.cbReverse.addKeyListener(new DefaultButtonAction(this));
        this.cbItalic.addKeyListener(new DefaultButtonAction(this));
        this.cbUnderline.addKeyListener(new DefaultButtonAction(this));
        this.tfText.addKeyListener(new DefaultButtonAction(this));

        this.pack();
        this.setResizable(false);
        this.setVisible(true);
    }

    /**
     *  Support for the "OK" button. Acquires input from this dialog, then
     *  calls the associated update function in the parent class (FormGenerator)
     */
    public void doOK()
    {
        String s = this.tfText.getText();
        // Empty text saves nothing. The Enter handler still closes the dialog.
        if(s.length() < 1)
            return;

        // Font codes: 0 = 8x8, 1 = 16x16, 2 = 8x16, 3 = 8x8 bold
        int f = 0;

        if(this.cb16.getState())
            f = 1;
        else if(this.cb816.getState())
            f = 2;
        else if(this.cb8b.getState())
            f = 3;

        int x = this.cX.getSelectedIndex();
        int y = this.cY.getSelectedIndex();

        // A 16x16 font takes two columns and two rows per character. An 8x16 font takes two rows
        // only.
        int multix = 1;
        int multiy = 1;

        if(f == 1)
            multix = 2;

        if((f == 1) || (f == 2))
            multiy = 2;

        // Text is cut to 40 characters, or to 20 for 16x16. For example, 30 characters in 16x16
        // keep only the first 20.
        if(s.length() > (40 / multix))
            s = s.substring(0, (40 / multix));

        // Shifts the start left so the text ends at column 40. For 15 16x16 characters at x 20,
        // the span is 30 + 20 = 50, so x becomes 10. The cut above keeps x at 0 or more.
        if((s.length() * multix + x) > 40)
            x = 40 - s.length() * multix;

        // Double-height text starts no lower than row 20. For example, y 25 becomes 20.
        if((multiy == 2) && (y > 20))
            y = 20;

        // The last argument packs length, x and y in decimal. Twelve characters at x 5 and y 7
        // give 120507. Since x is at most 39 and y at most 29, the fields never overlap.
        this.txt = new CMTextControl(ICForm.CTRL_TEXT, x, y, s, f,
                                     this.cbItalic.getState(),
                                     this.cbUnderline.getState(),
                                     this.cbReverse.getState(),
                                     (s.length() * 10000) + (x * 100) + y);

        // Update the TextControl list and refresh FormGenerator
        if(this.ndx == -1)
            this.parent.addText(this.txt);
        else
            this.parent.updateText(this.ndx, this.txt);
    }

    /**
     *  Support for the "Delete" button. Instructs the parent class to delete the
     *  CMTextControl object at the current index ndx.
     */
    public void doDelete()
    {
        // A control that was never added has nothing to delete.
        if(this.ndx != -1)
            this.parent.deleteText(this.ndx);
    }
    
    /**
     *  Handles default button action when enter is pressed
     */ 
    static class DefaultButtonAction extends KeyAdapter 
    {
        private final TextDialog dialog;
        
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
                // The dialog closes after every Enter, including when doOK returned early on empty
                // text.
                this.dialog.setVisible(false);
                this.dialog.dispose();
            }
        }
        
        DefaultButtonAction(TextDialog d)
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
        return "SVID: " + TextDialog.serialVersionUID;
    }
}
