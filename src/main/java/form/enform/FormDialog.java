package form.enform;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

//**************************************************************************************
//
// Dialog to set the form number
//
//**************************************************************************************
public final class FormDialog extends BaseDialog
{
	private FormGenerator parent;		// Parent window that spawned this dialog
	private Choice cNum;						// Form Number

	//**********************************************************************************
	//
	// Constructor with the Parent Frame's handle and a default form number
	// If form number given is -1, no number is preselected
	//
	//**********************************************************************************
	public FormDialog( Frame p, int num )
	{
		// Delete removes the form number.
		super( p, "Edit Form Number", CANCEL|OK|DELETE );

		parent = (FormGenerator) p;

		Panel panel = new Panel();
		panel.add( new Label( "Form Number:" ) );

		cNum = new Choice();
		cNum.setBackground( Color.white );
		// Numbers run from 1 to 40, so the index is the number minus 1.
		for( int i = 1; i < 41; i++ )
		{
			cNum.add( String.valueOf( i ) );
		}
		panel.add( cNum );
		add( "North", panel );

		// num must be -1 or 1 to 40. Choice.select throws IllegalArgumentException for any other
		// index.
		if( num != -1 )
			cNum.select( num-1 );
				
		// Only the Choice handles Enter; the buttons have no key listener here.
		cNum.addKeyListener( new DefaultButtonAction( this ) );
				
		pack();
		setResizable( false );
		// This blocks until the dialog is hidden, so the caller can then read getButtonPush.
		setVisible( true );
	}

	//**********************************************************************************
	//
	// Sets the selected form number
	//
	//**********************************************************************************
	public void doOK()
	{
		parent.updateFormNumber( cNum.getSelectedIndex()+1 );
	}

	//**********************************************************************************
	//
	// Removes the form number
	//
	//**********************************************************************************
	public void doDelete()
	{
		// -1 means no form number, the same value the constructor takes for no preselection.
		parent.updateFormNumber( -1 );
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
	// Enter key sets the selected form number and closes the dialog
	//
	//**********************************************************************************
	static class DefaultButtonAction extends KeyAdapter
	{
		private final FormDialog owner;
		
		public void keyReleased( KeyEvent e )
		{
			if( e.getKeyChar() == '\n' )
			{
				// Enter always sets the selected number, as doOK does. No button flag is recorded,
				// so a caller that checks getButtonPush does not repeat the update.
				owner.parent.updateFormNumber( owner.cNum.getSelectedIndex()+1 );
				owner.setVisible( false );
				owner.dispose();
			}
		}
		
		DefaultButtonAction (final FormDialog owner)
		{
			this.owner = owner;
		}
	}

	private static final long serialVersionUID = -8507523406567592991L;
}
