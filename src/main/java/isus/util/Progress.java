/*
 * Shows a fixed 600x400 download window with a 0 to 100 progress bar, a message area, estimated
 * time left, transfer rate and a Cancel button that turns into Finish. The no-argument constructor
 * builds the layout through jbInit and makes the window visible. The other constructors chain to
 * it, then set the icon, the ICancel callback and the name used in titles. Callers report progress
 * through either StepIt overload or through setFinish, and each of these can set m_bfinished. That
 * flag decides whether a button click in actionPerformed asks for confirmation before calling
 * Cancel on the callback and disposing the window.
 */
package isus.util;

import isus.ICancel;
import isus.Strings;
import isus.shared.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Progress dialog 
 */
public class Progress extends JFrame    implements ActionListener {


    /**
     * Called by actionPerformed before dispose, both on a confirmed cancel and on a click after
     * finish; set only by the callback constructors, after the window is already shown.
     */
    private ICancel         m_callback;                 ///< global callback
    private String          m_name;                     ///< name shown in the title
    /**
     * Set by StepIt at 100 percent or when bytes so far equal the total, and by setFinish; nothing
     * here clears it again.
     */
    private boolean         m_bfinished = false;        ///< download finished
    /**
     * Holds the System.currentTimeMillis value of the last time-left update; 0 means none yet, so
     * the first StepIt call with byte counts always updates.
     */
    private long            m_progressreset = 0;        ///< run at most once a second

    JLabel                  m_header = new JLabel();    ///< Header title
    /**
     * Read-only, word-wrapped message area whose text SetProgressMessage, setFinish and the
     * three-argument constructor replace.
     */
    JTextArea               m_installing = new JTextArea();  ///< Installing this str
    JLabel                  m_transferrate = new JLabel();   ///< Transfer rate                  
    JLabel                  m_branding = new JLabel();       ///< branding label
    MultiLabel              m_headermsg = new MultiLabel();  ///< header message
    JLabel                  m_headertitle = new JLabel();
    /**
     * Value beside the m_esttimeleft caption; HideXfrRate hides the pair, while the transfer rate
     * labels stay visible.
     */
    JLabel                  m_timeremaining = new JLabel();
    /**
     * Caption shown from jbInit until the first StepIt call, or a setFinish with text, hides it.
     */
    JLabel                  m_status = new JLabel();
    JProgressBar            m_progress = new JProgressBar();
    
    ImageIcon               m_aqua = new ImageIcon("isus/images/bitmap1.jpg");
    ImageIcon               m_isusicon = new ImageIcon("isus/images/isus.jpg");

    // Swing Objects
    JPanel          m_infopanel = new JPanel();

    JPanel          contentPane = new JPanel();
    JPanel          headerPane = new JPanel();


    /**
     * Next and Back are created disabled and get no listener; m_cancel is the only button wired to
     * actionPerformed.
     */
    JButton         m_next = new JButton();
    JButton         m_back = new JButton();
    JButton         m_cancel = new JButton();

    JLabel          m_xfrrate = new JLabel();
    JLabel          m_esttimeleft = new JLabel();

    /**
     * Field initializers run in textual order, so m_aqua above is already loaded when this label
     * is built from it.
     */
    JLabel          m_aquaimage = new JLabel(m_aqua);
    
    //Handle the Cancel Events
    public void actionPerformed(ActionEvent evt) {
        // Before finish the click is a cancel request and needs a Yes answer; after finish the
        // same button reads Finish and closes at once.
        if (!m_bfinished) {
            MessageBox msg = new MessageBox("FLEXnet Connect", Strings.getUIString("IDS_CANCEL_CONFIRM"),
                    MessageBox.MB_YESNO);
            msg.setVisible(true);
            // Any answer other than Yes leaves the dialog open and the download running.
            if (msg.getResponse() == MessageBox.MB_YES) {
                m_callback.Cancel();
                dispose();
            }
        }
        else {
            // The callback is still told to cancel on Finish, so it gets the same call whether the
            // download ended or was stopped.
            m_callback.Cancel();
            dispose();
        }
    }


