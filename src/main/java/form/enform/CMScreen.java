/*
 * Draws the form editor's 320 by 240 pixel screen as a grid of 8 by 8 pixel cells and lets the
 * user move and edit controls with the mouse. paint reads the controls from the form generator and
 * fills each one's cell rectangle. The shared fields cb, iLastCompNdx, last_x, last_y and isDrag
 * carry a selection from a mouse press through dragging to release. The first drag hit-tests the
 * press point and moves the found control cell by cell, and the release writes it back. A double
 * click opens the editing dialog for the control under the point.
 */
package form.enform;

import form.icf5992.CMBaseControl;
import form.icf5992.CMControlBoxControl;
import form.icf5992.CMSurveyControl;
import form.icf5992.CMTextControl;
import form.icf5992.ICForm;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

//**************************************************************************************
// Draws and handles the functionality for Form Generator dialog
// Draws control boxes to the screen, and handles dragging and double clicks
//**************************************************************************************
public final class CMScreen extends Canvas
{
	private FormGenerator parent;
	/**
	 * Pixel position of the mouse press, then of the latest in-bounds drag. Double clicks hit-test
	 * this point, not the click event's own position.
	 */
	private int last_x;
	private int last_y;
	private CMBaseControl cb;		// Last selected component
	/**
	 * Set only once a drag has picked up a control; the release writes back only when it is true.
	 */
	private boolean isDrag;
	private int iLastCompNdx;		// Index of the last selected component, -1 if none

	//**********************************************************************************
	//
	// Constructor with parent dialog set
	//
	//**********************************************************************************
	public CMScreen( FormGenerator p )
	{
		parent = p;

		addMouseListener( new ClickListener(this) );
		addMouseMotionListener( new MoveListener(this) );
	}

	//**********************************************************************************
	//
	// 320x240 screen plus the closing grid lines
	//
	//**********************************************************************************
	public Dimension getPreferredSize()
	{
		// One pixel larger than the 320 by 240 area in each direction, so the last grid lines at x
		// 320 and y 240 show.
		return( new Dimension( 321, 240+1 ) );
	}

	//**********************************************************************************
	//
	// Draws the grid, the graphic and all controls
	//
	//**********************************************************************************
	public void paint( Graphics g )
	{
		g.setColor( Color.white );
		g.fillRect( 0, 0, 321, 241 );

		g.setColor( Color.lightGray );
		// Grid lines every 8 pixels, 41 vertical and 31 horizontal, so each cell matches one unit
		// of control coordinates.
		for( int col = 0; col <= 320; col+=8 )
		{
			g.drawLine( col, 0, col, 240 );
		}
		for( int row = 0; row <= 240; row+=8 )
		{
			g.drawLine( 0, row, 320, row );
		}

		// Keyboard, keypad, and bitmap
		if( parent.hasKeyboard() )
		{
			Image i = 
				Toolkit.getDefaultToolkit().getImage( getClass().getResource( "keyboard.gif" ) );
			g.drawImage( i, 0, 0, this );
			return;
		}		
		else if( parent.hasKeypad() )
		{
			Image i = Toolkit.getDefaultToolkit().getImage( getClass().getResource( "keypad.gif" ) );
			g.drawImage( i, 0, 0, this );
			return;
		}		
		else if( parent.hasBitmap() )
		{
			Image i = 
				Toolkit.getDefaultToolkit().getImage( parent.getBitmapName() );
			g.drawImage( i, 0, 0, this );
		}		

		Vector v = parent.getTextStrings();
		String str;
		int i = v.size();
		while( i > 0 )
		{
			Font f = new Font( "Monospace", Font.ITALIC, 9 );
			g.setFont( f );
			g.drawString( " ", 0, 0 );

			--i;
			CMTextControl ct = (CMTextControl) v.elementAt( i );
			str = ct.getText();
			f = ct.getJavaFont();
			getFontMetrics( f );
			g.setFont( f );
			// Reverse text gets a black box as wide as the string at the character pitch, then
			// white lettering.
			if( ct.isReverse() )
			{
				g.setColor( Color.black );
				g.fillRect( 
					ct.getX() * 8, ct.getY() * 8, 
					str.length() * ct.getCharWidth(), ct.getCharHeight() );
			}
			if( ct.isUnderline() )
			{
				g.setColor( Color.blue );
				Point dim = ct.lowerRight();
				// The underline runs one pixel above the text's lower-right y, from its left edge
				// to its right.
				g.drawLine( ct.getX() * 8, dim.y-1, dim.x, dim.y-1 );
			}
			if( ct.isReverse() )
				g.setColor( Color.white );
			else
				g.setColor( Color.black );
			// Each character is placed at its own fixed-pitch offset, so the width on screen
			// follows getCharWidth and not the font's metrics. The baseline sits 2 pixels above
			// the bottom of the character cell.
			for( int j = 0; j < str.length(); j++ )
			{
				g.drawString( str.charAt( j ) + "",
				  ct.getX() * 8 + (ct.getCharWidth() * j),
					ct.getY() * 8 + ct.getCharHeight() - 2 );	// constant for screen display
			}
		}

		// Boxes are drawn after text, then the signature and scripts, so later kinds paint over
		// earlier ones. For example, a control at cell (3, 2) sized 4 by 2 fills 32 by 16 pixels
		// from (24, 16).
		v = parent.getBoxes();
		i = v.size();
		CMBaseControl c;
		while( i > 0 )
		{
			--i;
			c = (CMBaseControl) v.elementAt( i );
			if( c.getTag() == ICForm.CTRL_SURVEY )
				g.setColor( Legend.COLOR_SURVEY );
			else
				g.setColor( Legend.COLOR_BUTTON );

			g.fillRect(
				c.getX() * 8, c.getY() * 8, 
				c.getDeltaX()*8, c.getDeltaY()*8 );
		}

		c = parent.getSignature();
		if( c != null )
		{
			g.setColor( Legend.COLOR_SIG );
			g.fillRect(
				c.getX() * 8, c.getY() * 8, 
				c.getDeltaX()*8, c.getDeltaY()*8 );
		}

		v = parent.getScripts();
		i = v.size();
		// Only entries tagged as scripts are drawn; other entries in this list are skipped.
		g.setColor( Legend.COLOR_SCRIPT );
		while( i > 0 )
		{
			--i;
			c = (CMBaseControl) v.elementAt( i );
			if( c.getTag() == ICForm.CTRL_SCRIPT )
			{
				g.fillRect(
					c.getX() * 8, c.getY() * 8, 
					c.getDeltaX()*8, c.getDeltaY()*8 );
			}
		}
	}

