package form.enform;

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
		super( frame, "", CANCEL | OK );

		parent = (FormGenerator) frame;
		toClear = clearType;
		String title;
		if( toClear == 7 )
		{
			title = "Clear Bitmap";
		}
		else if( toClear == 6 )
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
		switch( toClear )
		{
			case 5:
				parent.clearKeyboard();
				break;

			case 6:
				parent.clearKeypad();
				break;

			case 7:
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
