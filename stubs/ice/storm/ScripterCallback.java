// Stand-in for ICEbrowser's ice.storm scripter callback type (the embedded HTML browser's hook for page
// scripts; no registry serves it). The page shown by the stand-in StormBase runs no scripts, so it asks nothing.
package ice.storm;

public interface ScripterCallback
{
}
