/*
 * Asks a yes, no or cancel question about resuming, with a checkbox to stop asking. The dialog is
 * modal, so once a caller makes it visible, the call returns only after a button disposes it or
 * the window is closed. The caller then reads the public result and hideCheck fields. Because
 * result starts as CANCEL, closing from the title bar reports CANCEL.
 */
package isus.util;

import isus.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

/**
 * Resume Download Dialog
 */
public class ResumeDownloadDialog extends JDialog   implements ActionListener {
  

    private static int emptySpace = 5;
    private static int hzspace = 16;
    private static int buttonHeight = 25;
    private static int buttonWidth = 80;
    private static int mainPaneHeight = 125;
    private static int mainPaneWidth = 350;
    private static int secondaryPaneHeight = mainPaneHeight - buttonHeight - emptySpace * 3;
    private static int secondaryPaneWidth = mainPaneWidth - emptySpace * 2;



    /**
     * Values that actionPerformed stores in result, for callers to compare against.
     */
    public final static int YES = 1;
    public final static int NO = 2;
    public final static int CANCEL = 3;


    boolean  frameSizeAdjusted = false;

    private int m_mode;
    
    JButton noButton = new JButton(Strings.getUIString("IDS_NO")); 
    JButton yesButton = new JButton(Strings.getUIString("IDS_YES")); 
    JButton cancelButton = new JButton(Strings.getUIString("IDS_CANCEL")); 
    private MultiLabel text = new MultiLabel();
    public JCheckBox hideCheck = new JCheckBox("Do not ask me again");
    /**
     * Keeps CANCEL unless a button sets another value.
     */
    public int result = CANCEL;

    
    //Handle the Yes, No, Cancel Button Events
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
       
            if (source == yesButton) {
            result = YES;
            this.dispose();
         }
            else if (source == noButton) {
            result = NO;
            this.dispose();
        }
            else if (source == cancelButton) {
            result = CANCEL;
            this.dispose();
        }

    }


    /**
     * constructor for the dialog
     */
   public ResumeDownloadDialog() {
        super((Frame) null);

        setTitle("FLEXnet Connect");
        
        this.setModal(true);

        // center the message box
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // These bounds are overridden at once by setSize to 350x125, and on showing by the fixed
        // location in setVisible.
        this.setBounds(screenSize.width / 2 - 200, //left
                       screenSize.height / 2 - 150, //top
                       400, // width
                       300); // height

        getContentPane().setLayout(null);
        this.setSize(mainPaneWidth, mainPaneHeight);
        this.setVisible(false);

        // Matches the label background to the dialog, so the text sits on the same color.
        text.setBackground(getBackground());
        text.setMaxChars(56);
        text.setText(Strings.getUIString("IDS_RESUME_CONFIRM"), false);
        getContentPane().add(text);
        text.setBounds(8, 8, secondaryPaneWidth - 3, 48);

        getContentPane().add(hideCheck);
        hideCheck.setBounds(8, 64, secondaryPaneWidth - 3, 24);
        
        getContentPane().add(yesButton);        
        getContentPane().add(noButton);
        getContentPane().add(cancelButton);
        
        // The buttons are right-aligned 16 pixels apart on the row at y 125 - 25 - 5 = 95: Cancel
        // at x 254, No at 158 and Yes at 62.
        cancelButton.setBounds(mainPaneWidth - buttonWidth - hzspace, mainPaneHeight - buttonHeight - emptySpace, buttonWidth, buttonHeight);
        noButton.setBounds(mainPaneWidth - 2*buttonWidth - 2*hzspace, mainPaneHeight - buttonHeight - emptySpace, buttonWidth, buttonHeight);
        yesButton.setBounds(mainPaneWidth - 3*buttonWidth - 3*hzspace, mainPaneHeight - buttonHeight - emptySpace, buttonWidth, buttonHeight);

       yesButton.addActionListener(this);
       noButton.addActionListener(this);
       cancelButton.addActionListener(this);

    }

    /**
     * Show or hide the dialog; shown at a fixed position
     */

    public void setVisible(boolean b) {
        // Showing always moves the dialog to 50,50 on screen, replacing the centered position.
        if (b) 
            setLocation(50, 50);  
        super.setVisible(b);

    }
  

    /**
     * The size is read before the peer exists and then grows once by the insets, so 350x125
     * becomes the area inside the borders; the flag keeps later addNotify calls from growing it
     * again.
     */
    public void addNotify() {
        Dimension size = getSize();
        super.addNotify();

        if (frameSizeAdjusted)
            return;
        frameSizeAdjusted = true;

        // Adjust size of frame according to the insets and menu bar
        Insets insets = getInsets();
        setSize(
            insets.left + insets.right + size.width,
            insets.top + insets.bottom + size.height
        );
    }


}
