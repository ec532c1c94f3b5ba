/*
 * Holds the hit totals, the returned hits and the column labels.
 */
package COM.lorverio.dxrweb;

import java.util.Vector;

public class SearchResultsData
{
    public int m_iTotalHits;
    public int m_iHitsReturned;
    public Vector m_hits;
    public Vector m_VColumnLabels;
}
