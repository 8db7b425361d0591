/*
 * Edits one button control on the form. The constructor fills choice lists with the type, the
 * top-left grid cell and the size, preselects the values of an existing button, and then shows the
 * modal dialog. When it returns, the caller runs doOK or doDelete depending on getButtonPush, and
 * these write the result back through the form generator. The Enter key takes the same actions
 * directly from any field or button.
 */
package form.enform;

import form.icf5992.CMControlBoxControl;
import form.icf5992.ICForm;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

//*******************************************************************************
//
// Dialog to add, edit or delete a button
//
//*******************************************************************************
public final class ButtonDialog extends BaseDialog
{
	/**
	 * Index of the button being edited in the form generator, or -1 when a new button is being
	 * added.
	 */
	private int btn;
	private Choice cType;
	private Choice cX, cY;
	private Choice cDeltaX, cDeltaY;
	private FormGenerator source;

	//***************************************************************************
	//
	// Constructor
	//
	//***************************************************************************
	public ButtonDialog( FormGenerator parent, int buttonIndex )
	{
		super( parent, "Edit Button", OK | CANCEL | DELETE );

		btn = buttonIndex;
		source = parent;

		Panel p = new Panel( new BorderLayout( 5, 0 ) );

		Panel p1 = new Panel( new GridLayout(3, 1) );
		p1.add( new Label( "Type", Label.RIGHT) );
		p1.add( new Label( "Left X", Label.RIGHT) );
		p1.add( new Label( "Upper Y", Label.RIGHT) );
		p.add( "West", p1 );

		p1 = new Panel( new GridLayout(3, 1) );
		cType = new Choice();
		cType.setBackground( Color.white );
		cType.add( "Complete" );
		cType.add( "Clear" );
		// Type ids map to list positions as id minus one. Complete is id 1 and Clear is id 2. Each
		// loop value i adds "User(i-1)" at position i, so User1 is id 3 and User124 is id 125.
		for( int i = 2; i < 126; i++)
		{
			cType.add( new StringBuffer( "User" ).append( i-1 ).toString() );
		}

		p1.add( cType );
		cX = new Choice();
		cY = new Choice();
		cX.setBackground( Color.white );
		cY.setBackground( Color.white );

		// Positions run 0 to 39 across and 0 to 29 down, so the selected index is the cell number
		// itself.
		for( int i = 0; i < 30; i++)
			cY.add( String.valueOf( i ) );
		for( int i = 0; i < 40; i++)
			cX.add( String.valueOf( i ) );

		p1.add( cX );
		p1.add( cY );
		p.add( "East", p1 );
		add( "West", p );

		cDeltaX = new Choice();
		cDeltaY = new Choice();
		cDeltaX.setBackground( Color.white );
		cDeltaY.setBackground( Color.white );
		// Sizes run 1 to 15 cells and are stored at index size minus one.
		for( int i = 1; i <= 15; i++)
		{
			cDeltaX.add( String.valueOf( i ) );
			cDeltaY.add( String.valueOf( i ) );
		}
		p = new Panel( new GridLayout(0, 2) );
		p.add( new Label("Button Width:") );
		p.add( cDeltaX );
		p.add( new Label("Button Height:") );
		p.add( cDeltaY );
		add( "East", p );

		if( btn != -1 )
		{
			CMControlBoxControl cb = source.getButtonAt( btn );
			if( cb != null )
			{
				cType.select( cb.getId() - 1 );
				cX.select( cb.getX() );
				cY.select( cb.getY() );
				cDeltaX.select( cb.getDeltaX() - 1 );
				cDeltaY.select( cb.getDeltaY() - 1 );
			}
		}

		// All three buttons exist here because the constructor asked for OK, CANCEL and DELETE.
		bOK.addKeyListener( new DefaultButtonAction( this ) );
		bCancel.addKeyListener( new DefaultButtonAction( this ) );
		bDelete.addKeyListener( new DefaultButtonAction( this ) );

		cType.addKeyListener( new DefaultButtonAction( this ) );
		cX.addKeyListener( new DefaultButtonAction( this ) );
		cY.addKeyListener( new DefaultButtonAction( this ) );
		cDeltaX.addKeyListener( new DefaultButtonAction( this ) );
		cDeltaY.addKeyListener( new DefaultButtonAction( this ) );

		pack();
		setResizable( false );
		// Because the dialog is modal, this call blocks until the dialog is hidden, so the
		// constructor returns only after the user has chosen.
		setVisible( true );
	}

	//***************************************************************************
	//
	// Adds or updates the button, keeping it inside the 40x30 grid
	//
	//***************************************************************************
	public void doOK()
	{
		int x = cX.getSelectedIndex();
		int y = cY.getSelectedIndex();
		int deltaX = cDeltaX.getSelectedIndex() + 1;
		int deltaY = cDeltaY.getSelectedIndex() + 1;
		int t = cType.getSelectedIndex() + 1;

		// Shifts the button left or up so it ends at the grid edge, keeping its size. For example,
		// x 35 with width 10 gives 45, so x becomes 30.
		if( x+deltaX > 40 )
		{
			x = 40 - deltaX;
		}
		if( y+deltaY > 30 )
		{
			y = 30 - deltaY;
		}

		CMControlBoxControl cb = 
			new CMControlBoxControl( ICForm.CTRL_BUTTON, x, y, deltaX, deltaY, t );

		// A new button is appended; otherwise the one at btn is replaced.
		if( btn == -1 )
			source.addButton( cb );
		else
			source.updateButton( btn, cb );
	}

	//***************************************************************************
	//
	// Deletes the edited button
	//
	//***************************************************************************
	public void doDelete()
	{
		if( btn != -1 )
			source.deleteButton( btn );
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

	//***************************************************************************
	//
	// Enter key accepts the dialog; on Delete it deletes and on Cancel it cancels
	//
	//***************************************************************************
	static class DefaultButtonAction extends KeyAdapter
	{
		private final ButtonDialog owner;
	
		public void keyReleased( KeyEvent e )
		{
			// Enter on Delete deletes, Enter on Cancel only closes, and Enter anywhere else
			// applies the edit. This path never sets iButtonPushed, so getButtonPush stays 0 and
			// the caller does not repeat the action.
			if( e.getKeyChar() == '\n' )
			{
				if( e.getSource() == owner.bDelete )
					owner.doDelete();
				else if( e.getSource() != owner.bCancel )
					owner.doOK();
				owner.setVisible( false );
				owner.dispose();
			}
		}

		DefaultButtonAction (final ButtonDialog owner)
		{
			this.owner = owner;
		}
	}

	private static final long serialVersionUID = -101579669630467903L;
}