	//*****************************************************************************
	//
	// Is a button or text string located at the position
	//
	// x The x screen coordinate
	// y The y screen coordinate
	//
	//*****************************************************************************
	private void getComponent( int x, int y )
	{
		// Hit-tests in the order boxes, signature, scripts, text and stops at the first control
		// whose rectangle holds the point, edges included. The result is left in cb and
		// iLastCompNdx rather than returned. The index is that control's position in its own list,
		// 1 for the signature, or -1 with cb null when nothing is hit.
		Vector v = parent.getBoxes();

		// The index is decremented before use, so each list is checked from its last element down
		// to 0 and ends at the matching element.
		for( iLastCompNdx = v.size(); iLastCompNdx > 0; )
		{
			cb = (CMBaseControl) v.elementAt( --iLastCompNdx );

			Point lr = cb.lowerRight();
			if( x >= (cb.getX()*8) && x <= lr.x )
			{
				if( y >= (cb.getY() * 8) && y <= lr.y )
				{
					return;
				}
			}
		}

		cb = parent.getSignature();
		if( cb != null )
		{
			Point lr = cb.lowerRight();
			if( x >= (cb.getX()*8) && x <= lr.x )
			{
				if( y >= (cb.getY() * 8) && y <= lr.y )
				{
					// A fixed 1 marks a hit and keeps the index non-negative for the callers'
					// checks. The signature paths pass cb itself rather than an index.
					iLastCompNdx = 1;
					return;
				}
			}		
		}

		v = parent.getScripts();
		for( iLastCompNdx = v.size(); iLastCompNdx > 0; )
		{
			cb = (CMBaseControl) v.elementAt( --iLastCompNdx );

			Point lr = cb.lowerRight();
			if( cb.getTag() == ICForm.CTRL_SCRIPT && x >= (cb.getX() * 8) && x <= lr.x )
			{
				if( y >= (cb.getY() * 8) && y <= lr.y )
				{
					return;
				}
			}		
		}

		v = parent.getTextStrings();
		for( iLastCompNdx = v.size(); iLastCompNdx > 0; )
		{
			cb = (CMBaseControl) v.elementAt( --iLastCompNdx );

			Point dim = ((CMTextControl) cb).lowerRight();
			if( x >= (cb.getX() * 8) && x <= dim.x )
			{
				if( y >= (cb.getY() * 8) && y <= dim.y )
				{
					return;
				}
			}
		}

		cb = null;
		iLastCompNdx = -1;
	}

