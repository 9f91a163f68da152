package isus;

import isus.shared.UpdateServiceProperties;
import isus.util.MessageBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This dialog implements the UI for setting the preferences for Update Service.
 */
public class USPreferencesDialog extends JDialog
{
	/**
	 * Panel for misc controls.
	 */
	private JPanel 			m_mainpanel = new JPanel();
	
	/**
	 * Button Panel
	 */
	private JPanel 			m_buttonpanel = new JPanel();
	
	/**
	 * Panel for proxy settings.
	 */
	private JPanel 			m_proxypanel = new JPanel();
	
	/**
	 * Label for the proxy server.
	 */
	private JLabel 			m_srvlabel 	= new JLabel();
	
	/**
	 * Label for proxy server port.
	 */
	private JLabel 			m_portlabel	= new JLabel();
	
	/**
	 * Checkbox for specifying if proxy server requires authentication.
	 */
	private JCheckBox 		m_proxyAuth	= new JCheckBox();
	
	/**
	 * Label for proxy server username.
	 */
	private JLabel 			m_usrlabel	= new JLabel();
	
	/**
	 * Label for proxy server password.
	 */
	private JLabel 			m_passwdlabel	= new JLabel();
	
	/**
	 * Text field for proxy server address
	 */
	private JTextField 		m_proxyServer 	= new JTextField();
	
	/**
	 * Textfield for proxy server port.
	 */
	private JTextField 		m_proxyPort		= new JTextField();
	
	/**
	 * Textfield for proxy server username.
	 */
	private JTextField 		m_proxyUserName = new JTextField();
	
	/**
	 * Password Textfield for proxy server password.
	 */
	private JPasswordField 	m_proxyPassword = new JPasswordField();
	
	/**
	 * Check box to enable Proxy Settings.
	 */
	private JCheckBox 		m_proxyCheck	= new JCheckBox();
	
	/**
	 * Button to cancel.
	 */
	private JButton 		cancelButton 	= new JButton();
	
	/**
	 * Button to ok.
	 */
	private JButton 		okButton 		= new JButton();
	
	/**
	 * Layout manager for proxy settings panel.
	 */
	private GridBagLayout 	gridBagLayout1 = new GridBagLayout();
	
	/**
	 * Layout manager for the main panel and the general settings panel.
	 */
	private GridBagLayout 	gridBagLayout2 = new GridBagLayout();
	
	/**
	 * Spare layout manager.
	 */
	private GridBagLayout 	gridBagLayout3 = new GridBagLayout();
	
	/**
	 * Layout manager for button panel.
	 */
	private GridBagLayout 	gridBagLayout4 = new GridBagLayout();
	
	/**
	 * General Settings Panel.	
	 */
	private JPanel			m_generalpanel = new JPanel();
	
	/**
	 * Label for scheduled interval.
	 */
	private JLabel 			m_schlabel = new JLabel();
	
	/**
	 * Text field for scheduled interval.
	 */
	private JTextField 		m_scheduledInterval = new JTextField();
	
	/**
	 * Checkbox for disabling Update Service.
	 */
	private JCheckBox 		m_servicelevel = new JCheckBox();
	
	/**
	 * Indicate if the dialog was cancelled by user.
	 */
	private boolean			m_bCancel = false;

