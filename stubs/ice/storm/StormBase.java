// Stand-in for ICEbrowser's ice.storm.StormBase (an embedded HTML browser; no registry serves it).
// Shows the page at a URL in a Swing HTML view inside the container the viewport callback creates.
package ice.storm;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class StormBase
{
    private ViewportCallback m_viewportCallback;
    private ScripterCallback m_scripterCallback;
    private String m_sToolkit;
    private HashMap m_mapViewports = new HashMap();

    public void setComponentToolkitName(String sName)
    {
        m_sToolkit = sName;
    }

    public void setViewportCallback(ViewportCallback callback)
    {
        m_viewportCallback = callback;
    }

    public void setScripterCallback(ScripterCallback callback)
    {
        m_scripterCallback = callback;
    }

    /**
     * sMimeType, the toolkit name and the scripter callback go unused here, and Swing takes the
     * content type from the URL's connection; ICEbrowser takes the given MIME type as the
     * content's type.
     */
    public void renderContent(String sURL, String sMimeType, String sViewportName)
    {
        Viewport viewport = new Viewport(sViewportName);
        m_mapViewports.put(sViewportName, viewport);
        Container container = m_viewportCallback.createTopLevelContainer(viewport);

        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            pane.setPage(sURL);
        }
        catch (IOException ex) {
            pane.setContentType("text/html");
            pane.setText("<html><body>Cannot open " + sURL + ": " + ex + "</body></html>");
        }
        container.setLayout(new BorderLayout());
        container.add(new JScrollPane(pane), BorderLayout.CENTER);
        container.validate();
    }

    public void closeViewport(String sId)
    {
        Viewport viewport = (Viewport)m_mapViewports.remove(sId);
        if (viewport != null) {
            m_viewportCallback.disposeTopLevelContainer(viewport);
        }
    }
}
