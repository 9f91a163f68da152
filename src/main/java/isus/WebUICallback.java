/*
 * Supplies windows for the browser's viewports. Each new viewport gets a WebUIBrowserFrame, and
 * that frame's panel is returned as the render target; disposal hides and releases the frame.
 * Viewport messages are only traced. init must be called with the StormBase before any frame is
 * created, because frames use it to close their viewport.
 */
package isus;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import isus.shared.Tracer;

import java.awt.Container;

class WebUICallback implements ViewportCallback
{
    private WebUIBrowserFrame browserFrame;
    private  StormBase stormBase;

    public Container createTopLevelContainer(Viewport viewport)
    {
        // Only one frame is tracked, so a second viewport replaces the reference, and dispose acts
        // on the latest frame.
        browserFrame = new WebUIBrowserFrame(stormBase, viewport); 
        browserFrame.setResizable( false );
        browserFrame.setVisible( true );
        return browserFrame.getPanel();
    }

    public void disposeTopLevelContainer(Viewport viewport)
    {
        if(browserFrame != null)
        {
            browserFrame.setVisible(false);
            browserFrame.dispose();
            browserFrame = null;
        }
    }

    public void init(StormBase stormBase)
    {
        this.stormBase = stormBase;
    }

    public void processViewportMessage(Viewport viewport, String msgName, Object addArg, Object value)
    {
        StringBuffer sb = new StringBuffer(300);

        sb.append("processViewportMessage");

        if (msgName != null)
        sb.append("\r\n\tMsgName:" + msgName);

        if (addArg != null)
        sb.append("\r\n\tAddArg:" + addArg.toString());

        if (value != null)
        sb.append("\r\n\tValue:" + value.toString());

        Tracer.trace(this, sb.toString());
    }

}
