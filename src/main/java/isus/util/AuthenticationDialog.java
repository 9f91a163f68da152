package isus.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal prompt for proxy credentials; the caller reads the public username and password fields
 * after the dialog closes, since OK only disposes it.
 */
public class AuthenticationDialog extends JDialog implements ActionListener {
  // gui control variables,

  // empty space that is left between controls around the dialog
  private static int emptySpace = 5;

  // button sizes
  private static int buttonHeight = 25;
  private static int buttonWidth = 100;

  // sizes of the main dialog
  private static int mainPaneHeight = 150;
  private static int mainPaneWidth = 400;

  // sizes of the main working area
  private static int secondaryPaneHeight = mainPaneHeight - buttonHeight
      - 3 * emptySpace;
  /**
   * Derived sizes: 150 - 25 - 3*5 = 110 high and 400 - 2*5 = 390 wide.
   */
  private static int secondaryPaneWidth = mainPaneWidth - 2 * emptySpace;

  // The following are some constants declared for the programmer to use.
  // They define the modality of the message box. That is, either
  // just one button or a pair of Yes and No buttons
  // MB_YES = "YES" and "NO" button
  public final static int MB_YES = 1;
  /**
   * MB_YES equals MB_OK and MB_NO equals MB_YESNO, so these pairs cannot be told apart as values.
   */
  public final static int MB_NO = 2;
  // MB_OK = just the "OK" button
  public final static int MB_OK = 1;
  public final static int MB_YESNO = 2;

  // TRUE if we adjusted the frame size for the insets.
  boolean frameSizeAdjusted = false;
  private int m_mode;

  JButton yesButton = new JButton("OK"); // ok button

  public TextField username = new TextField();
  public TextField password = new TextField();

  private MultiLabel text = new MultiLabel(); // label that contains the text
                                              // of the dialog

  private JLabel lblusername = new JLabel("User Name:");
  private JLabel lblpassword = new JLabel("Password:");

  // constructor for the dialog
  public AuthenticationDialog() {

    // With a null owner the dialog has no parent frame and is not tied to any window.
    super((Frame) null); // calls the parent constructor with a null argument
    setTitle("Proxy Authentication");
    setModal(true);

    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    // These bounds are overwritten by the setSize call below and by the fixed location set in
    // setVisible.
    setBounds(scrSize.width / 2 - 200, scrSize.height / 2 - 150, 400, 300);

    getContentPane().setLayout(null);
    // Size excludes window borders; addNotify later grows it by the platform insets.
    setSize(mainPaneWidth, mainPaneHeight);
    setVisible(false);

    text.setBackground(getBackground());
    text.setMaxChars(48);
    text
        .setText(
            "User Name and Password are required for access through the proxy server",
            false);
    getContentPane().add(text);
    // The label is 390 - 3 = 387 wide; at 48 characters per line the prompt wraps onto two lines
    // within the 40-pixel height.
    text.setBounds(emptySpace + 3, emptySpace + 3, secondaryPaneWidth - 3, 40);
    getContentPane().add(lblusername);
    getContentPane().add(lblpassword);

    getContentPane().add(username);
    getContentPane().add(password);

    lblusername.setBounds(8, 56, 100, 24);
    lblusername.setFont(new Font("Arial", Font.PLAIN, 12));
    lblpassword.setBounds(8, 56 + 32, 100, 24);
    lblpassword.setFont(new Font("Arial", Font.PLAIN, 12));
    // Fields start right after the 100-pixel labels and span 390 - 3 - 100 = 287 pixels.
    username.setBounds(108, 56, secondaryPaneWidth - 3 - 100, 24);
    password.setBounds(108, 56 + 32, secondaryPaneWidth - 3 - 100, 24);
    // Masks typed characters on screen only; getText still returns the plain password.
    password.setEchoChar('*');

    getContentPane().add(yesButton);
    // Centred horizontally: (400 - 100) / 2 = 150; top edge 150 - 25 - 5 = 120.
    yesButton.setBounds((mainPaneWidth - buttonWidth) / 2, mainPaneHeight
        - buttonHeight - emptySpace, buttonWidth, buttonHeight);
    yesButton.addActionListener(this);
    yesButton.setText("OK");

  }

  /**
   * Every show places the dialog at (50, 50), overriding the screen-centred bounds from the
   * constructor.
   */
  public void setVisible(boolean state) {
    if (state == true) {
      // Set initial position anew
      setLocation(50, 50);
    }
    super.setVisible(state);
  }

  // Override the Window.addNotify method. The addNotify method
  // is called by the AWT to notify the window that it needs to
  // create its peers. By overriding this method, we can adjust
  // the width and the height of the frame to include the
  // borders specific to the particular platform.
  // This method only adjusts the size of the frame once even
  // if the addNotify method is called multiple times.
  //
  public void addNotify() {
    // Size must be read before the peer exists, because the insets are added to this content size
    // afterwards.
    Dimension size = getSize();

    super.addNotify();

    if (frameSizeAdjusted)
      return;
    frameSizeAdjusted = true;

    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom
        + size.height);

  }

  // actionPerformed closes the dialog when the OK button is pressed.
  //
  public void actionPerformed(ActionEvent e) {

    // get the source of the event
    Object o = e.getSource();

    if (o == yesButton) {
      // Pressing OK only closes the dialog; the entered values stay in the text fields.
      dispose();
    }

  }

} // end of class AuthenticationDialog
