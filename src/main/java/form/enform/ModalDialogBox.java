package form.enform;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * \@brief A general purpose dialog box template. Long strings in brick of a
 * Vector of strings will all be displayed and not wrapped. If you just
 * pass a single string it will display this string in a single label.
 */
public class ModalDialogBox extends Dialog implements ActionListener {

    // main ok button
    private Button bOKButton;

    // scratch panel used while building the layout
    Panel pTmp;

    static final long serialVersionUID = -341125492555751189L;


    /**
     * \brief Initial dialog constructor where:
     *
     * @param parent
     * - owner Frame for this ModalDialogBox
     * @param title
     * - dialog title
     * @param msg
     * - Vector of text messages, one element = one line
     */
    public ModalDialogBox(Frame parent, String title, Vector msg) {

        // Modal, so show() at the end of the constructor blocks until the dialog is dismissed.
        super(parent, title, true);

        setResizable(true);

        setLayout(new BorderLayout(0, 10));

        // Panel to hold message lines
        pTmp = new Panel(new GridLayout(msg.size(), 1));

        // information for this data entry dialog
        for (int i = 0; i < msg.size(); i++)
        {
            // One label per element, so long lines are never wrapped. Every element must be a
            // String, or the cast fails.
            pTmp.add(new Label((String) msg.elementAt(i)));
        }

        // pTmp is reused below for the button panel, so afterwards it refers to that panel, not to
        // the messages.
        add(pTmp, BorderLayout.CENTER);

        // Panel to hold buttons
        bOKButton = new Button("OK");
        // The dialog itself is the listener, and pressing OK hides and disposes it.
        bOKButton.addActionListener(this);

        pTmp = new Panel(new FlowLayout(FlowLayout.CENTER));
        pTmp.add(bOKButton);
        add(pTmp, BorderLayout.SOUTH);

        // do the pack and show
        pack();
        // Returns only after OK is pressed, because the dialog is modal.
        show();

    }    // ModalDialogBox


    /**
     * \brief Initial dialog constructore where:
     *
     * @param parent
     * - owner Frame for this ModalDialogBox
     * @param title
     * - dialog title
     * @param msg
     * - Text message
     */
    public ModalDialogBox(Frame parent, String title, String msg) {

        super(parent, title, true);

        setResizable(true);

        setLayout(new BorderLayout(0, 10));

        // Panel to hold the message
        pTmp = new Panel();
        // A single label keeps the whole message on one line, and pack sizes the dialog to fit it.
        pTmp.add(new Label(msg));

        add(pTmp, BorderLayout.CENTER);

        // Panel to hold buttons
        bOKButton = new Button("OK");
        bOKButton.addActionListener(this);

        pTmp = new Panel(new FlowLayout(FlowLayout.CENTER));
        pTmp.add(bOKButton);
        add(pTmp, BorderLayout.SOUTH);

        // do the pack and show
        pack();
        show();

    }    // ModalDialogBox


    /**
     * \brief All classes that can be serialized must have serialVerionUID value
     */
    public static String getVersionInfo() {
        return "SVID: " + serialVersionUID;
    }    // getVersionInfo()


    public void actionPerformed(ActionEvent e)
    {
        // Hiding first ends the modal show() in the constructor; dispose then frees the native
        // window.
        this.setVisible(false);
        this.dispose();

    }    // actionPerformed

}    // class ModalDialogBox
