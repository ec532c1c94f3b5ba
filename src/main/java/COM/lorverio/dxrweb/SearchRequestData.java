/*
 * Carries one search's criteria, location and index record settings; paging defaults to at most
 * 100 hits, starting at hit 0.
 */
package COM.lorverio.dxrweb;

/**
 *  Holds search request data
 */
public class SearchRequestData
{
    public String m_szSearchCriteria;
    public String m_szDrawer;
    public String m_szFolder;
    public String m_szIXRecordName;
    public String m_szIXRecordLayout;
    public String m_szSortOrder;
    public String m_szListReports;

    public int m_iMaxHits = 100;
    public int m_iStartHit = 0;

    public byte[] m_baHeaderData;
}
