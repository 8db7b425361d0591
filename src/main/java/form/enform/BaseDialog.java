/*
 * Provides the shared frame for the editor's modal dialogs. The constructor builds a centred row
 * of OK, Cancel and Delete buttons chosen by bit flags, and every way of closing records which
 * choice ended the dialog. Subclasses add their fields, then pack and show. Because the dialog is
 * modal, showing it blocks the caller until a button or the close box hides it, and the caller
 * then reads getButtonPush and acts on the answer.
 */
package form.enform;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//*******************************************************************************
//
// Superclass for all dialogs
//
//*******************************************************************************
public abstract class BaseDialog extends Dialog
{
	// These vars are static and final so they cannot be changed
	public static final int OK		= 0x0002;
	/**
	 * The values are distinct bits, so callers combine them with | in the constructor's buttons
	 * argument, as in OK | CANCEL.
	 */
	public static final int CANCEL	= 0x0001;
	public static final int DELETE	= 0x0004;

	protected Frame parent;
	protected Dialog child;

	/**
	 * Each button field stays null unless its flag was passed to the constructor, so subclasses
	 * may only touch the buttons they asked for.
	 */
	protected Button bCancel;
	protected Button bOK;
	protected Button bDelete;
	private Panel pButtonPanel;

	/**
	 * Holds OK, CANCEL or DELETE once the dialog closes. It stays 0 if the dialog is hidden some
	 * other way, and 0 matches none of the three.
	 */
	private int iButtonPushed;		// Indicates which button is pressed
	//
	//***************************************************************************
	//
	// Constructor with Frame and flags for which buttons to display
	//
	//***************************************************************************
	public BaseDialog( Frame parent, String title, int buttons )
	{
		super( parent, title, true );
		this.parent = parent;

		setLayout( new BorderLayout( 10, 10 ) );
		setBackground( Color.white );

		// Add correct buttons to the button panel
		pButtonPanel = new Panel( new GridLayout( 1, 0, 10, 10 ) );
		// OK button
		if( (buttons & OK) > 0 )
		{
			bOK = new Button( "OK" );
			pButtonPanel.add( bOK );
			bOK.addActionListener( new ButtonListener() );
			bOK.setBackground( Color.lightGray );
		}

		// Cancel button
		if( (buttons & CANCEL) > 0 )
		{
			bCancel = new Button( "Cancel" );
			pButtonPanel.add( bCancel );
			bCancel.addActionListener( new ButtonListener() );
			bCancel.setBackground( Color.lightGray );
		}
		// Delete button
		if( (buttons & DELETE) > 0 )
		{
			bDelete = new Button( "Delete" );
			pButtonPanel.add( bDelete );
			bDelete.addActionListener( new ButtonListener() );
			bDelete.setBackground( Color.lightGray );
		}
		// Wrapping the grid panel in a centred FlowLayout keeps the buttons at their preferred
		// size instead of stretching them across the whole South edge.
		Panel t = new Panel( new FlowLayout(FlowLayout.CENTER) );
		t.add( pButtonPanel );

		add( "South", t );
		setResizable( false );
		setVisible( false );
		// Position the child beneath the parent
		Point p = parent.getLocation();
		// Places the dialog at an offset from the parent's top-left corner, before subclasses pack
		// and show it.
		setLocation( p.x+3, p.y+45 );

		addWindowListener( new DialogEvent( this ) );
	}

	//***************************************************************************
	//
	// Returns the button pushed
	//
	//***************************************************************************
	public int getButtonPush()
	{
		return( iButtonPushed );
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
	// Button listener for dialogs
	//
	//***************************************************************************
	class ButtonListener implements ActionListener
	{
		public void actionPerformed( ActionEvent e )
		{
			if( e.getSource() == bOK )
				iButtonPushed = OK;
			else if( e.getSource() == bCancel )
				iButtonPushed = CANCEL;
			else if( e.getSource() == bDelete )
				iButtonPushed = DELETE;

			// Hiding a modal dialog returns control to whoever called setVisible(true), usually
			// the subclass constructor, so the result is ready by the time that constructor
			// returns.
			setVisible( false );
		}
	}

	//***************************************************************************
	//
	// Catches the close window event for the dialogs
	//
	//***************************************************************************
	static class DialogEvent extends WindowAdapter
	{
		private final BaseDialog owner;
		
		public void 
		windowClosing( WindowEvent event )
		{		
			// Closing with the window box counts as Cancel.
			owner.iButtonPushed = CANCEL;

			Dialog d = (Dialog) event.getSource();
			d.setVisible( false );
		}

		DialogEvent (final BaseDialog owner)
		{
			this.owner = owner;
		}
	}

	private static final long serialVersionUID = -4931320830309406099L;
}
