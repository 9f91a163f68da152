// Stand-in for netscape.javascript.JSObject (the browser plug-in's view of the page's script objects;
// JDK 17's jdk.jsobject has no getWindow). getWindow gives the window of the page hosting the applet;
// call prints which page function was called with what and keeps it in CALLS.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class JSObject
{
    public static final List CALLS = new Vector();

    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object call(String sFunction, Object[] args)
    {
        String sCall = sFunction + Arrays.asList(args);
        System.out.println("page: " + sCall);
        CALLS.add(sCall);
        // Always null; the plug-in returns the function's result.
        return null;
    }
}
