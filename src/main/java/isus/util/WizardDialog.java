package isus.util;

import isus.Message;
import isus.Strings;
import isus.shared.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal wizard page with a header, a body (a text, or the authentication parameters of a message)
 * and Back, Next and Cancel buttons. After setVisible(true) returns, m_iWizAction tells which
 * button closed it.
 */
public class WizardDialog extends JDialog implements ActionListener
{
	// button indices for setButtonText, and the values of m_iWizAction
	public final static int BACK = 0;
	public final static int NEXT = 1;
	public final static int CANCEL = 2;

	private static int emptySpace = 5;
	private static int buttonHeight = 25;
	private static int buttonWidth = 80;
	private static int headerHeight = 40;
	private static int rowHeight = 28;
	private static int mainPaneWidth = 450;
	private static int mainPaneHeight = 250;

	/**
	 * The button that closed the dialog; closing the window counts as Cancel.
	 */
	public int m_iWizAction = CANCEL;

	private int m_iBodyHeight = 0;

	JPanel headerPane = new JPanel();
	JLabel m_header = new JLabel();
	JPanel bodyPane = new JPanel();
	JButton m_back = new JButton();
	JButton m_next = new JButton();
	JButton m_cancel = new JButton();
	JButton[] m_buttons = { m_back, m_next, m_cancel };

	private String[] m_names = new String[0];
	private JTextField[] m_fields = new JTextField[0];

	public WizardDialog()
	{
		// null owner: the dialog is a top-level window.
		super((Frame) null);
		setTitle(Strings.getUIString("IDS_AUTH_HEADER_TITLE"));
		setModal(true);

		// Null layout: layoutPage places every part by hand.
		getContentPane().setLayout(null);
		setSize(mainPaneWidth, mainPaneHeight);
		setVisible(false);

		String fontname = Strings.getFont();

		headerPane.setLayout(null);
		headerPane.setBackground(Color.white);
		getContentPane().add(headerPane);
		m_header.setFont(new Font(fontname, Font.BOLD, 12));
		m_header.setForeground(Color.black);
		headerPane.add(m_header);

		bodyPane.setLayout(null);
		getContentPane().add(bodyPane);

		setButtonText(BACK, Strings.getUIString("IDS_BACK"));
		setButtonText(NEXT, Strings.getUIString("IDS_NEXT"));
		setButtonText(CANCEL, Strings.getUIString("IDS_CANCEL"));
		for (int i = 0; i < m_buttons.length; i++)
		{
			m_buttons[i].setFont(new Font(fontname, Font.PLAIN, 12));
			m_buttons[i].setMargin(new Insets(0, 0, 0, 0));
			m_buttons[i].addActionListener(this);
			getContentPane().add(m_buttons[i]);
		}
		// Lays out an empty body before any page is shown.
		layoutPage(0);
	}

	/**
	 * Places the parts for a body of the given height.
	 */
	private void layoutPage(int bodyHeight)
	{
		m_iBodyHeight = bodyHeight;
		// The window never shrinks below mainPaneHeight; a taller body grows it. E.g. three fields
		// give body 148 and 40+148+25+20 = 233, so the height stays 250. Six fields give body 232
		// and a height of 317.
		int height = Math.max(mainPaneHeight, headerHeight + bodyHeight + buttonHeight + 4 * emptySpace);
		int width = mainPaneWidth - 2 * emptySpace;
		headerPane.setBounds(0, 0, mainPaneWidth, headerHeight);
		m_header.setBounds(10, 10, width - 10, 20);
		// The body fills the space between the header and the buttons: 250-40-25-15 = 170 at the
		// minimum height.
		bodyPane.setBounds(emptySpace, headerHeight + emptySpace, width, height - headerHeight - buttonHeight - 3 * emptySpace);
		int y = height - buttonHeight - emptySpace;
		// Buttons are right-aligned: Cancel at x 354, Next at 258 ending 16 px before Cancel, and
		// Back at 178 touching Next.
		m_cancel.setBounds(mainPaneWidth - buttonWidth - 16, y, buttonWidth, buttonHeight);
		m_next.setBounds(mainPaneWidth - 2 * buttonWidth - 32, y, buttonWidth, buttonHeight);
		m_back.setBounds(mainPaneWidth - 3 * buttonWidth - 32, y, buttonWidth, buttonHeight);

		// Insets are added so the content area, not the whole window, gets the computed size.
		// Before addNotify they are zero, hence the second layout there.
		Insets insets = getInsets();
		setSize(insets.left + insets.right + mainPaneWidth, insets.top + insets.bottom + height);
		bodyPane.revalidate();
		bodyPane.repaint();
	}

