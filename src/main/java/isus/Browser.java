/*
 * Shows update messages as HTML in a read-only JEditorPane and starts a download-and-install when
 * the user clicks a message's install link. show builds the page header, adds one entry per
 * message of selected types through addMessage, stores the collection and shows the frame.
 * mouseClicked turns the click point into the anchor name "_" plus a message id and looks that id
 * up in the stored collection. m_jobinprogress is set on click and by the IUpdateEvents callbacks,
 * and cleared on install end or download error. While it is set, a second install is refused.
 */
package isus;

import isus.shared.UpdateServiceProperties;
import isus.util.MessageBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

	public class Browser extends JFrame implements MouseListener,HyperlinkListener, IUpdateEvents {
		/**
		 * Set when a click starts an install or OnDownloadBegin fires, cleared by OnInstallEnd or
		 * OnDownloadError; while true, install clicks only show a warning box.
		 */
		private boolean m_jobinprogress;
		/**
		 * Category of the previous entry written by addMessage; it starts empty and show never
		 * resets it, so a header appears only when a message's category differs from the one
		 * before.
		 */
		private String  m_cat;
		/**
		 * Set by show; mouseClicked searches it by message id, and clicks are only handled after
		 * show has added the mouse listener.
		 */
		private IMessages m_coll = null;
		private UpdateServiceProperties m_prop = null;
		private JEditorPane jEditorPanel = new JEditorPane();

        /**
         * Any exception from jbInit is printed and swallowed, so construction always completes
         * even if the layout is incomplete.
         */
        public Browser(UpdateServiceProperties prop) {
			try {
                m_prop = prop;
                m_cat = "";
				jbInit();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

        /**
         * Wraps the editor in a panel inside a scroll pane and centres an 800x600 frame, e.g. at
         * (560, 240) on a 1920x1080 screen.
         */
        private void jbInit() throws Exception {
			((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
            JPanel pane = new JPanel(new BorderLayout());
            pane.add(jEditorPanel,BorderLayout.CENTER);
            JScrollPane jScrollPane = new JScrollPane(pane);
            jScrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            jScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			setTitle("InstallShield Update Service");
			//Set window size
			Dimension screenSize;
            screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds((screenSize.width / 2) - 400, (screenSize.height/ 2) - 300, 800, 600);
			setSize(new Dimension(800, 600));
            // This text is replaced when show loads the HTML page; editing is turned off so clicks
            // can be read as link selections.
            jEditorPanel.setText("jEditorPane1");
            getContentPane().add(jScrollPane,null);
            jEditorPanel.setContentType("text/html");
            jEditorPanel.setEditable(false);
            // Without SHUT_DOWN set, closing falls back to JFrame's default close handling, and
            // the JVM keeps running.
            this.addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e) {
                    if (System.getProperty(Agent.SHUT_DOWN)!=null)
                        System.exit(0);
                }
            });
		}

        /**
         * Builds one HTML entry: optional category header, escaped title, install anchor, size in
         * KB and a time estimate counting 1024 KB per minute.
         */
        public String addMessage(Message mesg) {
            String shtml = "";
            double dSize = mesg.getDownloadSizeEx();
            
            int itime = 60;
            int sec   = 0;
            int min   = 0;
            
            String sSizeLabel = "";
            String sStrDet = "";

            
            // Sizes under 1024 KB always read as "< 1" minute label, with no seconds.
            if (dSize < 1024) {
                sStrDet = "&lt; 1 " + Strings.getUIString( "IDS_MINUTE" );
            }
            else {
                // intValue drops fractional KB; the remainder is scaled to 60 before the division,
                // so 2560 KB gives min 2 and sec 60*512/1024 = 30, shown as "< 2 ... 30 ...".
                sec = itime * (new Double(dSize).intValue() % 1024) / 1024;
                min = new Double(dSize).intValue() / 1024;
                
                sStrDet = "&lt; " + (new Integer(min)).toString() + " " + Strings.getUIString( "IDS_MINUTE" );
                if (sec > 0)
                sStrDet += " " + (new Integer(sec)).toString() + " " + Strings.getUIString( "IDS_SECOND" );
            }

            // a header line is written whenever the category changes
            if (!m_cat.equals(mesg.getCategory())) {
                m_cat = mesg.getCategory();
                shtml = shtml + "<div style='COLOR: white;BACKGROUND-COLOR: #0076eb;'><b>" + escapeHtml(m_cat) + "</b></div>";
            }
            
            // The size label is the UI string up to its "%s"; the string must contain "%s" or
            // substring(0, -1) throws.
            String sSizeFormat = Strings.getUIString( "IDS_PLAYUPDATE_SIZE");
            sSizeLabel = sSizeFormat.substring(0,sSizeFormat.indexOf("%s"));

            // The title and category are escaped but the details are inserted as HTML. The anchor
            // name "_" plus the message id is what mouseClicked later reads back.
            shtml = shtml +
            	"<TABLE WIDTH='100%' BORDER=0><TR>" +
                "<b>" + escapeHtml(mesg.getTitle()) + "</b>" + 
        		"</TD><TD align='right'>" + 
                "<a name='_" + mesg.getMsgID()+"' href='#'>" + loadImage("images/b_install.gif","Install") + "</a></TD></TR>" + 
                "<TR><TD align='left' valign='top' ><span>" + sSizeLabel + "<b>" + 
                    dSize + " " + Strings.getUIString( "IDS_KB" ) + ", " +
                    sStrDet +
                    "</b></span>" + 
                "</TD></TR>" +
                "<TR><TD>" + mesg.getDetails() + "</TD></TR>" +
                "</TABLE>" + "<HR>" ;
            return shtml; 
        }

        /**
         * Returns null for null. Otherwise it replaces the five HTML-special characters, e.g. "A<B
         * & 'C'" becomes "A&lt;B &amp; &#39;C&#39;".
         */
        private static String escapeHtml(String s) {
            if (s == null)
                return s;
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Runtimes whose java.version starts with "1.3", "1.2." or "1.1." get the alt text; others
         * get an img tag whose URL getResource resolves relative to this class's package.
         */
        private String loadImage(String sImage, String sAlt) {
            String sJavaVersion = System.getProperty("java.version");
            boolean bOldVersion = (sJavaVersion.startsWith("1.3"))||(sJavaVersion.startsWith("1.2."))||(sJavaVersion.startsWith("1.1."));
            // old runtimes get the alternative text instead of the image
            if (bOldVersion)
                return sAlt;
            else
                return "<img name='img' border='0' src=" + getClass().getResource(sImage).toExternalForm() + ">";
        }

		/**
		 * Only messages of type 16, 48, 1, 33 or 49 are listed. Among those, download-type 1
		 * messages appear only once IsReadyToPresent is true. Entries follow the collection's
		 * order.
		 */
		public void show(IMessages messages) {
            String shtml = "";
            m_coll = messages;
			shtml=shtml+"<HTML>" +
                        "<BODY STYLE='FONT-FAMILY:Tahoma;font-size:12pt'>" +
                        "<div style='position:absolute;top:0;left:0;width:100%'>" +
                        "<div style='background-color:#003366;'color='white'>" +
                        loadImage("images/logo_UpdateService.gif","UpdateService") +
                        "</div>" +
                        "<div style='position:relative;left:10;top:0;width:100%'>" +
                        "<TABLE cellspacing=0 cellpadding=0>" +
                        "<TR><TD align='left' STYLE='FONT-SIZE: 14pt;COLOR: #0076eb'>" + Strings.getUIString( "IDS_MSG_TITLE_DIALOG" )+ "</TD></TR>" + 
                        "</TABLE>" +
                        "</div>" +
                        "<div>" + 
                        "<table border=0 style='position:relative;left:10'>" +
                        "<tr><td colspan=3>" +
                        "<p>" + Strings.getUIString( "IDS_MSG_AVLBLE_TITLE" ) + "</p>" +
                        "</td></tr>" +
                        "<tr height=20><td colspan=3/> </tr>" +
                        "</table>" +
                        "</div>";

            for (int i = 0; i<messages.getlength(); i++) { 
                Message msg = (Message) messages.item(i);

                if ((msg.getType() == 16) ||
                        (msg.getType() == 48) || 
                        (msg.getType() == 1) || 
                        (msg.getType() == 33) ||
                        (msg.getType() == 49))
                {
                    // messages of download type 1 are shown only once ready to present
                    if (msg.getDownloadType()==1) {
                        if (msg.IsReadyToPresent())
                            shtml = shtml + addMessage(msg);
                    }
                    else
                        shtml = shtml + addMessage(msg);
                }
            }

            shtml = shtml+"</BODY></HTML>";

            if (shtml.length()!=0)
            {
                jEditorPanel.setText(shtml);
                // The listener is attached only after the page text is set, so clicks are always
                // matched against this call's collection.
                jEditorPanel.addMouseListener(this);
            }

			// Window.show makes the frame visible after the content is in place.
			super.show();
		}

		public void mousePressed(MouseEvent e) {
            // The press, release, enter and exit handlers only compute a document position with
            // viewToModel and discard it; clicks are handled in mouseClicked.
            calculatePosition(e);
        }
        public void mouseReleased(MouseEvent e) {
            calculatePosition(e);
        }
        public void mouseEntered(MouseEvent e) {
            calculatePosition(e);
        }
        public void mouseExited(MouseEvent e) {
            calculatePosition(e);
        }
        public void mouseClicked(MouseEvent e) {
            JEditorPane editor = (JEditorPane)e.getSource();
            if (!editor.isEditable()) {
                // viewToModel gives the document offset under the pointer, or a negative value
                // when there is none, in which case the click is ignored.
                int pos = editor.viewToModel(new Point(e.getX(),e.getY()));
                if (pos >= 0) {
                    Document doc = editor.getDocument();
                    if (doc instanceof HTMLDocument) {
                        HTMLDocument hdoc =(HTMLDocument)doc;
                        Element elem = hdoc.getCharacterElement(pos);
                        AttributeSet as = elem.getAttributes();
                        Enumeration en = as.getAttributeNames();
                        while(en.hasMoreElements()) {
                            Object attribute = en.nextElement();
                            Object value = as.getAttribute(attribute);
                            // Each attribute value's text is searched for "name="; if it reads
                            // "name=_M1 href=#", the trimmed rest "_M1 href=#" loses its leading
                            // "_" and everything from the first space, giving "M1".
                            String sValue = value.toString();
                            if (sValue.indexOf("name=")!=-1) {
                                String name = sValue.substring(sValue.indexOf("name=")+5).trim();
                                if (name.startsWith("_")) {
                                    name = name.substring(1);
                                }
                                if (name.indexOf(" ")!=-1) {
                                    name = name.substring(0,name.indexOf(" "));
                                }
                                // Linear search by message id; only the first match is acted on,
                                // and the loop breaks whether or not an install started.
                                for (int i = 0; i<m_coll.getlength(); i++) {
                                    if (m_coll.item(i).getMsgID().equals(name)) {
                                        if (m_jobinprogress) {
                                            MessageBox mb = new MessageBox("InstallShield Update Service", MessageBox.MB_OK);
                                            mb.setText(Strings.getUIString("IDS_E_ANOTHERDOWNLOAD_INPROGRESS"));
                                            mb.show();
                                        }
                                        else {
                                            // The flag is set before starting, and this frame
                                            // registers as the message's listener so OnInstallEnd
                                            // or OnDownloadError can clear it.
                                            m_jobinprogress = true;
                                            m_coll.item(i).addUpdateListener(this);
                                            m_coll.item(i).DownloadAndInstall(false);
                                        }
                                        break;
                                    }
                                }                                     
                            }
                        }
                    }
                }
            }
        }

        private void calculatePosition(MouseEvent e) {
            JEditorPane editor = (JEditorPane)e.getSource();
            if (!editor.isEditable()) {
                editor.viewToModel(new Point(e.getX(),e.getY()));
            }
        }

        public void hyperlinkUpdate(HyperlinkEvent e) {
        }

        public boolean OnInstallStart() {
            return true;
        }

        /**
         * Clears the busy flag whatever resultCode is, so a new install click is accepted
         * afterwards.
         */
        public boolean OnInstallEnd(int resultCode) {
            m_jobinprogress = false;
            return true;
        }

        public boolean OnDownloadBegin() {
            // Also sets the busy flag, covering downloads whose events reach this listener.
            m_jobinprogress = true;
            return true;
        }

        public boolean OnDownloadProgress(int iSize, int iDownloaded, int iPercent) {
            return true;
        }

        public boolean OnDownloadComplete() {
            return true;
        }

        public boolean OnDownloadError(String s) {
            // A download error clears the busy flag and is the only callback here that returns
            // false.
            m_jobinprogress = false;
            return false;
        }
    }
