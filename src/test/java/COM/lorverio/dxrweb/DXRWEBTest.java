/*
 * Exercises DXRWEB two ways: against the report server from Servers.standIn, whose archive has
 * drawer Bank, folders Loans and Saved Items, and reports R1 (three pages) and R2 (two), to check
 * what browsing, search, statements and notes return; and against a Servers.Recorder, which
 * captures each request's bytes and answers with preset replies, to check command strings, header
 * bytes, padding, connection closing and the negative codes for no listener and a late reply.
 */
package COM.lorverio.dxrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DXRWEBTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DXRWEB standIn() throws Exception
	{
		return new DXRWEB(Servers.standIn());
	}

	/** A DXRWEB that talks to the recorder, with more settings in its dxrjava.cfg */
	DXRWEB recorded(Servers.Recorder recorder, String szExtra) throws Exception
	{
		return new DXRWEB(Servers.config(tmp.newFolder(), recorder.port(), 1, szExtra));
	}

	SearchRequestData search(String szCriteria)
	{
		SearchRequestData search = new SearchRequestData();
		search.m_szDrawer = "Bank";
		search.m_szFolder = "Loans";
		search.m_szSearchCriteria = szCriteria;
		return search;
	}

	StatementRequestData statement(String szReport, String szPages)
	{
		StatementRequestData statement = new StatementRequestData();
		statement.m_szDrawer = "Bank";
		statement.m_szFolder = "Loans";
		statement.m_szReportLocator = szReport;
		statement.m_szDXRPages = szPages;
		return statement;
	}

	@Test
	public void browsesTheArchive() throws Exception
	{
		DXRWEB dxrweb = standIn();
		assertEquals(Arrays.asList("Bank"), dxrweb.getDrawers());
		assertEquals(Arrays.asList("Loans", "Saved Items"), dxrweb.getFolders("Bank"));
		assertEquals(Arrays.asList("Old"), dxrweb.getSubFolders("Bank", "Loans"));
		assertEquals(Arrays.asList("R1", "R2"), dxrweb.getReports("Bank", "Loans"));
		assertEquals(Arrays.asList("Name", "Acct"), dxrweb.getITB("Bank", "Loans", "R1"));
		assertEquals(3, dxrweb.getPageCount("Bank", "Loans", "R1"));

		// A drawer the archive lacks makes the server answer with error code 1; DXRWEB then
		// returns null and keeps that code in m_iServerErrorCode.
		assertNull(dxrweb.getFolders("Nope"));
		assertEquals(1, dxrweb.m_iServerErrorCode);
		assertNull(dxrweb.getFolders(null));
	}

	@Test
	public void searchGivesHitsPagedWithTheirIndexValues() throws Exception
	{
		SearchRequestData search = search("Name=Sm*");
		search.m_iMaxHits = 2;
		// The three Sm* rows are Smith R1, Smythe R2 and Smith R2; starting at 1 with at most 2
		// keeps the last two, so element 1 is Smith in R2, Acct 14, page 2.
		search.m_iStartHit = 1;
		search.m_szIXRecordName = "Acct";
		SearchResultsData results = standIn().SearchRequest(search);
		assertEquals(3, results.m_iTotalHits);
		assertEquals(2, results.m_iHitsReturned);
		// The server's label row also holds Report and Page; they are left out here and from each
		// hit's index values.
		assertEquals(Arrays.asList("Name", "Acct"), results.m_VColumnLabels);
		assertEquals(2, results.m_hits.size());
		SearchHit hit = (SearchHit) results.m_hits.elementAt(1);
		assertEquals(Arrays.asList("Smith", "14"), hit.m_VIndexInfo);
		assertEquals("R2", new String(hit.m_szReportLocator));
		assertEquals("14", new String(hit.m_szIXRecord));
		assertEquals(2, hit.m_lDXRPage);
	}

	@Test
	public void searchReadsPageRangesEmptyValuesAndNoHits() throws Exception
	{
		SearchResultsData results = standIn().SearchRequest(search("Name=Jones"));
		SearchHit hit = (SearchHit) results.m_hits.elementAt(0);
		// Jones has an empty Acct, which comes back as the string "null"; its Page field "2:1 of
		// 2" gives first page 2, current page 1 and total 2.
		assertEquals(Arrays.asList("Jones", "null"), hit.m_VIndexInfo);
		assertEquals(2, hit.m_lDXRPage);
		assertEquals(1, hit.m_lCurrentPage);
		assertEquals(2, hit.m_lTotalPages);

		results = standIn().SearchRequest(search("Name=Nobody"));
		assertEquals(0, results.m_iTotalHits);
		assertEquals(0, results.m_hits.size());
	}

	@Test
	public void statementGivesThePagesText() throws Exception
	{
		DXRWEB dxrweb = standIn();
		assertEquals("two\fthree", new String(dxrweb.StatementRequest(statement("R1", "2-3"))));
		StatementRequestData full = statement("R2", null);
		full.m_bFullStatement = true;
		assertEquals("uno\fdos", new String(dxrweb.StatementRequest(full)));
	}

	@Test
	public void searchAndStatementGivesTheHitsPage() throws Exception
	{
		// With an empty statement request the text is the page of the search's hit: Jones is R1
		// page 2, "two".
		byte[] text = standIn().SearchAndStatementRequest(search("Name=Jones"), new StatementRequestData());
		assertEquals("two", new String(text));
	}

	@Test
	public void notesAreAppendedAndReplaced() throws Exception
	{
		DXRWEB dxrweb = standIn();
		assertTrue(dxrweb.setNote("Bank", "Loans", "R2", 2, "first"));
		assertTrue(dxrweb.setNote("Bank", "Loans", "R2", 2, " second"));
		assertEquals("first second", dxrweb.getNote("Bank", "Loans", "R2", 2));
		assertTrue(dxrweb.setNote("Bank", "Loans", "R2", 2, "third", false));
		assertEquals("third", dxrweb.getNote("Bank", "Loans", "R2", 2));
		assertFalse(dxrweb.setNote("Bank", "Loans", null, 2, "none"));

		DXRWEB nobody = new DXRWEB(Servers.config(tmp.newFolder(), Servers.freePorts(1), 1, ""));
		assertFalse(nobody.setNote("Bank", "Loans", "R2", 2, "lost"));
		assertEquals(-9, nobody.m_iServerErrorCode);
	}

	@Test
	public void clearAllDocumentsSendsCDToEveryPort() throws Exception
	{
		int nPort = Servers.freePorts(2);
		Servers.Recorder first = new Servers.Recorder(nPort, 0, 0, Servers.replies());
		Servers.Recorder second = new Servers.Recorder(nPort + 1, 0, 0, Servers.replies());
		// MAXTRYPORTS 2 makes clearAllDocuments send /CD to both nPort and nPort+1; the recorders
		// hold no replies, so neither answers.
		new DXRWEB(Servers.config(tmp.newFolder(), nPort, 2, "")).clearAllDocuments();
		assertEquals("/CD", first.command());
		assertEquals("/CD", second.command());
	}

	@Test
	public void statementCommandsCarryTheirOutputTypesFlags() throws Exception
	{
		// The one reply carries error code 1, so every StatementRequest returns null while the
		// recorder still captures the command.
		Servers.Recorder recorder = new Servers.Recorder(0, 0, 0, Servers.replies(Servers.reply(1, "")));
		DXRWEB dxrweb = recorded(recorder, "LEFTMARGIN 5\nTOPMARGIN 7\n");
		int[] types = { StatementRequestData.OUTPUT_GIF, StatementRequestData.OUTPUT_PDF, StatementRequestData.OUTPUT_DXR,
			StatementRequestData.OUTPUT_DHTML, StatementRequestData.OUTPUT_HTML, StatementRequestData.OUTPUT_XML };
		String[] flags = { "/CI/IT4/SR6", "/PF/PI", "/DF", "/HF/BT14/PPpre/SR2/LM5/TM7", "/LH", "/XM" };
		for (int i = 0; i < types.length; i++)
		{
			StatementRequestData statement = statement("R1", "1");
			statement.m_iOutputType = types[i];
			statement.m_lResolution = 2;
			statement.m_szPrependPath = "pre";
			assertNull(dxrweb.StatementRequest(statement));
			assertEquals("/DRBank/FFLoans/RPR1/PN1" + flags[i], recorder.command());
		}
		assertEquals(1, dxrweb.m_iServerErrorCode);

		StatementRequestData statement = statement("R1", "1");
		statement.m_iOutputType = StatementRequestData.OUTPUT_XML;
		statement.m_szDataSetPath = "hits.dat";
		statement.m_szServerOutputFile = "out";
		statement.m_bFullStatement = true;
		statement.m_szHighlightKeywords = "a,b";
		statement.m_doSearch = true;
		statement.m_szIndexLabel = "Name";
		statement.m_szIXRecord = "Smith";
		dxrweb.StatementRequest(statement);
		// With a data set path the command starts with that path upper-cased and has no drawer,
		// folder or report fields; output file, full statement, highlights and index search follow
		// the XML flag.
		assertEquals("HITS.DAT/PN1/XM/CFout/AP/HLa,b/IHName/KWSmith", recorder.command());
	}

	@Test
	public void searchCommandsCarryReportsSortAndHeaderData() throws Exception
	{
		// A prefix of 3 makes the recorder read the three header-data bytes that come before the
		// 32-byte header.
		Servers.Recorder recorder = new Servers.Recorder(0, 3, 0, Servers.replies(Servers.reply(1, "")));
		DXRWEB dxrweb = recorded(recorder, "");
		SearchRequestData search = search("Last_Name=Sm*,Acct=1");
		search.m_szListReports = "R1,R2";
		search.m_szIXRecordName = "Acct";
		search.m_szSortOrder = "D";
		search.m_szIXRecordLayout = "L";
		search.m_baHeaderData = "HDR".getBytes();
		dxrweb.m_szIndexSortOrder = "A";
		assertNull(dxrweb.SearchRequest(search));
		byte[] request = recorder.request();
		// The underscore in Last_Name becomes a space; listed reports give /LR, the index sort
		// order /IS, and the IX record name, sort order and layout join with ';' under /XS.
		String szCommand = "/DRBank/FFLoans/LRR1,R2/IHLast Name,Acct/KWSm*,1/SL/RM100/RS0/ISA/XSAcct;D;L";
		assertEquals("HDR", new String(request, 0, 3));
		// Offset by the 3 prefix bytes, header bytes 8-11 hold the command length and byte 13 the
		// version 1; the command starts at 3 + 32 = 35.
		assertEquals(szCommand.length(), ByteBuffer.wrap(request).getInt(3 + 8));
		assertEquals(1, request[3 + 13]);
		assertEquals(szCommand, new String(request, 35, request.length - 35));

		dxrweb.m_szIndexSortOrder = null;
		search = search("Name=x");
		search.m_baHeaderData = "HDR".getBytes();
		dxrweb.SearchRequest(search);
		// Without listed reports the command has /MR, and /SL/RM100/RS0 are the list defaults, at
		// most 100 hits from hit 0.
		assertEquals("/DRBank/FFLoans/MR/IHName/KWx/SL/RM100/RS0", recorder.command());
	}

	@Test
	public void commandsArePaddedOrClippedToSocketSize() throws Exception
	{
		Servers.Recorder recorder = new Servers.Recorder(0, 0, 0, Servers.replies(Servers.reply(1, "")));
		DXRWEB dxrweb = recorded(recorder, "SOCKETSIZE 48\n");
		dxrweb.SearchRequest(search("Name=x"));
		// Shorter commands are padded with spaces to 48 bytes; the longer one is cut at byte 48,
		// which falls right after /SL/ (7 + 8 + 3 + 7 + 19 + 4).
		assertEquals(String.format("%-48s", "/DRBank/FFLoans/MR/IHName/KWx/SL/RM100/RS0"), recorder.command());
		dxrweb.SearchRequest(search("Name=abcdefghijklmnop"));
		assertEquals("/DRBank/FFLoans/MR/IHName/KWabcdefghijklmnop/SL/", recorder.command());
	}

	@Test
	public void eachRequestClosesItsConnectionAndKeepsAShortBody() throws Exception
	{
		// The header says nine body bytes but only three, "two", follow; the statement keeps what
		// arrived.
		byte[] shortReply = Arrays.copyOf(Servers.reply(0, "two pages"), 32 + 3);
		Servers.Recorder recorder = new Servers.Recorder(0, 0, 0,
			Servers.replies(Servers.reply(0, "Bank"), Servers.reply(1, ""), shortReply));
		DXRWEB dxrweb = recorded(recorder, "");
		assertEquals(Arrays.asList("Bank"), dxrweb.getDrawers());
		assertTrue(recorder.closed());
		assertNull(dxrweb.getFolders("Bank"));
		assertTrue(recorder.closed());
		assertEquals("two", new String(dxrweb.StatementRequest(statement("R1", "2"))));
		assertTrue(recorder.closed());
	}

	@Test
	public void noPortGivesMinus9AndNoReplyWithinTimeoutGivesMinus8() throws Exception
	{
		DXRWEB nobody = new DXRWEB(Servers.config(tmp.newFolder(), Servers.freePorts(1), 1, ""));
		assertNull(nobody.getDrawers());
		assertEquals(-9, nobody.m_iServerErrorCode);

		// The recorder answers after 1500 ms but TIMEOUT is 300 ms, so the call gives up with -8.
		Servers.Recorder recorder = new Servers.Recorder(0, 0, 1500, Servers.replies(Servers.reply(0, "late")));
		DXRWEB dxrweb = recorded(recorder, "TIMEOUT 300\n");
		assertNull(dxrweb.getDrawers());
		assertEquals(-8, dxrweb.m_iServerErrorCode);
	}
}
