package form.enform;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.Vector;

/**
 * \brief A general purpose dialog box.  Displays each line of text
 * in its own label so long messages are not wrapped.
 */
public final class GeneralDialogBox extends BaseDialog {

    private static final long serialVersionUID = 5600006796242429382L;


    /**
     * \brief Initial dialog constructore where:
     *
     * @param pr
     * - parent Frame 
     * @param msg
     * - Vector containing 1st line title, then lines of text to display
     * @param buttons
     * - button set to display 
     */
    public GeneralDialogBox(Frame pr, Vector msg, int buttons) {

        // Element 0 is the title, so msg must hold at least one String. An empty Vector throws
        // here.
        super(pr, (String) msg.elementAt(0), buttons);

        // One row per line after the title. A title-only Vector gives 0 rows, which GridLayout
        // accepts because there is one column.
        Panel p = new Panel(new GridLayout(msg.size() - 1, 1, 10, 10));

        for (int i = 1; i < msg.size(); i++) {
            p.add(new Label((String) msg.elementAt(i)));
        }

        add("Center", p);

        pack();
        // Shown from the constructor, so callers read the pressed button once it returns.
        show();
    }    // GeneralDialogBox


    /**
     * \brief All classes that can be serialized must have serialVerionUID value
     */
    public static String getVersionInfo() {
        return "SVID: " + serialVersionUID;
    }    // getVersionInfo()

}    // GeneralDialogBox
