package form.enform;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * Color key for the control types drawn on the form screen.
 */
public final class Legend
        extends Canvas {

    // legend colors
    public static final Color COLOR_BUTTON = Color.green;
    /**
     * These colors fill the swatches in paint, in the same top-to-bottom order as the labels.
     */
    public static final Color COLOR_SURVEY = Color.red;
    public static final Color COLOR_SCRIPT = Color.blue;
    public static final Color COLOR_SIG = Color.yellow;

    //-------------------------------------- C O N S T R U C T O R ---------------------------------


    /*!
     * \brief Constructor - no arguments
     */
    public Legend()
    {

        super();

    }    // legend
    
    
    //-------------------------------------- M E T H O D S -----------------------------------------


    /*!
     * \brief Paint method for Legend
     *
     * @param g
     * - graphics handle
     */
    public void paint(Graphics g)
    {

        // draw squares which tells what color control is
        g.setColor(Color.black);
        // Four rows 20 pixels apart. Each outline covers 13 by 13 pixels, since drawRect includes
        // both edges.
        g.drawRect(10,  20, 12, 12);
        g.drawRect(10,  40, 12, 12);
        g.drawRect(10,  60, 12, 12);
        g.drawRect(10,  80, 12, 12);

        // draw keys
        g.drawString("Control Button", 30, 32);
        g.drawString("Survey Boxes", 30, 52);
        g.drawString("Script Boxes", 30, 72);
        g.drawString("Signature Box", 30, 92);

        g.setColor(COLOR_BUTTON);
        // Fills start 1 pixel inside each outline, e.g. x 11 to 21 within an outline spanning 10
        // to 22, so the black border stays visible.
        g.fillRect(11,  21, 11, 11);
        g.setColor(COLOR_SURVEY);
        g.fillRect(11,  41, 11, 11);
        g.setColor(COLOR_SCRIPT);
        g.fillRect(11,  61, 11, 11);
        g.setColor(COLOR_SIG);
        g.fillRect(11,  81, 11, 11);

    }    // paint


    /**
     * \brief All classes that can be serialized must have serialVerionUID value
     */
    public static String getVersionInfo()
    {
        return "SVID: " + serialVersionUID;

    }    // getVersionInfo()

    /** \brief Last minute class serialization ID - DO NOT LOSE! */
    private static final long serialVersionUID = 5177839880931762643L;

}    // class legend