	/**
	 * Constructs the dialog.
	 */
	public USPreferencesDialog() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Displays Update Service Preferences dialog.
	 * 
	 * @param lf
	 *            The look and feel of the dialog. If null, the current look and
	 *            feel in UIManager is used.
	 * @param props
	 *            The preferences to display.
	 */
	public void AskUserPreferences(LookAndFeel lf,
			UpdateServiceProperties props) {
		// The current look and feel is saved before any change so it can be put back once the
		// modal dialog closes, whatever the caller passed.
		LookAndFeel		LFOld = UIManager.getLookAndFeel();

		try {
			//Set the specified look and feel.
			if (lf != null) {
				UIManager.setLookAndFeel(lf);
				SwingUtilities.updateComponentTreeUI(this);
			}
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}

		if (props != null) {
			m_scheduledInterval.setText(props.getProperty("ScheduleInterval"));

			// doClick fires the check box's action listener as a real click would, so the proxy
			// controls are enabled along with the tick. Any value beginning with "1" counts here.
			if (props.getProperty("UseProxy").indexOf("1") == 0)
				m_proxyCheck.doClick();
			
			// Clicking the authentication box also runs its listener, which enables the username
			// and password fields only when the box is both enabled and ticked. That is why this
			// comes after the proxy box.
			if (props.getProperty("ProxyAuthentication").indexOf("1") == 0)
				m_proxyAuth.doClick();			

			
			m_proxyServer.setText(props.getProperty("ProxyServer"));
			m_proxyPort.setText(props.getProperty("ProxyPort"));
			m_proxyUserName.setText(props.getProperty("ProxyUserName"));
			m_proxyPassword.setText(props.getProperty("ProxyPassword"));
			
			// This check needs an exact "1", while the check above accepts any value beginning
			// with "1".
			if ("1".equals(props.getProperty("UseProxy")))
				enableProxySettings(true);
			
		}

		//Show the dialog.
		show();
		
		//Restore the look and feel to old
		try {
			// The dialog is modal, so this runs only after OK or Cancel has disposed it.
			UIManager.setLookAndFeel(LFOld);
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		}

		
		// Only the Cancel button sets m_bCancel.
		if (!m_bCancel && (props != null)) {
			//Save the properties.
			props.setProperty("ScheduleInterval", m_scheduledInterval.getText());
			props.setProperty("UseProxy", m_proxyCheck.isSelected() ? "1" : "0");
	
			// Server, port and authentication are written only when the proxy box is ticked.
			// Otherwise the stored values are left as they were.
			if (m_proxyCheck.isSelected()) {
				props.setProperty("ProxyServer", m_proxyServer.getText().trim());
				props.setProperty("ProxyPort", m_proxyPort.getText().trim());
				props.setProperty("ProxyAuthentication",m_proxyAuth.isSelected()? "1": "0");
		
				// Stored credentials are likewise left unchanged when authentication is off.
				if (m_proxyAuth.isSelected()) {
					props.setProperty("ProxyUserName",m_proxyUserName.getText().trim());
					props.setProperty("ProxyPassword",m_proxyPassword.getText().trim());
				}
			}
		}
	}

