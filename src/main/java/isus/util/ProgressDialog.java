package isus.util;

import isus.ICancel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Progress dialog
 */
public class ProgressDialog extends JDialog  implements ActionListener {


    private ICancel         m_callback = null;
    private String          m_name = null;

    private static int emptySpace = 5;
    private static int buttonHeight = 25;
    private static int buttonWidth = 100;
    private static int mainPaneHeight = 130;
    private static int mainPaneWidth = 400;
    /**
     * Derived size: 130 - 25 - 15 = 90 high and 400 - 10 = 390 wide.
     */
    private static int secondaryPaneHeight = mainPaneHeight - buttonHeight - emptySpace * 3;
    private static int secondaryPaneWidth = mainPaneWidth - emptySpace * 2;
    
   boolean  frameSizeAdjusted = false;

    JScrollPane scrollPane = new JScrollPane();
    JTextArea textArea = new JTextArea ();
    JButton cancelButton = new JButton("Cancel");
    JProgressBar progress = new JProgressBar();

    private int m_response = 0;

    //Handle the Cancel Events
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == cancelButton) {
            // The response is set and the dialog disposed before the callback is called, so any
            // code run by Cancel() sees response 1.
            m_response = 1;
            this.dispose();
            m_callback.Cancel();
        }
    }

    
    public ProgressDialog(ICancel callback) {
        // Runs without an owner frame.
        this ((Frame) null, callback);
    }

    public ProgressDialog(String name, ICancel callback) {
        this(callback);
        m_name = name;
        setTitle(name);
    }

    public ProgressDialog(String name, String currentfile, ICancel callback) {
        this(callback);
        m_name = name;
        setTitle(name);
       textArea.setText(currentfile);
    }

    /**
     * constructor for the dialog
     * @param parent the owner frame
     * @param callback called when the dialog is cancelled
     */
   public ProgressDialog(Frame parent, ICancel callback) {
        super(parent);

	  m_callback = callback;

        setResizable(false);
        setModal(false);       

        getContentPane().setLayout(null);

        // center the message box
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // These bounds are replaced at once by setSize, and later by the fixed location in
        // setVisible, so only the 400x130 size remains.
        this.setBounds(screenSize.width / 2 - mainPaneWidth / 2, //left
                       screenSize.height / 2 - mainPaneHeight / 2, //top
                       secondaryPaneWidth, // width
                       secondaryPaneHeight); // height
        this.setSize(mainPaneWidth, mainPaneHeight);
        this.setVisible(false);

       getContentPane().add(cancelButton);
       cancelButton.setBounds ((mainPaneWidth - buttonWidth)/ 2, mainPaneHeight - buttonHeight - 30, buttonWidth, buttonHeight);
       cancelButton.addActionListener(this);

       //Add the progress meter
       progress.setMinimum(0);
       progress.setMaximum(100);
       progress.setBounds(5, 5, secondaryPaneWidth, 30);
       getContentPane().add(progress);

       //Add the current file text below it
       textArea.setEditable(false);
       textArea.setBounds(5, 40, secondaryPaneWidth, 20);
       getContentPane().add(textArea);
    }

    /**
     * step function
     * @param pos position
     */
    public void StepIt(int pos) {
        // At 100 only the label changes; pressing the button still reports response 1 and calls
        // Cancel().
        if (pos == 100)
            cancelButton.setText("Finish");
        progress.setValue(pos);
        setTitle(m_name + " - " + new Integer(pos).toString() + " % downloaded.");
    }


    public void setVisible(boolean b) {
        // Every showing moves the dialog to 50,50, replacing the earlier centring.
        if (b) 
            setLocation(50, 50);  
        super.setVisible(b);

    }
    
    public void addNotify() {
        // The size is read before the peer exists, so it still holds the requested client size and
        // not yet the decorated size.
        Dimension size = getSize();
        super.addNotify();

        // The guard grows the dialog by the borders only once, even if it is shown again after
        // being disposed.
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


    public void setText(String str) {
        textArea.setText(str);
    }

    public int getResponse() {
        return m_response;
    }

}
