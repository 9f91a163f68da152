// Stand-in for ICEbrowser's ice.storm.ViewportCallback: the host creates and disposes the containers
// the browser renders its viewports in.
package ice.storm;

import java.awt.Container;

public interface ViewportCallback
{
    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);
}