    /**
     * Hide the XFR messages
     */
    public void HideXfrRate() {
        // Only the time-left pair is hidden; m_xfrrate and m_transferrate keep showing the last
        // rate.
        m_timeremaining.setVisible(false);
        m_esttimeleft.setVisible(false);
    }
    
    /**
     * Set the progress message
     */

    public void SetProgressMessage(String str) {
       m_installing.setText(str);
    }

    
    /**
     * constructor with a global callback
     * @param callback global callback pointer
     */
    public Progress(ICancel callback) {
        // this() has already built and shown the window by the time the icon and callback are set
        // here.
        this();
        setIconImage(m_isusicon.getImage());
        m_callback = callback;
    }


    /**
     * constructor with a global callback
     * @param callback global callback pointer
     * @param label Label to be put on the dialog before the percentage complete
     */
    public Progress(String label, ICancel callback) {
        // m_name feeds the titles that StepIt writes; this title stays until the first StepIt call
        // replaces it.
        this(callback);
        m_name = label;
        setTitle(label);
    }


    /**
     * constructor with a title, a message and a global callback
     */
    public Progress(String currentfile, String installing, ICancel callback) {
        // currentfile serves as both the window title and the name in progress titles; installing
        // fills the message area.
        this(callback);
        m_name = currentfile;
        m_installing.setText(installing);
        setTitle(currentfile);
    }


    public Progress() {
        // The empty windowClosing adds nothing, so closing from the title bar uses the JFrame
        // default of hiding the window and does not call the callback.
        addWindowListener(new WindowAdapter() {
			
            public void windowClosing(WindowEvent e) {
						
            }
        });
        // A failure while building the layout is only printed; the window is still shown, possibly
        // with only part of its controls.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The window is shown during construction, so callers need no separate setVisible call.
        setVisible(true);
    }


    /**
     * step function
     * @param pos position
     */
    public void StepIt(int pos) {

        // Any step hides the status caption, since the bar now shows the progress.
        m_status.setVisible(false);
        m_progress.setValue(pos);
        
        // Only exactly 100 finishes; at 100 the title is not updated and keeps its last percentage
        // text.
        if (pos == 100) {
            String name =  Strings.getUIString("IDS_FINISH");
            // The same Util.replaceAll cleanup of the finish label recurs in the other StepIt and
            // in setFinish; jbInit applies it to Next and Back but not to the Cancel label.
            name = Util.replaceAll(name, "&", "");
            m_cancel.setText(name);
            HideXfrRate();
            m_bfinished = true;
        }
        else {
            // For example, pos 40 and name setup.exe give the title "40 % of setup.exe
            // downloaded.".
            setTitle(new Integer(pos).toString() + " % of " + m_name + " downloaded.");
        }
    }