	//**********************************************************************************
	//
	// Returns the version info string for this class
	//
	//**********************************************************************************
	public static String getVersionInfo()
	{
		return( "SVID: " + serialVersionUID );
	}

	//**********************************************************************************
	//
	// Handles mouse pressed, released, and clicked events
	// Instantiates dialogs when this class is double clicked
	//
	//**********************************************************************************
	static class ClickListener extends MouseAdapter
	{
		private final CMScreen owner;
		
		public void mouseReleased( MouseEvent e )
		{
			if( !owner.isDrag )
				return;

			// Each kind is written back through its own update method, using the index found by
			// the hit test.
			if( owner.cb instanceof CMControlBoxControl )
			{
				owner.parent.updateButton(
					owner.iLastCompNdx, (CMControlBoxControl) owner.cb );
			}
			else if( owner.cb instanceof CMSurveyControl )
			{
				owner.parent.updateSurvey(
					owner.iLastCompNdx, (CMSurveyControl) owner.cb );
			}
			else if( owner.cb.getTag() == ICForm.CTRL_SIGNATURE )	// signature
			{
				owner.parent.updateSig( owner.cb, ICForm.CTRL_SIGNATURE );
			}
			else if( owner.cb.getTag() == ICForm.CTRL_SCRIPT )	// scripts
			{
				owner.parent.updateScripts( owner.cb, owner.iLastCompNdx );
			}
			else if( owner.cb.getTag() == ICForm.CTRL_TEXT )	// text
			{
				owner.parent.updateText(
					owner.iLastCompNdx, (CMTextControl) owner.cb );
			}
		}
		
		public void mousePressed( MouseEvent e )
		{
			// Clearing cb makes the next drag event hit-test afresh at this point.
			owner.last_x = e.getX();
			owner.last_y = e.getY();
			owner.cb = null;
			owner.isDrag = false;
		}
		
		public void mouseClicked( MouseEvent e )
		{
			Dialog d = null;
			owner.parent.getBitmapName();

			// Activate this dialog only when double clicking
			if( e.getClickCount() != 2 )
				return;

			owner.getComponent( owner.last_x, owner.last_y );
			// Double clicking empty space offers to clear the background graphic, picking
			// keyboard, then keypad, then bitmap. With none of them present, nothing opens.
			if( owner.iLastCompNdx < 0 )
			{
				if( owner.parent.hasKeyboard() )
				{
					d = new ClearGraphicDialog(owner.parent, ICForm.CTRL_KEYBOARD );
				}
				else if( owner.parent.hasKeypad() )
				{
					d = new ClearGraphicDialog(owner.parent, ICForm.CTRL_KEYPAD );
				}
				else if( owner.parent.hasBitmap() )
				{
					d = new ClearGraphicDialog(owner.parent, ICForm.CTRL_BITMAP );
				}
				// The dialog is modal, so by this line the user has answered; only OK clears the
				// graphic.
				if( d != null && ((ClearGraphicDialog) d).getButtonPush() == BaseDialog.OK )
					((ClearGraphicDialog) d).doOK();
			}

			else
			{
				// Each dialog's constructor blocks until the dialog is closed, then its recorded
				// button decides between doDelete and doOK. Cancel or an Enter-key close matches
				// neither, so nothing more is done here.
				switch( owner.cb.getTag() )
				{
					// Text strings
					case ICForm.CTRL_TEXT:
						d = new TextDialog( owner.parent, owner.iLastCompNdx );
						if( ((TextDialog) d).getButtonPush() == BaseDialog.DELETE )
							((TextDialog) d).doDelete();
						else if( ((TextDialog) d).getButtonPush() == BaseDialog.OK )
							((TextDialog) d).doOK();
					break;

					// Surveys
					case ICForm.CTRL_SURVEY:
						d = new SurveyDialog( owner.parent, owner.iLastCompNdx );
						if( ((SurveyDialog) d).getButtonPush() == BaseDialog.DELETE )
							((SurveyDialog) d).doDelete();
						else if( ((SurveyDialog) d).getButtonPush() == BaseDialog.OK )
							((SurveyDialog) d).doOK();
					break;

					// Scripts
					case ICForm.CTRL_SCRIPT:
						d = new ScriptDialog( owner.parent, owner.iLastCompNdx );
						if( ((ScriptDialog) d).getButtonPush() == BaseDialog.DELETE )
							((ScriptDialog) d).doDelete();
						else if( ((ScriptDialog) d).getButtonPush() == BaseDialog.OK )
							((ScriptDialog) d).doOK();
					break;

					// Signatures
					case ICForm.CTRL_SIGNATURE:
						d = new SignatureDialog( owner.parent, owner.cb, "Signature" );
						if( ((SignatureDialog) d).getButtonPush() == BaseDialog.DELETE )
							((SignatureDialog) d).doDelete();
						else if( ((SignatureDialog) d).getButtonPush() == BaseDialog.OK )
							((SignatureDialog) d).doOK();
					break;

					// Buttons
					case ICForm.CTRL_BUTTON:
						d = new ButtonDialog( owner.parent, owner.iLastCompNdx );
						if( ((ButtonDialog) d).getButtonPush() == BaseDialog.DELETE )
							((ButtonDialog) d).doDelete();
						else if( ((ButtonDialog) d).getButtonPush() == BaseDialog.OK )
							((ButtonDialog) d).doOK();
					break;
				}
			}
			// Clearing cb makes the next drag look up the control again, since the dialog may have
			// changed or removed it.
			owner.repaint();
			owner.cb = null;
		}
		
