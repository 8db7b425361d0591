package form.enform;

import form.icf5992.CMBaseControl;
import form.icf5992.CMControlBoxControl;
import form.icf5992.CMSurveyControl;
import form.icf5992.CMTextControl;
import form.icf5992.ICForm;
import form.icf5992.ICFormException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/*!
 * \brief Main eN-Form Designer Class 
 *
 * This is tthe form engine of eN-Designer
 */
public final class FormGenerator extends Frame {


    /**
     * The frame's only menu bar. The frame edits a single form at a time, and that form is held in
     * formData.
     */
    private MenuBar   mbMain;                                // main menu for apps

    private Menu      mFile;                                 // file menu entries
    private Menu      mEdit;                                 // screen editing menu

    private Menu      mHelp;                                 // help menu

    private Label     lFormNumber;
    /**
     * Created before vReset runs at the end of the constructor, because vReset repaints it.
     */
    private CMScreen  Screen;                                // main screen control
    private Legend    Legend;                                // legend for app
    private String    sCurrFile = "";                        // current file name
    private String    sCurrDir  = "";                        // current file directory
    private Panel     pFormNum;                              // form number label

    /**
     * All form state lives here. vReset and Clear replace the whole object, so keep no reference
     * to it or its vectors across a reset.
     */
    private ICForm    formData;                              // form data

    private static final long serialVersionUID = 8404836501921587884L;

    // current version number
    private static final String appVersion = "01.40";


    //----------------- P U B L I C S --------------------------------------------------------------


    /**
     * \brief Event handler
     */
    static class AppEvent extends WindowAdapter {

        // holder of FormGenerator class
        private final FormGenerator owner;

        /**
         * Closing the window ends the whole application, the same as File/Exit.
         */
        public void windowClosing(WindowEvent wvnt) {
            Frame f = (Frame) wvnt.getSource();

            f.setVisible(false);
            f.dispose();
            System.exit(0);
        }    // windowClosing


        /**
         * \brief Constructor for event handler
         *
         * @param owner
         * - the class that created.
         */
        AppEvent(FormGenerator owner) {
            this.owner = owner;
        }    // AppEvent
    }


