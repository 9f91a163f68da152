package isus;

import ice.storm.ScripterCallback;

/**
 * Scripter callback handed to the ICE Browser by WebUIBrowser
 */
class WebUIScripterCallback implements ScripterCallback
{
}