    /**
     * step function 
     * @param bytessofar 
     * @param totalbytes
     * @param bytespersec
     * @param timeleft time left in seconds
     */
     public void StepIt(long bytessofar, long totalbytes, long bytespersec, long timeleft) {
        // Units left at 0 are skipped when the text is built, so 125 seconds shows only minutes
        // and seconds.
        long timeleft_min = 0;
        long timeleft_sec = 0;
        long timeleft_hr = 0;
       int pos;

        // Zero of zero bytes also counts as finished, and the percentage below then shows 100.
        if (totalbytes == bytessofar) {
            String name =  Strings.getUIString("IDS_FINISH");
            name = Util.replaceAll(name, "&", "");
            m_cancel.setText(name);
            HideXfrRate();
            m_bfinished = true;
        }
    
        // For example, 512 of 2048 bytes gives 25. An unknown or zero total gives 100 once
        // finished, else 0.
        pos = (totalbytes > 0) ? (int) (((double) bytessofar / (double) totalbytes) * 100) : (m_bfinished ? 100 : 0);
        m_status.setVisible(false);
        m_progress.setValue(pos);
        // Unlike StepIt(int), the title is rewritten on every call, including the finishing one
        // that shows 100.
        setTitle(new Integer(pos).toString() + " % of " + m_name + " downloaded.");

        // Only the time-left text is throttled; the bar, title and transfer rate update on every
        // call.
        if ((m_progressreset == 0) ||
            (System.currentTimeMillis() - m_progressreset) > 1000) {

            m_progressreset  = System.currentTimeMillis();
        
            // For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds.
            if (timeleft >= 3600) {
                timeleft_hr = timeleft / 3600;
                timeleft_sec = timeleft % 3600;
                // A remainder under 60 keeps minutes at 0, so 3605 seconds gives 1 hour, 0 minutes
                // and 5 seconds, and the minutes part is left out of the text.
                if (timeleft_sec >= 60) {
                    timeleft_min = timeleft_sec / 60;
                    timeleft_sec = timeleft_sec % 60;
                }
            }
            else if (timeleft >= 60) {
                timeleft_hr = 0;
                timeleft_min = timeleft / 60;
                timeleft_sec = timeleft % 60;
            }
            else {
                timeleft_sec = timeleft;
            }
        
            String timestr = new String("");
        
            // Each part is a number, a space, the localized unit and a space, so 3725 seconds
            // reads as 1 hour 2 minute 5 second with a trailing space.
            if (timeleft_hr != 0) {
                 timestr = timestr + new Long(timeleft_hr).toString();
                 timestr = timestr + " " + Strings.getUIString("IDS_HOUR") + " ";
            }
        
            if (timeleft_min != 0) {
                timestr = timestr + new Long(timeleft_min).toString();
                timestr = timestr + " " + Strings.getUIString("IDS_MINUTE") + " ";
            }
        
            if (timeleft_sec != 0) {
                timestr = timestr + new Long(timeleft_sec).toString();
                timestr = timestr + " " + Strings.getUIString("IDS_SECOND") + " ";
            }
            else if (timestr.length() == 0) {
               timestr = " 1 " + Strings.getUIString("IDS_SECOND");
            }
        
            // An estimate of 0 or below leaves the previous time text on screen.
            if (timeleft > 0) 
               m_timeremaining.setText(timestr);
        
        }

       String bytestr = new String("");
                            
       // A rate of -1 leaves bytestr empty, which clears the label below.
       if (bytespersec != -1) {
          // Megabytes are truncated to whole numbers: 3,500,000 bytes per second is about 3.34 and
          // prints as 3.
          if (bytespersec > (1024 * 1024)) {
             double bytes = bytespersec / (1024.0 * 1024.0);
             bytestr  = new Long((long) (bytes)).toString() + " ";
             bytestr  += Strings.getUIString("IDS_MB") +  Strings.getUIString("IDS_PERSECOND");
          }
          else if (bytespersec > 1024) {
             // Integer division truncates here too, so 5000 bytes per second prints as 4
             // kilobytes.
             long bytes = bytespersec/1024;
             bytestr = new Long(bytes).toString() + " ";
             bytestr += Strings.getUIString("IDS_KB") +  Strings.getUIString("IDS_PERSECOND");

          }
          else {
             // Rates up to 1024 bytes per second, including 0, fall here and print as below one
             // kilobyte.
             bytestr = "< 1 " + Strings.getUIString("IDS_KB") +  Strings.getUIString("IDS_PERSECOND");
          }
       }

       m_transferrate.setText(bytestr);
    }


    /**
     * Status dialog
     */

