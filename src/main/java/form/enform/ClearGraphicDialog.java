/*
 * Asks for confirmation before removing the keyboard, keypad or bitmap background from the form.
 * The constructor titles and shows the modal dialog. Once it returns, the caller runs doOK if OK
 * was pressed, and doOK calls the matching clear method on the form generator.
 */
package form.enform;

import form.icf5992.ICForm;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

//*****************************************************************************
//
// Asks whether to clear the keyboard (5), keypad (6) or bitmap (7)
//
//*****************************************************************************
public final class ClearGraphicDialog extends BaseDialog
{
	private int toClear;
	private FormGenerator parent;

	//***************************************************************************
	//
	// Constructor with the parent frame and the graphic to clear
	//
	//***************************************************************************
	public ClearGraphicDialog( Frame frame, int clearType )
	{
		// The title is set below, once the graphic type is known.
		super( frame, "", CANCEL | OK );

		// The frame must be the form generator, or this cast throws.
		parent = (FormGenerator) frame;
		toClear = clearType;
		String title;
		// Any type other than bitmap or keypad gets the keyboard title.
		if( toClear == ICForm.CTRL_BITMAP )
		{
			title = "Clear Bitmap";
		}
		else if( toClear == ICForm.CTRL_KEYPAD )
		{
			title = "Clear Keypad";
		}
		else
		{
			title = "Clear Keyboard";
		}
		setTitle( title );

		Panel p = new Panel();
		p.setLayout( new FlowLayout( FlowLayout.CENTER ) );
		p.add( new Label( title + "?" ) );

		add ("North", p);

		// Display the dialog
		pack();
		setVisible (true);
	}

	//***************************************************************************
	//
	// Clears the selected graphic
	//
	//***************************************************************************
	public void doOK()
	{
		// A type other than these three cases clears nothing.
		switch( toClear )
		{
			case ICForm.CTRL_KEYBOARD:
				parent.clearKeyboard();
				break;

			case ICForm.CTRL_KEYPAD:
				parent.clearKeypad();
				break;

			case ICForm.CTRL_BITMAP:
				parent.clearBitmap();
				break;
		}
	}

	//***************************************************************************
	//
	// Returns the version info string for this class
	//
	//***************************************************************************
	public static String getVersionInfo()
	{
		return( "SVID: " + serialVersionUID );
	}

	private static final long serialVersionUID = 1436821043050869037L;
}