		ClickListener (final CMScreen owner)
		{
			this.owner = owner;
		}

	}

	//**********************************************************************************
	//
	// Handles mouse movement events
	//
	//**********************************************************************************
	static class MoveListener extends MouseMotionAdapter
	{
		private final CMScreen owner;
		/**
		 * Offset from the control's top-left pixel to the grab point, so the control keeps its
		 * place under the cursor while dragged.
		 */
		int offsetX;
		int offsetY;
		/**
		 * Last cell the control was drawn at, used to repaint only when the cell changes.
		 */
		int lastCompX;
		int lastCompY;
		int lastTextX;
		int lastTextY;
		Point dim;

		public void mouseDragged( MouseEvent e )
		{
			// If we are dragging a different component than the last mouse-click
			if( owner.cb == null )
			{
				owner.getComponent( owner.last_x, owner.last_y );
				if( owner.iLastCompNdx > -1 )
				{
					lastTextX = owner.last_x;
					lastTextY = owner.last_y;

					offsetX = owner.last_x - (owner.cb.getX() * 8);
					offsetY = owner.last_y - (owner.cb.getY() * 8);

					lastCompX = owner.cb.getX();
					lastCompY = owner.cb.getY();

					owner.isDrag = true;
				}
			}

			if( owner.iLastCompNdx < 0 || owner.cb == null )
				return;

			// Make sure we don't drag off the screen
			if( (e.getX() <= 320) && (e.getX() >= 0) && (e.getY() <= 240) && (e.getY() >= 0) )
			{
				owner.cb.setX( (e.getX() - offsetX) / 8 );
				owner.cb.setY( (e.getY() - offsetY) / 8 );
				if( owner.cb.getTag() == ICForm.CTRL_TEXT )
				{
					dim = ((CMTextControl) owner.cb).lowerRight();
				}
				else
				{
					dim = owner.cb.lowerRight();
				}

				// An overhang past the right or bottom edge moves the control back by the overhang
				// divided by 8, rounded down, so an overhang under 8 pixels stays. Negative cells
				// are then clamped to 0.
				if( dim.x > 320)
				{
					owner.cb.setX( owner.cb.getX() - ((dim.x - 320) / 8 ) );
				}
				if( dim.y > 240)
				{
					owner.cb.setY( owner.cb.getY() - ((dim.y - 240) / 8 ) );
				}
				if( owner.cb.getX() < 0 ) owner.cb.setX( 0 );
				if( owner.cb.getY() < 0 ) owner.cb.setY( 0 );

				owner.last_x = e.getX();
				owner.last_y = e.getY();

				// Only redraw the screen if we have moved to a different 'cell' position
				if( (lastCompX != owner.cb.getX()) || (lastCompY != owner.cb.getY()) )
				{
  				owner.repaint();
					lastCompX = owner.cb.getX();
					lastCompY = owner.cb.getY();
				}
			}
			
		}
		
		MoveListener (final CMScreen owner)
		{
			this.owner = owner;
		}
	}

	private static final long serialVersionUID = 706243652562121190L;
}
