// One short example of the DXRWEB library: browse the archive, search it, fetch the first hit's
// statement and write a note on its page.
// Run: java -cp target/classes example/DXRWEBExample.java <config dir> "<criteria, as Name=Smith>"
import java.util.Vector;

import COM.lorverio.dxrweb.DXRWEB;
import COM.lorverio.dxrweb.SearchHit;
import COM.lorverio.dxrweb.SearchRequestData;
import COM.lorverio.dxrweb.SearchResultsData;
import COM.lorverio.dxrweb.StatementRequestData;

/**
 * Each request below opens its own connection to the server named in dxrjava.cfg, so the calls
 * need no setup or teardown between them.
 */
public class DXRWEBExample
{
	public static void main(String[] args) throws Exception
	{
		// The argument is the directory holding dxrjava.cfg, which gives the server and port.
		DXRWEB dxrweb = new DXRWEB(args[0]);
		Vector drawers = dxrweb.getDrawers();
		System.out.println("Drawers: " + drawers);
		// Each level takes its first entry, so the run needs at least one drawer, folder and
		// report; an empty list, or null when the server answers an error, ends it with an
		// exception.
		String szDrawer = (String) drawers.elementAt(0);
		Vector folders = dxrweb.getFolders(szDrawer);
		System.out.println("Folders of " + szDrawer + ": " + folders);
		String szFolder = (String) folders.elementAt(0);
		System.out.println("Subfolders of " + szFolder + ": " + dxrweb.getSubFolders(szDrawer, szFolder));
		Vector reports = dxrweb.getReports(szDrawer, szFolder);
		System.out.println("Reports: " + reports);
		String szReport = (String) reports.elementAt(0);
		System.out.println("Index labels: " + dxrweb.getITB(szDrawer, szFolder, szReport));
		System.out.println("Pages of " + szReport + ": " + dxrweb.getPageCount(szDrawer, szFolder, szReport));

		SearchRequestData search = new SearchRequestData();
		search.m_szDrawer = szDrawer;
		search.m_szFolder = szFolder;
		// Criteria are Label=Keyword pairs joined by commas, as in Name=Sm*,Acct=1.
		search.m_szSearchCriteria = args[1];
		SearchResultsData results = dxrweb.SearchRequest(search);
		System.out.println("Search " + args[1] + ": " + results.m_iTotalHits + " hits, columns " + results.m_VColumnLabels);
		for (Object o : results.m_hits)
		{
			SearchHit hit = (SearchHit) o;
			System.out.println("  " + hit.m_VIndexInfo + " in " + new String(hit.m_szReportLocator) + " from page " + hit.m_lDXRPage + ", " + hit.m_lTotalPages + " pages");
		}
		// The statement below is built from the first hit, so with none there is nothing to fetch.
		if (results.m_hits.isEmpty())
			return;

		SearchHit hit = (SearchHit) results.m_hits.elementAt(0);
		StatementRequestData statement = new StatementRequestData();
		statement.m_szDrawer = szDrawer;
		statement.m_szFolder = szFolder;
		statement.m_szReportLocator = new String(hit.m_szReportLocator);
		// A hit spans its total pages from its first page: first page 2 with 2 pages gives "2-3".
		statement.m_szDXRPages = hit.m_lDXRPage + "-" + (hit.m_lDXRPage + hit.m_lTotalPages - 1);
		statement.m_iOutputType = StatementRequestData.OUTPUT_HTML;
		System.out.println("Statement, pages " + statement.m_szDXRPages + ":\n" + new String(dxrweb.StatementRequest(statement)));

		// setNote with no last argument appends to the page's note rather than replacing it, so
		// each run lengthens the printed note.
		dxrweb.setNote(szDrawer, szFolder, statement.m_szReportLocator, hit.m_lDXRPage, "Seen by the example.");
		System.out.println("Note on page " + hit.m_lDXRPage + ": " + dxrweb.getNote(szDrawer, szFolder, statement.m_szReportLocator, hit.m_lDXRPage));
	}
}