	/**
	 * Dialog initialization for visual builder compatibility and placement.
	 * 
	 * @exception Exception
	 *                if an error occurs during initialization
	 */
	private void jbInit() throws Exception {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int w = 447;
		int h = 474;

		// Centres the dialog. For example, on a 1024x768 screen it is placed at (512-223, 384-237)
		// = (289, 147). The width is 447; the height passed is 478, while centring uses h = 474.
		this.setBounds(d.width / 2 - w / 2, d.height / 2 - h / 2, 447, 478);
		// Modal, so show() in AskUserPreferences blocks until dispose() is called.
		this.setModal(true);
		this.setTitle("InstallShield Update Service Configuration");
		m_mainpanel.setLayout(gridBagLayout2);
		m_buttonpanel.setLayout(gridBagLayout4);
		m_mainpanel.setToolTipText("Proxy Server Configuration");
		m_mainpanel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
		m_proxypanel.setLayout(gridBagLayout1);
		m_srvlabel.setText("Server");
		m_srvlabel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_portlabel.setText("Port");
		m_portlabel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_proxyAuth.setText("Proxy Server Authentication");
		m_proxyAuth.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_usrlabel.setText("Username");
		m_usrlabel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_passwdlabel.setText("Password");
		m_passwdlabel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_proxyPort.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProxyPort_actionPerformed(e);
			}
		});
		
		m_proxyCheck.setText("I am using HTTP Proxy to connect to the Internet");
		m_proxyCheck.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		cancelButton.setText("Cancel");
		cancelButton.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		okButton.setText("OK");
		okButton.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_servicelevel.setText("Please disable Update Service.");
		m_servicelevel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		
		m_proxyCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProxyCheck_actionPerformed(e);
			}
		});
		
		m_proxyAuth.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProxyAuth_actionPerformed(e);
			}
		});
		
		// The general panel shares gridBagLayout2 with the main panel.
		m_generalpanel.setLayout(gridBagLayout2);
		m_schlabel.setText(" Scheduled Interval(in days)");
		m_schlabel.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
		m_scheduledInterval.setText("30");
		
		// Constraint arguments are gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
		// fill, insets, ipadx, ipady.
		m_proxypanel.add(m_proxyCheck, new GridBagConstraints(0, 0, 6, 1, 0.0d,
				0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 26, 2));
		
		m_proxypanel.add(m_srvlabel, new GridBagConstraints(0, 1, 2, 1, 0.0d,
				0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 14, 15));
		
		m_proxypanel.add(m_proxyServer, new GridBagConstraints(4, 1, 3, 1,
				1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 15), 237, 6));
		
		m_proxypanel.add(m_portlabel, new GridBagConstraints(0, 2, 1, 1, 0.0d,
				0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 6, 5));
		
		m_proxypanel.add(m_proxyPort, new GridBagConstraints(4, 2, 3, 1, 1.0d,
				0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 15), 237, 6));
		
		// Rows 3 and 6 hold no components, and GridBagLayout gives empty rows no height.
		m_proxypanel.add(m_proxyAuth, new GridBagConstraints(0, 4, 5, 1, 0.0d,
				0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 15, 0, 0), 24, -8));
		
		m_proxypanel.add(m_usrlabel, new GridBagConstraints(0, 5, 4, 1, 0.0d,
				0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 17, 5));
		
		m_proxypanel.add(m_proxyUserName, new GridBagConstraints(4, 5, 3, 1,
				1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 15), 237, 6));
		
		m_proxypanel.add(m_passwdlabel, new GridBagConstraints(0, 7, 3, 1,
				0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 16, 5));
		
		m_proxypanel.add(m_proxyPassword, new GridBagConstraints(4, 7, 3, 1,
				1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 15), 237, 6));
		
		m_generalpanel.add(m_schlabel, new GridBagConstraints(0, 0, 1, 1, 1.0d,
				0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 1, 0));
		
		m_generalpanel.add(m_scheduledInterval, new GridBagConstraints(1, 0, 1,
				1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 5), 200, 6));
		
		// The top inset of 195 pushes the buttons toward the bottom of the dialog.
		m_buttonpanel.add(okButton, new GridBagConstraints(0, 1, 1, 1, 0.0d,
				0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(195, 120, 12, 0), 44, 5));
		
		m_buttonpanel.add(cancelButton, new GridBagConstraints(1, 1, 1, 1,
				0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(195, 10, 12, 0), 18, 5));
		
		m_mainpanel.add(m_proxypanel, new GridBagConstraints(0, 0, 1, 1, 1.0d,
				1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		m_mainpanel.add(m_generalpanel, new GridBagConstraints(0, 1, 1, 1,
				1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		m_mainpanel.add(m_buttonpanel, new GridBagConstraints(0, 2, 1, 1, 1.0d,
				1.0d, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Starts with all proxy controls disabled; AskUserPreferences enables them from the stored
		// settings.
		enableProxySettings(false);
		getContentPane().add(m_mainpanel, BorderLayout.CENTER);
	}

	/**
	 * Enable/disable controls for authenticating proxy server.
	 */
	private void enableProxyAuthSettings() {
		// The auth fields follow both the tick and the enabled state, so turning the proxy off
		// also disables them even while authentication stays ticked.
		boolean bEnable = m_proxyAuth.isEnabled() && m_proxyAuth.isSelected();
		
		m_usrlabel.setEnabled(bEnable);
		m_passwdlabel.setEnabled(bEnable);
		m_proxyPassword.setEnabled(bEnable);
		m_proxyUserName.setEnabled(bEnable);
	}

	/**
	 * Enables/disables controls for specifying proxy server.
	 * 
	 * @param bEnable
	 *            true to enable.
	 */
	private void enableProxySettings(boolean bEnable) {
		m_srvlabel.setEnabled(bEnable);
		m_portlabel.setEnabled(bEnable);
		m_proxyServer.setEnabled(bEnable);
		m_proxyAuth.setEnabled(bEnable);
		m_proxyPort.setEnabled(bEnable);
		// This must run after m_proxyAuth.setEnabled, because it reads that enabled state.
		enableProxyAuthSettings();
	}

	/**
	 * Invoked when Enter is pressed in the proxy port field.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void ProxyPort_actionPerformed(ActionEvent e) {
	}

	/**
	 * Invoked when the proxy config check box is clicked.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void ProxyCheck_actionPerformed(ActionEvent e) {
		enableProxySettings(m_proxyCheck.isSelected());
	}

	/**
	 * Invoked when the enable authentication checkbox is clicked.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void ProxyAuth_actionPerformed(ActionEvent e) {
		enableProxyAuthSettings();
	}

	/**
	 * Invoked when the OK button is clicked.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void okButton_actionPerformed(ActionEvent e) {
		// The dialog stays open when validation fails, so the user can correct the fields.
		if (CheckValues()) this.dispose();
	}

	/**
	 * Invoked when the cancel button is clicked.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void cancelButton_actionPerformed(ActionEvent e) {
		// Set before dispose so AskUserPreferences sees it once show() returns.
		m_bCancel = true;
		this.dispose();
	}

	/**
	 * Handler for the Service level check box; does nothing.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void ServiceLevel_actionPerformed(ActionEvent e) {
	}

	/**
	 * Validates the values and closes the dialog if they are valid.
	 * 
	 * @param e
	 *            The action event.
	 */
	private void jButton1_actionPerformed(ActionEvent e) {
		if (CheckValues()) this.dispose();
	}

	/**
	 * Validates if values entered by user are valid.
	 * 
	 * @return true, if values are valid
	 */
	private boolean CheckValues()
	{
		String szMsg = "";
		
		try {
			// Zero is accepted as an interval; only negatives and non-numbers are rejected.
			if (new Integer(m_scheduledInterval.getText()).intValue() < 0)
				szMsg += "Invalid Scheduled Interval is specified.\n";
		} catch (NumberFormatException e){
			szMsg += "Invalid Scheduled Interval is specified.\n";
		}
			
		//Check the Proxy Settings only if a proxy is used.
		if (m_proxyCheck.isSelected()) {
			if (m_proxyServer.getText().length() == 0)
				szMsg += "Please specify Proxy Server.\n";
			try{
				// The port must be a positive integer, so zero fails here.
				if (new Integer(m_proxyPort.getText()).intValue() <= 0)
					szMsg += "Invalid Proxy Port.\n";
			} catch (NumberFormatException e){
				szMsg += "Invalid Proxy Port.\n";	
			}
			
			if (m_proxyAuth.isSelected()) {
					
				// These two messages have no trailing newline, so they run on into any text that
				// follows.
				if (m_proxyUserName.getText().length() == 0)
					szMsg += "Please specify UserName.";
				
				if (m_proxyPassword.getPassword().length == 0)
					szMsg += "Please specify Password.";
			}
		}

		// All problems are collected and shown together in one message box.
		if (szMsg.length() != 0) {
			MessageBox msgDlg = new MessageBox("InstallShield Update Service", MessageBox.MB_OK);
			msgDlg.setText(szMsg);
			msgDlg.show();
		}
		
		// An empty message means every check passed.
		return (szMsg.length() == 0);
	}
}