    /**
     * \brief Main Base Constructor - create non visible Main Form Generator Window
     */
    public FormGenerator() {

        // After a successful open or save, the file name is appended to this title.
        super("eN-Form Designer");

        setLayout(new BorderLayout(0, 0));

        Panel p = new Panel();
        p.setBackground(Color.white);
        Screen = new CMScreen(this);
        p.add(Screen);
        add("West", p);

        p      = new Panel(new BorderLayout(0, 20));
        p.setBackground(Color.white);
        pFormNum = new Panel();
        // Placeholder text. updateFormNumber swaps this label out rather than editing it.
        lFormNumber = new Label("Form Number - Not Assigned");
        pFormNum.add(lFormNumber);
        p.add("North", pFormNum);

        Legend = new Legend();
        p.add("Center", Legend);

        add("East", p);

        addWindowListener(new AppEvent(this));    // listener for windows close event

        // create MenuBar - note this frame has single document
        mbMain  = new MenuBar();

        // File Menu
        mFile = new Menu("File");

        // File/Open
        MenuItem mi = new MenuItem("Open", new MenuShortcut(KeyEvent.VK_O));

        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    vOpenFile();
                }
            });
        mFile.add(mi);

        // File/Clear
        mi = new MenuItem("Clear", new MenuShortcut(KeyEvent.VK_C));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    vReset();
                }
            });
        mFile.add(mi);

        // File/Save
        mi = new MenuItem("Save", new MenuShortcut(KeyEvent.VK_S));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Before any open or save, both parts are empty strings. The combined name is
                    // then empty and vSaveFile asks for a file name.
                    vSaveFile(sCurrDir + sCurrFile);
                }
            });
        mFile.add(mi);

        // File/Save As
        mi = new MenuItem("Save As");
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Null always brings up the save file dialog.
                    vSaveFile(null);
                }
            });
        mFile.add(mi);
        mFile.addSeparator();

        // File/Exit
        mi = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_X));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Same shutdown as closing the window: hide, release native resources, then
                    // exit.
                    setVisible(false);
                    dispose();
                    System.exit(0);
                }
            });
        mFile.add(mi);

        // add File menu to MenuBar
        mbMain.add(mFile);

        // Edit Menu
        mEdit = new Menu("Edit");

        // Edit/Buttons
        mi = new MenuItem("Buttons", new MenuShortcut(KeyEvent.VK_B));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doButtonDialog();
                }
            });
        mEdit.add(mi);

        // Edit/Surveys
        mi = new MenuItem("Surveys", new MenuShortcut(KeyEvent.VK_V));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doSurveyDialog();
                }
            });
        mEdit.add(mi);

        // Edit/Script Box
        mi = new MenuItem("Script Box", new MenuShortcut(KeyEvent.VK_R));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doScriptDialog();
                }
            });
        mEdit.add(mi);

        // Edit/Signature
        mi = new MenuItem("Signature", new MenuShortcut(KeyEvent.VK_G));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doSignatureDialog();
                }
            });
        mEdit.add(mi);

        // Edit/Text Labels
        mi = new MenuItem("Text Labels", new MenuShortcut(KeyEvent.VK_T));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doTextDialog();
                }
            });
        mEdit.add(mi);
        mEdit.addSeparator();

        // Edit/Keypad
        mi = new MenuItem("Keypad", new MenuShortcut(KeyEvent.VK_P));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Keypad, keyboard and background bitmap are mutually exclusive, and
                    // doSetSingleDisplay enforces this.
                    doSetSingleDisplay(ICForm.CTRL_KEYPAD);
                }
            });
        mEdit.add(mi);

        // Edit/Keyboard
        mi = new MenuItem("Keyboard", new MenuShortcut(KeyEvent.VK_K));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doSetSingleDisplay(ICForm.CTRL_KEYBOARD);
                }
            });
        mEdit.add(mi);

        // Edit/Bitmap
        mi = new MenuItem("Background Bitmap", new MenuShortcut(KeyEvent.VK_M));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doSetSingleDisplay(ICForm.CTRL_BITMAP);
                }
            });
        mEdit.add(mi);
        mEdit.addSeparator();

        // Edit/Form Num
        mi = new MenuItem("Form Number", new MenuShortcut(KeyEvent.VK_F));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    doFormDialog();
                }
            });
        mEdit.add(mi);

        mbMain.add(mEdit);

        // Help Menu
        mHelp = new Menu("Help");

        // Help/About
        mi = new MenuItem("HELP", new MenuShortcut(KeyEvent.VK_H));
        mi.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    doAboutBox();
                }
            });

        mHelp.add(mi);

        // add Help menu to MenuBar
        mbMain.add(mHelp);

        // only 1 frame representing one document
        setMenuBar(mbMain);

        // Must run last. It calls updateFormNumber, which needs pFormNum, and it repaints Screen,
        // so both must already exist.
        vReset();

    }    // FormGenerator()


    /**
     * \brief Ceate about box modal dialog and display method
     */
    private void doAboutBox() {

        // GeneralDialogBox takes element 0 as the title and each later element as one line.
        Vector v = new Vector(4);

        v.addElement("About");                                           // Title
        v.addElement("     eN-Form Generator version 1.1");                // message text
        v.addElement("                 Copyright(C) 2000");
        v.addElement("                Acme Forms, Inc.");

        GeneralDialogBox o = new GeneralDialogBox(this, v, BaseDialog.OK);
        // The dialog shows itself inside its constructor, so it is released here once that
        // returns.
        o.dispose();

    }    // doAboutBox


    /**
     * \brief Reset forn generator screen and regenrate default form data
     */
    private void vReset() {
        // Drops every control and flag. A form number of -1 marks it as not assigned.
        formData = new ICForm();
        updateFormNumber(-1);
        Screen.repaint();
    }    // vReset


    // ------------------ S C R I P T   F U N C T I O N S ---------------------

    /**
     * \brief Retrun reference to a script control based on index
     *
     * @param i
     * - index of the desired script
     *
     * @return script control - null if not of type script control 
     */
    public CMBaseControl getScriptAt(int i) {
        // vScripts holds script and signature controls together. An index in range can still
        // return null when it points at the signature.
        if (i < formData.vScripts.size()) {
            if (((CMBaseControl) formData.vScripts.elementAt(i)).getTag() == ICForm.CTRL_SCRIPT) {    // script tag
                return (CMBaseControl) formData.vScripts.elementAt(i);
            }
        }

        return null;
    }    // getScriptAt


    /**
     * \brief update a script control from the vector
     *
     * @param c
     * - a reference to the new script control 
     * @param ndx
     * - index of the position to update
     */
    public void updateScripts(CMBaseControl c, int ndx) {
        // An index of -1 appends. Any other index replaces in place, or removes the entry when c
        // is null.
        if (ndx != -1) {
            formData.vScripts.removeElementAt(ndx);             // remove current script

            if (c != null) {
                formData.vScripts.insertElementAt(c, ndx);    // save new script
            }
        }
        else {
            formData.vScripts.addElement(c);                    // add script
        }
    }                                                           // updateScripts


    /**
     * \brief returns reference to script vector
     *
     * @return Vector of scripts
     */
    public Vector getScripts() {
        // This is the live vector inside formData, not a copy, so changes made through it change
        // the form.
        return formData.vScripts;
    }    // getScripts


    /**
     * \brief displays script modal dialog box
     *
     */
    private void doScriptDialog() {

        int i = formData.vScripts.size();

        // vScripts is capped at 8 entries, scripts and signature together. With 8 already present,
        // i is 8 and the dialog is not opened.
        if (i > 7) {
            return;    // no room for new control
        }

        ScriptDialog b = new ScriptDialog(this, -1);

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();    // if user accepted dialog
        }

        b.dispose();
        Screen.repaint();    // update display

    }    // doScriptDialog 


    /**
     * \brief displays button modal dialog box
     *
     */
    private void doButtonDialog() {

        ButtonDialog b = new ButtonDialog(this, -1);

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();    // if user accepted dialog
        }

        b.dispose();
        Screen.repaint();

    }    // doButtonDialog


    // ------------------ C O N T R O L   B O X   F U N C T I O N S -----------



    /**
     * \brief Retrun reference to a control box based on index
     *
     * @param i
     * - index of the desired vButtons
     *
     * @return Control box - null if not of type Control Box
     */
    public CMControlBoxControl getButtonAt(int i) {
        // vBoxes holds buttons and surveys together, so an index pointing at a survey returns
        // null.
        if (i >= formData.vBoxes.size()) {
            return null;
        }

        if (((CMBaseControl) formData.vBoxes.elementAt(i)).getTag() == ICForm.CTRL_BUTTON) {    // control box tag
            return (CMControlBoxControl) formData.vBoxes.elementAt(i);
        }

        return null;
    }    // getButtonAt


    /**
     * \brief add a new button to the vector of buttons.  New button is always
     *        positioned at the end of the vector
     *
     * @param c
     * - a reference to the new button control
     */
    public void addButton(CMControlBoxControl c) {
        // Buttons and surveys share the cap of 8 in vBoxes. A call on a full vector is silently
        // ignored.
        if (formData.vBoxes.size() < 8) {
            formData.vBoxes.addElement(c);
        }
    }    // addButton


    /**
     * \brief update a button control from the vector
     *
     * @param c
     * - a reference to the new button control
     * @param ndx
     * - index of the position to update
     */
    public void updateButton(int ndx, CMControlBoxControl c) {

        // Indexes at or past the end are ignored.
        if (ndx < formData.vBoxes.size()) {
            // Inserting first pushes the old control to ndx + 1, which is then removed, leaving c
            // at ndx.
            formData.vBoxes.insertElementAt(c, ndx);
            formData.vBoxes.removeElementAt(ndx + 1);
        }
    }    // updateButton


    /**
     * \brief delete a button from the vector
     *
     * @param ndx
     * - index of the Button to update
     */
    public void deleteButton(int ndx) {
        if (ndx < formData.vBoxes.size()) {
            formData.vBoxes.removeElementAt(ndx);
        }
    }    // deleteButton


    // ------------------ S I G N A T U R E   F U N C T I O N S ---------------

    /**
     * \brief Handle the signature box.  This function is a
     * little strange since there can only be one signature box
     * but it does not have it's own vector.
     *
     */
    private void doSignatureDialog() {

        // Same 8-entry cap as scripts, since the signature is stored in vScripts.
        int i = formData.vScripts.size();

        if (i > 7) {
            return;    // no room for new control
        }

        // Scans from the end. Any existing signature stops a second one from being created.
        while (i > 0) {
            if (((CMBaseControl) formData.vScripts.elementAt(--i)).getTag() == ICForm.CTRL_SIGNATURE) {
                return;    // form already has a signature box
            }
        }

        SignatureDialog b = new SignatureDialog(this, null, "Signature");

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();    // if user accepted dialog
        }

        b.dispose();
        Screen.repaint();    // update display

    }    // doSignatureDialog 


    /**
     * \brief update signature box.
     *
     * @param s
     * - a reference to the new signature box control
     *
     * @param t
     * - tag of control to update and search, either script or signature
     *
     */
    public void updateSig(CMBaseControl s, int t) {

        // Updates the last control in vScripts whose tag is t, or appends s when none matches. t
        // selects between script and signature.
        CMBaseControl c    = null;
        int           i    = formData.vScripts.size();


        // Scans from the end, so with several matches the highest index wins, and i ends on that
        // match.
        while (i > 0) {
            if (((CMBaseControl) formData.vScripts.elementAt(--i)).getTag() == t) {
                c = (CMBaseControl) formData.vScripts.elementAt(i);
                break;
            }
        }

        if (s != null) {
            if (c != null) {
                // Inserting at i shifts the old control to i + 1, which ++i then removes.
                formData.vScripts.insertElementAt(s, i);
                formData.vScripts.removeElementAt(++i);
            }
            else {
                formData.vScripts.addElement(s);
            }
        }
        else {
            // A null s removes the control at i.
            formData.vScripts.removeElementAt(i);
        }
    }    // updateSig


    // ------------------ S U R V E Y   F U N C T I O N S ---------------------


    /**
     * \brief displays survey modal dialog box
     *
     */
    private void doSurveyDialog() {

        SurveyDialog b = new SurveyDialog(this, -1);

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();    // if user accepted dialog
        }

        b.dispose();
        Screen.repaint();    // update display

    }    // doSurveyDialog 


    /**
     * \brief Retrun reference to a survey control based on index
     *
     * @param i
     * - index of the desired survey
     *
     * @return survey control - null if not of type survey control
     */
    public CMSurveyControl getSurveyAt(int i) {

        // Shares vBoxes with buttons, so an index pointing at a button returns null.
        if (i >= formData.vBoxes.size()) {
            return null;
        }

        if (((CMBaseControl) formData.vBoxes.elementAt(i)).getTag() == ICForm.CTRL_SURVEY) {    // survey tag
            return (CMSurveyControl) formData.vBoxes.elementAt(i);
        }

        return null;
    }    // getSurveyAt


    /**
     * \brief add a new survey to the vector of surveys.  New survey is always
     *        positioned at the end of the vector
     *
     * @param c
     * - a reference to the new survey control
     */
    public void addSurvey(CMSurveyControl c) {

        // Shares the 8-entry cap with buttons. A call on a full vector is silently ignored.
        if (formData.vBoxes.size() < 8) {
            formData.vBoxes.addElement(c);
        }
    }    // addSurvey


    /**
     * \brief update a survey control from the vector
     *
     * @param c
     * - a reference to the new survey control
     * @param ndx
     * - index of the position to update
     */
    public void updateSurvey(int ndx, CMSurveyControl c) {

        if (ndx < formData.vBoxes.size()) {
            formData.vBoxes.insertElementAt(c, ndx);
            formData.vBoxes.removeElementAt(ndx + 1);
        }
    }    // updateSurvey


    /**
     * \brief delete a surve from the vector
     *
     * @param ndx
     * - index of the Survey to update
     */
    public void deleteSurvey(int ndx) {
        if (ndx < formData.vBoxes.size()) {
            formData.vBoxes.removeElementAt(ndx);
        }
    }    // deleteSurvey


    // ------------------ K E Y P A D / K E Y B O A R D  F U N C T I O N S ----

    /**
     * \brief handle keypad/keyboard/bitmap flags for display
     *
     * @param ctrl
     * - control identifier of which control to use (5 keyboard, 6 keypad, 7 bitmap).
     *
     */
    private void doSetSingleDisplay(int ctrl) {

        // Keypad and keyboard simply toggle. The bitmap toggles between picking a file and
        // clearing the current one.
        switch (ctrl) {

            case ICForm.CTRL_KEYPAD:
                formData.bHasKeypad = !formData.bHasKeypad;

                break;

            case ICForm.CTRL_KEYBOARD:
                formData.bHasKeyboard = !formData.bHasKeyboard;

                break;

            case ICForm.CTRL_BITMAP:

                // toggled to on - pick the bitmap file
                if (((formData.sBitMapName == null) || (formData.sBitMapName.length() <= 0))) {

                    FileDialog fd = new FileDialog(this, "Pick a .GIF or .JPG file", FileDialog.LOAD);

                    fd.setFile("*.gif");
                    // FileDialog is modal, so this returns only after the user picks a file or
                    // cancels. getFile is null on cancel.
                    fd.show();

                    if (fd.getFile() != null) {
                        // A .gif match must have at least one character before it; otherwise the
                        // name is searched for .jpg instead.
                        int t = fd.getFile().toLowerCase().indexOf(".gif");

                        if (t < 1) {
                            t = fd.getFile().toLowerCase().indexOf(".jpg");
                        }

                        if (t < 0) {
                            break;    // neither a .gif nor a .jpg file
                        }

                        // The stored name keeps the stem and changes the extension: "logo.gif"
                        // gives t = 4 and "logo.pcx". sBitMapName keeps the full source path.
                        formData.sStoredFileName = fd.getFile().substring(0, t) + ".pcx";
                        formData.sBitMapName     = fd.getDirectory() + fd.getFile();
                    }
                }
                else {
                    formData.sBitMapName     = null;
                    formData.sStoredFileName = null;
                }

                break;
        }

        // make sure we don't have 2 on
        if (formData.bHasKeypad == true) {
            formData.bHasKeyboard = false;
            formData.sBitMapName = formData.sStoredFileName = null;
        }
        else if (formData.bHasKeyboard == true) {
            formData.bHasKeypad = false;
            formData.sStoredFileName = formData.sBitMapName = null;
        }

        if ((formData.sBitMapName != null) && (formData.sBitMapName.length() > 0)) {
            formData.bHasKeyboard = formData.bHasKeypad = false;
        }

        // redraw the screen
        Screen.repaint();

    }    // doSetSingleDisplay


    // ------------------ T E X T   F U N C T I O N S -------------------------


    /**
     * \brief Handle the labeltext entry
     *
     */
    private void doTextDialog() {

        TextDialog b = new TextDialog(this, -1);

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();
        }    // if user accepted dialog

        b.dispose();
        Screen.repaint();

    }    // doTextDialog


    /**
     * \brief Retrun reference to a text labels vector
     *
     * @return vector of all text labels
     */
    public Vector getTextStrings() {
        return formData.vText;
    }    // getTextStrings


    // ------------------ T E X T   F U N C T I O N S -------------------------


    /**
     * \brief Retrun reference to a text controls
     *
     * @param i
     * - index of the desired text control
     *
     * @return text control
     */
    public CMTextControl getTextAt(int i) {
        // The text vector has no tag check and no size cap, unlike the script and box vectors.
        if (i < formData.vText.size()) {
            return (CMTextControl) formData.vText.elementAt(i);
        }

        return null;
    }    // getTextAt


    /**
     * \brief add a new text control to the vector of text.  New text is always
     *        positioned at the end of the vector
     *
     * @param c
     * - a reference to the new text control
     */
    public void addText(CMTextControl c) {
        formData.vText.addElement(c);
    }    // addText


    /**
     * \brief update a text control from the vector
     *
     * @param c
     * - a reference to the new text control
     * @param ndx
     * - index of the position to update
     */
    public void updateText(int ndx, CMTextControl c) {
        // Indexes at or past the end are ignored. Removing then inserting leaves c at ndx.
        if (ndx < formData.vText.size()) {
            formData.vText.removeElementAt(ndx);
            formData.vText.insertElementAt(c, ndx);
        }
    }    // updateText


    /**
     * \brief delete a text control from the vector
     *
     * @param ndx
     * - index of the text control to update
     */
    public void deleteText(int ndx) {
        if (ndx < formData.vText.size()) {
            formData.vText.removeElementAt(ndx);
        }
    }    // deleteText


    /**
     * \brief Retrun reference to the CMControlBoxControl vector
     *
     * @return vector of CMControlBoxControl objects
     */
    public Vector getBoxes() {
        return formData.vBoxes;
    }    // getBoxes


    /**
     * \brief Retrun reference to the Signature script box
     *
     * @return CMBaseControl object holding signature
     */
    public CMBaseControl getSignature() {
        int i = formData.vScripts.size();

        // Returns the last signature in vScripts, or null when there is none.
        while (i > 0) {
            if (((CMBaseControl) formData.vScripts.elementAt(--i)).getTag() == ICForm.CTRL_SIGNATURE) {    // signature tag
                return (CMBaseControl) formData.vScripts.elementAt(i);
            }
        }

        return null;
    }    // getSignature


    /**
     * \brief Retrun reference to the Script Control object vector
     *
     * @return CMBaseControl object holding script
     */
    public CMBaseControl getScript() {
        return null;
    }    // getScript


    /**
     * \brief Displays dialog box for modification of form number
     */
    private void doFormDialog() {
        // The dialog starts from the current form number, which is -1 when none is assigned.
        FormDialog b = new FormDialog(this, formData.iCurrFormNumber);

        if (b.getButtonPush() == BaseDialog.OK) {
            b.doOK();
        }
        b.dispose();
    }    // doFormDialog


    /**
     * \brief Updates form number.  This is for modification of current number.
     * To force a new form vReset() is called and form is assigned a new form number.
     */
    public void updateFormNumber(int i) {

        // -1 means not assigned; vReset sets this value.
        formData.iCurrFormNumber = i;

        if (formData.iCurrFormNumber != -1) {
            // A new Label replaces the old one instead of changing its text.
            lFormNumber = new Label("Form Number - " + formData.iCurrFormNumber);
        }
        else {
            lFormNumber = new Label("Form Number - Not Assigned");
        }

        // Clearing first keeps exactly one label in the panel.
        pFormNum.removeAll();

        pFormNum.add(lFormNumber);
        // Re-packs the frame so the panel fits the new label's width.
        pack();
    }    // updateFormNumber


    /**
     * \brief Retrun flag stating that form has Keyboard
     *
     * @return true if form has Keyboard
     */
    public boolean hasKeyboard() {
        return formData.bHasKeyboard;
    }    // hasKeyboard


    /**
     * \brief Retrun flag stating that form has Keypad
     *
     * @return true if form has Keypad
     */
    public boolean hasKeypad() {
        return formData.bHasKeypad;
    }    // hasKeypad


    /**
     * \brief Retrun flag if form has bitmap
     *
     * @return true if form has bitmap, a work in progress
     */
    public boolean hasBitmap() {

        // do we have a background bitmap
        return formData.bFormHasBitmap();
    }    // hasBitmap


    /**
     * \brief return the bitmaps name to actually write to file
     *
     * @return String with bitmap name
     */
    public String getBitmapName() {
        return formData.sBitMapName;
    }    // getBitmapName


    /**
     * \brief clear any bitmap associated with the form
     */
    public void clearBitmap() {
        formData.sBitMapName = formData.sStoredFileName = null;
    }    // clearBitmap


    /**
     * \brief clear keypad display
     */
    public void clearKeypad() {
        formData.bHasKeypad = false;
    }    // clearKeypad


    /**
     * \brief clear keyboard display
     */
    public void clearKeyboard() {
        formData.bHasKeyboard = false;
    }    // clearKeyboard


    /**
     * \brief Opens eN-Form to file. 
     * Note: Don't worry about overwrite, this will be handled when actually
     * writing out data.
     */
    private void vOpenFile() {

        FileDialog fd = new FileDialog(this, "", FileDialog.LOAD);

        // Seeds the dialog with the last directory used, with *.icf as the file name pattern.
        if (sCurrDir.length() > 0) {
            fd.setFile(sCurrDir + "*.icf");
        }
        else {
            fd.setFile("*.icf");
        }

        fd.setVisible(true);

        String sf = fd.getFile();
        String sd = fd.getDirectory();

        if (sf != null) {

            // Stored before the read, so these names remain even when the read below fails.
            sCurrFile = sf;
            sCurrDir  = sd;

            try {

                formData.vReadData(sd + sf);

            }
            catch (ICFormException fnfe) {
                // Read failures are only logged to standard output. The title, screen and form
                // number stay as they were.
                System.out.println("File not found: " + fnfe.getDescription());

                return;
            }
            catch (Exception e) {
                System.out.println("File not read: " + e.getMessage());

                return;
            }

            setTitle("eN-Form Designer: " + sf);

            Screen.repaint();

            // refresh form number
            updateFormNumber(formData.iCurrFormNumber);
        }
    }    // vOpenFile


    /**
     * \brief Saves eN-Form to filename. 
     *
     * @param fyl
     * - filename to save to.
     */
    private void vSaveFile(String fyl) {

        // do we have a form to save??
        if (!formData.bFormHasScript() &&!formData.bFormHasSignature() &&!formData.bFormHasButtons() &&!formData.bFormHasText() && !formData.bFormHasSurvey() &&!formData.bFormHasKeyboard() &&!formData.bFormHasKeypad()) {

            // throw up a warning and get ok before preceding with
            // save on blank form
            Vector v = new Vector(3);

            // Element 0 is the dialog title.
            v.addElement("Warning");                                                                                                                                                                                                                                                                                                                                                                                                            // Title
            v.addElement("    This form has no components.");                                                                                                                                                                                                                                                                                                                                                                                   // message text
            v.addElement("    Do you want to save this blank form?");

            GeneralDialogBox o  = new GeneralDialogBox(this, v, BaseDialog.CANCEL | BaseDialog.OK);
            int              i  = o.getButtonPush();

            o.dispose();

            // Only an explicit CANCEL stops the save; any other button proceeds.
            if (i == BaseDialog.CANCEL) {
                return;    // bail out
            }
        }

        // there are certain times when we want to bypass this dialog
        // i.e. when we have a filename coming in, and just trying to save file over
        // already opened file
        if ((fyl == null) || (fyl.length() < 1)) {

            FileDialog fd = new FileDialog(this, "", FileDialog.SAVE);

            if (sCurrDir.length() > 0) {
                fd.setFile(sCurrDir + "*.icf");
            }
            else {
                fd.setFile("*.icf");
            }

            fd.show();

            String sf = fd.getFile();
            String sd = fd.getDirectory();

            // Null when the user cancels the dialog.
            if (sf == null) {
                return;    // empty filename
            }

            // The check is case-sensitive: "form" becomes "form.icf", and "form.ICF" becomes
            // "form.ICF.icf".
            if (!sf.endsWith(".icf")) {
                sf = sf + ".icf";
            }

            // Remembered so a later Save writes to the same file without asking.
            sCurrFile =  sf;
            sCurrDir  =  sd;
            fyl       =  sCurrDir + sCurrFile;
        }

        try {
            formData.vSaveFile(fyl);
        }
        catch (ICFormException icfe) {
            // On failure the title is left unchanged.
            System.out.println("File not saved: " + icfe.getDescription());

            return;
        }

        setTitle("eN-Form Designer: " + sCurrFile);
    }    // vSaveFile


    /**
    * \brief Return version info for Formgenerator.
    */
    public static String getVersionInfo() {
        // Reports the application version together with the class serialVersionUID.
        return "ACME Form Generator Version: " + appVersion
                      + "\nSVID: " + serialVersionUID;
    }


    //----------------- M A I N  --------------------------------------------------------------


    /**
     * \brief Main Java Application Method
     *
     */
    public static void main(String[] args) {

        FormGenerator fg = new FormGenerator();

        // Packing first gives the frame its real size, which the centering below needs.
        fg.pack();

        Dimension console = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension app     = fg.getSize();
        // Centers the frame. For example, a 1024x768 screen and a 600x400 frame put the corner at
        // (212, 184).
        Point     pAppCorner = new Point((console.width - app.width) / 2, (console.height - app.height) / 2);

        fg.setLocation(pAppCorner.x, pAppCorner.y);
        fg.setVisible(true);

    }    // main

}    // class FormGenerator