	private void showButtons(boolean back, boolean next, boolean cancel)
	{
		m_back.setVisible(back);
		m_next.setVisible(next);
		m_cancel.setVisible(cancel);
	}

	public void setHeader(String header)
	{
		m_header.setText(header);
	}

	/**
	 * The caption of button BACK, NEXT or CANCEL; the "&" mnemonic marker is dropped.
	 */
	public void setButtonText(int button, String text)
	{
		// Only the marker is removed and no mnemonic is set, e.g. "&Next" shows as "Next".
		m_buttons[button].setText(Util.replaceAll(text, "&", ""));
	}

	/**
	 * Shows a text page; the flags show or hide the Back, Next and Cancel buttons.
	 */
	public void DisplayText(String text, boolean back, boolean next, boolean cancel)
	{
		bodyPane.removeAll();
		MultiLabel label = new MultiLabel();
		label.setMaxChars(60);
		label.setText(text == null ? "" : text, false);
		bodyPane.add(label);
		// Fixed to the minimum page, 424 wide and 250-40-25-25-8 = 152 high; longer text gets no
		// more room.
		label.setBounds(8, 8, mainPaneWidth - 2 * emptySpace - 16, mainPaneHeight - headerHeight - buttonHeight - 5 * emptySpace - 8);
		// Cleared so that getAuthenticationResults returns an empty array after a text page.
		m_names = new String[0];
		m_fields = new JTextField[0];
		showButtons(back, next, cancel);
		// 0 keeps the minimum window height.
		layoutPage(0);
	}

	/**
	 * Shows the message's authentication question and a field for each parameter the server asks
	 * for.
	 */
	public void DisplayAuthentication(Message msg)
	{
		bodyPane.removeAll();
		String[][] params = msg.GetAuthenticationParameters();
		int width = mainPaneWidth - 2 * emptySpace - 16;

		MultiLabel question = new MultiLabel();
		question.setMaxChars(60);
		question.setText(msg.getAuthenticateMessage() == null ? "" : msg.getAuthenticateMessage(), false);
		bodyPane.add(question);
		question.setBounds(8, 8, width, 40);

		m_names = new String[params.length];
		m_fields = new JTextField[params.length];
		// Rows start below the 40 px question: 8 + 40 + 8.
		int y = 56;
		for (int i = 0; i < params.length; i++)
		{
			m_names[i] = params[i][0];
			JLabel label = new JLabel(params[i][0] + ":");
			label.setFont(new Font(Strings.getFont(), Font.PLAIN, 12));
			label.setBounds(8, y, 140, 24);
			bodyPane.add(label);
			// A second entry in a parameter row is the preset value; a missing or null one gives
			// an empty field.
			m_fields[i] = new JTextField(params[i].length > 1 && params[i][1] != null ? params[i][1] : "");
			m_fields[i].setBounds(150, y, width - 150, 24);
			bodyPane.add(m_fields[i]);
			y += rowHeight;
		}
		showButtons(false, true, true);
		// The body must reach past the last row plus 8 px; layoutPage grows the window if needed.
		layoutPage(y + 8);
	}

	/**
	 * The names shown on the authentication page with the values entered.
	 */
	public String[][] getAuthenticationResults()
	{
		String[][] results = new String[m_names.length][];
		for (int i = 0; i < m_names.length; i++)
			results[i] = new String[] { m_names[i], m_fields[i].getText() };
		return results;
	}

	public void actionPerformed(ActionEvent evt)
	{
		for (int i = 0; i < m_buttons.length; i++)
		{
			if (evt.getSource() == m_buttons[i])
			{
				// The index in m_buttons is the action value, so the array order must stay BACK,
				// NEXT, CANCEL.
				m_iWizAction = i;
				// Hiding the modal dialog makes the caller's setVisible(true) return.
				setVisible(false);
			}
		}
	}

	/**
	 * Showing the dialog blocks until a button or the window closes it.
	 */
	public void setVisible(boolean b)
	{
		if (b)
		{
			// Reset on each show, so closing the window without a button reads as Cancel, not the
			// previous choice.
			m_iWizAction = CANCEL;
			setLocation(50, 50);
		}
		super.setVisible(b);
	}

	public void addNotify()
	{
		// super.addNotify must come first so the window has its real insets before the relayout.
		super.addNotify();
		// the size was set before the window had its insets
		layoutPage(m_iBodyHeight);
	}
}
