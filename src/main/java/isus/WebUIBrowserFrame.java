/*
 * Fixed-size, non-resizable frame whose center panel hosts one browser viewport. It records the
 * viewport id at construction, so that closing the window asks the owning StormBase to close that
 * viewport.
 */
package isus;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Extends JFrame - container class for ICE Browser
 */
class WebUIBrowserFrame extends JFrame
{

    private Panel contentPanel;
    StormBase stormBase;
    String viewportId;

    WebUIBrowserFrame(StormBase stormBase, Viewport viewport)
    {
        this.stormBase = stormBase;

        contentPanel = new Panel();
        this.getContentPane().add( contentPanel, BorderLayout.CENTER );
        setSize( 794, 567 );
        setResizable( false );
        viewportId = viewport.getId();
        setTitle("Software Manager");

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The id captured in the constructor identifies which viewport to close.
                WebUIBrowserFrame.this.stormBase.closeViewport(viewportId);
            }
        });
    }

    Panel getPanel()
    {
        return contentPanel;
    }
}
