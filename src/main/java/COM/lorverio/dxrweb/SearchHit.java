package COM.lorverio.dxrweb;

import java.util.Vector;

/**
 *  A hit returned from a search
 */
public class SearchHit implements Cloneable
{
    public byte[] m_szIXRecord;
    public byte[] m_szAddInfo;
    public byte[] m_szReportLocator;

    // The found index info
    public Vector m_VIndexInfo;

    // The starting DXR page (if applicable)
    public long m_lDXRPage;

    // The current DXR page (if applicable)
    public long m_lCurrentPage;

    // The total DXR pages (if applicable)
    public long m_lTotalPages;

    public Object clone()
    {
        SearchHit NewHit;
         try {
            NewHit = (SearchHit)super.clone();
        }
        catch (CloneNotSupportedException e) {
            DXRWEB.DebugOutput("SearchHit Cloning Failure");
            return null;
        }
        return NewHit;
    }
}
