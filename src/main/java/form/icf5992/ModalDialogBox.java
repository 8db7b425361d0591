/*
 * Shows a modal message box with one label per message line and an OK button that closes it.
 * Because the dialog is modal and each constructor ends with show, the constructor does not return
 * until OK is pressed; actionPerformed then hides and disposes the window.
 */
package form.icf5992;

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

public class ModalDialogBox extends Dialog implements ActionListener
     {
     private Button bOKButton;
     /**
      * Reused for the label panel and then the button panel; the field ends up holding the button
      * panel.
      */
     Panel pTmp;

     public ModalDialogBox(Frame parent, String title, Vector msg)
          {
          super(parent, title, true);
          setResizable(false);
          setLayout(new BorderLayout(0, 10));
          // One grid row per element of msg, each cast to String, so a non-String element throws
          // ClassCastException.
          pTmp = new Panel(new GridLayout(msg.size(), 1));
          for (int i = 0; i < msg.size(); i++)
               pTmp.add(new Label((String) msg.elementAt(i)));
          add(pTmp, BorderLayout.CENTER);
          bOKButton = new Button("OK");
          bOKButton.addActionListener(this);
          pTmp = new Panel(new FlowLayout(FlowLayout.CENTER));
          pTmp.add(bOKButton);
          add(pTmp, BorderLayout.SOUTH);
          pack();
          show();
          }

     public ModalDialogBox(Frame parent, String title, String msg)
        {
          super(parent, title, true);
        setResizable(false);
          setLayout(new BorderLayout(0, 10));
          pTmp = new Panel(new GridLayout(1, 1));
          pTmp.add(new Label(msg));
          add(pTmp, BorderLayout.CENTER);
          bOKButton = new Button("OK");
          bOKButton.addActionListener(this);
          pTmp = new Panel(new FlowLayout(FlowLayout.CENTER));
          pTmp.add(bOKButton);
          add(pTmp, BorderLayout.SOUTH);
          pack();
          show();
          }

    /**
     * Only the OK button is registered, so any action event closes and releases the dialog.
     */
    public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
        dispose();
      }
}