    public void jbInit() throws Exception {

       //
        // Center right in the Screen
       //
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Centers a 600x400 window: on a 1920x1080 screen the left edge is 960 - 300 = 660 and the
        // top is 540 - 200 = 340.
        int height = 400;        
        int width = 600;        
        
        this.setBounds(screenSize.width / 2 - width/2, //left
                       screenSize.height / 2 - height/2, //top
                       width, // width
                       height); // height


        // With no layout manager, every child below is placed by setBounds in absolute pixels, so
        // resizing the window means moving the coordinates by hand.
        contentPane.setLayout(null);
        this.setContentPane(contentPane);
        this.setFont(new java.awt.Font("MS Shell Dlg", Font.PLAIN, 12));

        this.setSize(new Dimension(width, height));
        // Stays until a constructor with a label, or the first progress step, sets a new title.
        this.setTitle("Software Manager");
        this.setResizable(false);
        contentPane.setBackground(Color.white);

        // Most controls use this localized font name; the window font and the info panel border
        // use a fixed one.
        String fontname = isus.Strings.getFont();
        
        String name =  Strings.getUIString("IDS_NEXT");
        name = Util.replaceAll(name, "&", "");
        m_next.setText(name);
        m_next.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
        m_next.setOpaque(true);
        // The button row sits at y 330: Back at x 319, Next at 409 and Cancel at 501, each 80 by
        // 25.
        m_next.setBounds(new Rectangle(409, 330, 80, 25));
        m_next.setMargin(new Insets(0, 0, 0, 0));
        m_next.setEnabled(false);
        getContentPane().add(m_next, null);
        
        name =  Strings.getUIString("IDS_BACK");
        name = Util.replaceAll(name, "&", "");
        m_back.setText(name);
        m_back.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
        m_back.setOpaque(true);
        m_back.setBounds(new Rectangle(319, 330, 80, 25));
        m_back.setMargin(new Insets(0, 0, 0, 0));
        m_back.setEnabled(false);
        getContentPane().add(m_back, null);


        m_cancel.setText(Strings.getUIString("IDS_CANCEL"));
        m_cancel.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
        m_cancel.setOpaque(true);
        m_cancel.setBounds(new Rectangle(501, 330, 80, 25));
        m_cancel.setMargin(new Insets(0, 0, 0, 0));
         // This wires the Cancel button, whose label later becomes Finish, to actionPerformed.
         m_cancel.addActionListener(this);
        getContentPane().add(m_cancel, null);

        m_infopanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP, new java.awt.Font("MS Shell Dlg", Font.PLAIN, 12)));
        m_infopanel.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
        m_infopanel.setLayout(null);
        // The info panel holds the message area, the status caption, the bar, the time and rate
        // labels and the branding, each placed relative to the panel's own corner.
        m_infopanel.setBounds(new Rectangle(10, 86, 575, 240));
        m_infopanel.setBackground(Color.white);                
        getContentPane().add(m_infopanel, null);

        headerPane.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
        headerPane.setLayout(null);
        headerPane.setBounds(new Rectangle(10, 11, 575, 86));
        getContentPane().add(headerPane, null);
        headerPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "", TitledBorder.LEFT, TitledBorder.TOP, new java.awt.Font(fontname, Font.PLAIN, 12)));

        m_aquaimage.setBackground(Color.white);
        m_aquaimage.setOpaque(false);
        m_aquaimage.setBounds(new Rectangle(394, 1, 180, 75));
		m_aquaimage.setBackground(Color.white);
		headerPane.setBackground(Color.white);
        headerPane.add(m_aquaimage, null);

       m_header.setText(Strings.getUIString("IDS_HEADER_TITLE_DOWNLOADONLY"));

       m_header.setFont(new java.awt.Font(fontname, Font.BOLD, 12));
       m_header.setBounds(new Rectangle(5, 5, 276, 20));
	    m_header.setOpaque(true);
	    m_header.setBackground(Color.white);
       m_header.setForeground(Color.black);
       headerPane.add(m_header, null);


	    m_branding.setText("Example Software");
       m_branding.setFont(new java.awt.Font(fontname, Font.BOLD, 12));
       m_branding.setBounds(new Rectangle(10, 226, 270, 12));
	    m_branding.setOpaque(true);
	    m_branding.setBackground(Color.white);
       m_branding.setForeground(Color.black);

       m_infopanel.add(  m_branding, null);       

       m_headermsg.setMaxChars(65);

       m_headermsg.setText(Strings.getUIString("IDS_HEADER_MSG_DOWNLOADONLY"), false);
       m_headermsg.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_headermsg.setBounds(new Rectangle(28, 26, 440, 32));
	    m_headermsg.setBackground(Color.white);
       m_headermsg.setForeground(Color.black);

       headerPane.add(m_headermsg, null);

       // Word wrap over four rows lets long messages from SetProgressMessage or setFinish fit the
       // 500x60 area.
       m_installing.setLineWrap(true);
       m_installing.setWrapStyleWord(true);
       m_installing.setRows(4);
       m_installing.setText("");
       m_installing.setEditable(false);
       m_installing.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_installing.setBounds(new Rectangle(28, 5, 500, 60));
       m_installing.setBackground(Color.white);
       m_installing.setForeground(Color.black);
       m_infopanel.add(m_installing, null);       

       m_status.setText(Strings.getUIString("IDS_DOWNLOADING_SINGLEFILE"));
	   m_status.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_status.setBounds(new Rectangle(28, 64, 500, 16));
	    m_status.setBackground(Color.white);
       m_status.setForeground(Color.black);
       m_infopanel.add(m_status, null);             
       
       // The 0 to 100 range matches the percentages that both StepIt overloads compute.
       m_progress.setMinimum(0);
       m_progress.setMaximum(100);
       m_progress.setBounds(28, 85, 530, 20);
       m_infopanel.add(m_progress);                

       m_esttimeleft.setText(Strings.getUIString("IDS_ESTIMATED_TIME"));
       m_esttimeleft.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_esttimeleft.setOpaque(true);
       m_esttimeleft.setHorizontalAlignment(SwingConstants.LEFT);
       m_esttimeleft.setBounds(new Rectangle(28, 120, 200, 16));
	    m_esttimeleft.setBackground(Color.white);
       m_esttimeleft.setForeground(Color.black);
       m_infopanel.add(m_esttimeleft, null);       

       m_timeremaining.setText("");
       m_timeremaining.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_timeremaining.setBounds(new Rectangle(238, 120, 160, 16));
	    m_timeremaining.setBackground(Color.white);
       m_timeremaining.setForeground(Color.black);       
       m_infopanel.add(m_timeremaining, null);       
       
       m_xfrrate.setText(Strings.getUIString("IDS_TRANSFER_RATE"));
       m_xfrrate.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_xfrrate.setOpaque(true);
       m_xfrrate.setHorizontalAlignment(SwingConstants.LEFT);
       m_xfrrate.setBounds(new Rectangle(28, 140, 200, 12));
   	    m_xfrrate.setBackground(Color.white);
       m_xfrrate.setForeground(Color.black);
       m_infopanel.add(m_xfrrate, null);              

       m_transferrate.setText("");
       m_transferrate.setFont(new java.awt.Font(fontname, Font.PLAIN, 16));
       m_transferrate.setBounds(new Rectangle(238, 140, 160, 16));
       // The second setFont wins, so the rate value ends up at 12 points like its caption.
       m_transferrate.setFont(new java.awt.Font(fontname, Font.PLAIN, 12));
       m_infopanel.add(m_transferrate, null);       
       
       // Next is the default button but stays disabled in this class.
       this.getRootPane().setDefaultButton(m_next);
       

	}


	/**
	 * Turn the cancel button into a finish button; a non-empty message
	 * also fills the bar and is shown as text and title.
	 * 
	 * @param str
	 */
    public void setFinish(String str) {
       String name =  Strings.getUIString("IDS_FINISH");
       name = Util.replaceAll(name, "&", "");
       m_cancel.setText(name);
       // The flag is set even for an empty message, so a later click on the button closes without
       // asking.
       m_bfinished = true;

       // An empty message only relabels the button. A null message throws.
       if (str.length() != 0) {
           m_status.setVisible(false);
           m_progress.setValue(100);
           m_installing.setText(str);
           setTitle(str);
       }
    }

}
