// Stand-in for ICEbrowser's ice.storm.Viewport: one named view of the embedded browser.
package ice.storm;

public class Viewport
{
    private String m_sId;

    Viewport(String sId)
    {
        m_sId = sId;
    }

    public String getId()
    {
        return m_sId;
    }
}
