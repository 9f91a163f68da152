package isus.util;

import isus.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Modal message box with either one button (MB_YES/MB_OK) or Yes and No (MB_YESNO); getResponse
 * reports the button pressed.
 */
public class MessageBox extends JDialog implements ActionListener {
  // gui control variables,

  // empty space that is let between controls around the dialog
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
  private static int secondaryPaneWidth = mainPaneWidth - 2 * emptySpace;

  // The following are some constants declared for the programmer to use.
  // They define the modality of the message box. That is, either
  // just one button or a pair of Yes and No buttons
  // MB_YES = "YES" and "NO" button
  public final static int MB_YES = 1;
  public final static int MB_NO = 2;
  // MB_OK = just the "OK" button
  public final static int MB_OK = 1;
  public final static int MB_YESNO = 2;

  // TRUE if we adjusted the frame size for the insets.
  boolean frameSizeAdjusted = false;
  /**
   * Values other than 1 or 2 leave the Yes button captioned "Yes" and add no No button.
   */
  private int m_mode; // contains MB_YES or MB_YESNO

  JScrollPane scrollPane = new JScrollPane();
  MultiLabel textArea = new MultiLabel(); // used by the scroll pane
  JButton yesButton = new JButton("Yes"); // ok or yes button
  JButton noButton = new JButton("No"); // no button

  /**
   * Stays 0 when the dialog is closed by the window frame instead of a button.
   */
  private int m_response = 0; // the ID of the pressed button;

  // constructors for the message box; these use a null parent
  public MessageBox(int mode) {
    this((Frame) null, mode);
  }

  /**
   * Title is set after construction, so the base constructor runs with no caption.
   */
  public MessageBox(String caption, int mode) {
    this(mode);
    setTitle(caption);
  }

  public MessageBox(String caption, String message, int mode) {
    this(mode);
    setTitle(caption);
    // Passing null here fails inside MultiLabel.setText, which calls replace on the string.
    textArea.setText(message, false);
  }

  public MessageBox(Frame parent, int mode) {

    super(parent);
    m_mode = mode;
    setModal(true);

    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(scrSize.width / 2 - 200, scrSize.height / 2 - 150, 400, 300);

    // Long messages wrap below 70 characters per line.
    textArea.setMaxChars(70);

    getContentPane().setLayout(null);
    setSize(mainPaneWidth, mainPaneHeight);
    setVisible(false);

    getContentPane().add(scrollPane);
    // Scroll area is 390 by 110: 150 - 25 - 3*5 leaves room for the button row and three gaps.
    scrollPane.setBounds(emptySpace, emptySpace, secondaryPaneWidth,
        secondaryPaneHeight);
    scrollPane.getViewport().add(textArea);
    // With the null layout the label keeps this fixed size, so wrapped text beyond it may not
    // scroll.
    textArea.setBounds(0, 0, secondaryPaneWidth - 3, secondaryPaneHeight - 3);

    getContentPane().add(yesButton);
    yesButton.setBounds((mainPaneWidth - buttonWidth) / 2, mainPaneHeight
        - buttonHeight - emptySpace, buttonWidth, buttonHeight);
    yesButton.addActionListener(this);
    // MB_YES is also MB_OK, so single-button mode gets the "OK" caption.
    if (m_mode == MB_YES)
      yesButton.setText("OK");
    // if the mode requires the presentation of the NO button
    if (m_mode == MB_YESNO) {
      // add the button to the dialog
      getContentPane().add(noButton);
      // position and size it
      noButton.setBounds((mainPaneWidth - buttonWidth) / 2 + buttonWidth + 20,
          mainPaneHeight - buttonHeight - emptySpace, buttonWidth, buttonHeight);
      // get the buttons'labels from the string table
      yesButton.setText(Strings.getUIString("IDS_YES"));
      // Captions come from the string table only in Yes/No mode, overwriting the constructor
      // defaults.
      noButton.setText(Strings.getUIString("IDS_NO"));
      // add the action listener for the button
      noButton.addActionListener(this);
    }

  }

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
    // Captured before the peer is created so insets are added to the intended content size.
    Dimension size = getSize();

    super.addNotify();

    if (frameSizeAdjusted)
      return;
    frameSizeAdjusted = true;

    Insets insets = getInsets();
    setSize(insets.left + insets.right + size.width, insets.top + insets.bottom
        + size.height);

  }

  // actionPerformed defines the response to any of the buttons
  // in the message box. We react to the Yes and No buttons
  // by setting the return back code to so they can be
  // identified by the programmer.
  //
  public void actionPerformed(ActionEvent e) {

    // get the source of the event
    Object o = e.getSource();

    // if the source was one of the buttons then record it and close
    if (o == yesButton) {
      m_response = MB_YES;
      dispose();
    }
    // Not an else branch; the No button is only registered in MB_YESNO mode.
    if (o == noButton) {
      m_response = MB_NO;
      dispose();
    }

  }

  // setText is a simple powerful method to substitute the text
  // in the text area of the messagebox.
  // Used in order to extract the maximum benefit from one MessageBox
  // without adding more objects
  //
  public void setText(String newMsg) {
    textArea.setText(newMsg, false);
  }

  // getResponse returns the number of the button pressed by the
  // user. Useful for implementing the Modal action
  //
  public int getResponse() {
    return m_response;
  }

  // setButtonText binds the caption of a particular button
  // with a user-friendly name. Thus, a user is allowed to understand the
  // programs actions by the button's caption without having to check the
  // code.
  //
  public void setButtonText(String caption, int button) {
    // Button numbers other than MB_YES or MB_NO are ignored; MB_OK and MB_YESNO map to the same
    // buttons.
    switch (button) {
    case MB_YES:
      yesButton.setText(caption);
      break;
    case MB_NO:
      noButton.setText(caption);
      break;
    }
  }

} // end of class MessageBox
