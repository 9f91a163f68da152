/*
 * Checks whether the ice.storm browser classes can be loaded and, on request, renders the
 * update-messages page in that browser. DisplayMessages gets the page URL from RPCGetMessages. It
 * then wires a WebUICallback for top-level windows and a WebUIScripterCallback for scripts before
 * rendering into the viewport named "WebUIBrowser".
 */
package isus;

import ice.storm.StormBase;

import isus.rpc.RPCGetMessages;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;

import java.io.IOException;

/**
 * Class to display messages in the internal IceBrowser
 */

public class WebUIBrowser 
{
    public WebUIBrowser()
    {
        super();
    }

    static public boolean CheckForICE()
    {
        boolean bICESupported = true;
        try{
            // Loading the class by name turns an absent library into a false result instead of an
            // exception.
            Class.forName("ice.storm.StormBase");
        }
        catch(ClassNotFoundException ex){
         Tracer.trace(null, "Ice Browser not supported");
            bICESupported = false;
        }

        return bICESupported;
    }
    /**
     * Display messages using ICE Browser
     */
    public void DisplayMessages(UpdateServiceProperties props) throws UpdateServiceException, IOException
    {
        RPCGetMessages rpc = new RPCGetMessages(props, false, "");
        String getMsgURL = rpc.getWebUIURL();

        StormBase browser = new StormBase();
        WebUICallback wuicb = new WebUICallback();
        // init must run before the callback is registered, so that frames it creates can close
        // their viewport through this StormBase.
        wuicb.init(browser);
        browser.setComponentToolkitName("swing");
        browser.setViewportCallback(wuicb);
        browser.setScripterCallback(new WebUIScripterCallback());
        browser.renderContent(getMsgURL,null,"WebUIBrowser");

        Tracer.trace(this, "StormBase:"+browser.toString());
    }
}
