/*
 * Builds slash-prefixed command strings for a remote report server, sends each one through a new
 * Prog's dxrconnect using the address, port, port-try count and timeout held in this object's
 * fields, and decodes the reply. The constructor that takes a path reads dxrjava.cfg into those
 * fields, while the no-argument constructor keeps the built-in defaults. SearchRequest turns a
 * tab-delimited reply into SearchResultsData, the statement methods return the reply bytes, and
 * the list methods split text replies into Vectors. A null or empty reply takes its error code
 * from Prog, and a short reply is read as a big-endian short error code. Either way that code
 * lands in m_iServerErrorCode, and the method returns null, false or -1.
 */
package COM.lorverio.dxrweb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

//	***************************************************************
//	Main server access module: builds command strings and sends
//	them to the server through Prog.
//	***************************************************************

public class DXRWEB {
	public	String		m_szServerIP;
	public	int			m_iServerPort;
	/**
	 * Written only on failure paths and never cleared, so a value here is meaningful only right
	 * after a call that returned null, false or -1.
	 */
	public	short		m_iServerErrorCode;
	/**
	 * loadConfig joins this path straight onto "dxrjava.cfg", so a path passed to the constructor
	 * needs its trailing separator.
	 */
	public 	String		m_szConfigPath;					// defaults to "./"
			/**
			 * Non-null after either constructor, including a failed load. The request methods read
			 * its socket size and margin strings each time they build a command.
			 */
			DXRJavaConfig m_dxrJavaConfig;				// configuration settings from dxrjava.cfg
			
	public	String 		m_szIndexSortOrder;		// sent as /IS when set

	/**
	 * Copied into every DXServerReq and passed to clearAllDocuments.
	 */
	public	int			m_iMaxTryPorts;				// maximum number of ports to try connecting to, if one path is unavailable
	/**
	 * Static, so it is shared by all instances, and the last loadConfig to run decides whether
	 * DebugOutput prints.
	 */
	static	boolean		bDebugOutput;					// set to true to see Java console debug info
	public	String		m_szTDESKey;
	public	String		m_szTDESInitVector;
	/**
	 * Stays 0 unless loadConfig sets it, and is copied into every request.
	 */
	public 	int			m_iTimeout;

	//=============================================
	// constructor
	public DXRWEB(String configPathName) {
		super();
    	m_iServerPort = 2000;
		m_szConfigPath = "./";
		m_iMaxTryPorts = 1;	// default to using just one path
		// Replaces the "./" default set just above, before loadConfig uses it.
		this.m_szConfigPath = configPathName;
		loadConfig();
	}
	
	/**
	 * Reads no file, so m_szServerIP stays null and m_iTimeout stays 0 until a caller sets them.
	 */
	public DXRWEB() {
		super();
    	m_iServerPort = 2000;
		m_szConfigPath = "./";
		m_iMaxTryPorts = 1;	// default to using just one path
		this.m_dxrJavaConfig = new DXRJavaConfig();
	}
	
	/**
	 * Copies config values into fields one by one. If a parse fails partway, the fields assigned
	 * before it keep their new values and the rest keep their defaults.
	 */
	void loadConfig() {
	    try {
			//	get initial settings from dxrjava.cfg
			this.m_dxrJavaConfig = new DXRJavaConfig();
			m_dxrJavaConfig.ReadConfig(m_szConfigPath + "dxrjava.cfg");
			m_szServerIP = m_dxrJavaConfig.szServer;
			// Integer.parseInt throws NumberFormatException on a null or non-numeric string, which
			// the catch below handles.
			this.m_iServerPort = Integer.parseInt(m_dxrJavaConfig.nPort);
			m_iMaxTryPorts = Integer.parseInt(m_dxrJavaConfig.szMaxTryPorts);
			bDebugOutput = m_dxrJavaConfig.bDebugOutput;
			m_szTDESKey = m_dxrJavaConfig.szTDESKey;
			m_szTDESInitVector = m_dxrJavaConfig.szTDESInitVector;
			m_iTimeout	= Integer.parseInt(m_dxrJavaConfig.sznTimeOut);
		} catch (Exception e) {
			// use defaults
			DebugOutput("loadConfig() ERROR - reading " + m_szConfigPath + "dxrjava.cfg > " + e);
			// Swaps in a fresh default config so later request methods still find a non-null one.
			// Any partly read settings in the old object are dropped.
			this.m_dxrJavaConfig = new DXRJavaConfig();
		}
	}
		
	//=============================================
	// page info is either a plain page number, or
	// "<page>:<current> o.. <total>" with the total three characters after the 'o'
	private void GetPageInfo(String strPageInfo, SearchHit hit)
	{
		int i, j;
		
		// Plain form, for example "12", gives DXRPage 12, current page 1 and total 1.
		if ((i = strPageInfo.indexOf(':')) == -1)
		{
			hit.m_lDXRPage = Long.parseLong(strPageInfo);
			hit.m_lCurrentPage= 1;
			hit.m_lTotalPages= 1;
		}
		else
		{	// found a :
			hit.m_lDXRPage = Long.parseLong(strPageInfo.substring(0, i));
			j = strPageInfo.indexOf('o');		// find the letter o
			// For "12:3 of 10", i is 2 and j is 5, giving current page substring(3, 4) = "3" and
			// total substring(8) = "10". The text after the colon must contain an 'o', because j
			// comes from the first 'o' anywhere in the string.
			hit.m_lCurrentPage = Long.parseLong(strPageInfo.substring(i + 1, j - 1));
			hit.m_lTotalPages = Long.parseLong(strPageInfo.substring(j + 3, strPageInfo.length()));
		}
	}

	//=============================================
	// collect the keyword values (text after '=') of each comma-separated criterion

	private String GetKeywordString(String szSearchCriteria) throws IOException {
		String szKw = null;
		StringReader sr = new StringReader(szSearchCriteria);
		StreamTokenizer st = new StreamTokenizer(sr);
		// With this syntax, commas and control characters separate tokens, so each criterion such
		// as Name=SMITH JOHN comes back as one word token with its inner spaces kept.
		st.resetSyntax();
  		st.wordChars('.', 0xff);
	    st.whitespaceChars( 0x00, '-');
		st.wordChars('*','*');
 	    st.wordChars(' ',' ');
  		st.wordChars(0x21, '/');
		st.whitespaceChars(',', ',');
		// The first token is read outside the loop so the result does not start with a comma. An
		// empty criteria string leaves sval null here.
		st.nextToken();
		int i = st.sval.indexOf('=');
		// Example: "Account=123,Name=SMITH" yields "123,SMITH". A criterion with no '='
		// contributes its whole text, because indexOf returns -1.
		szKw = st.sval.substring(i + 1, st.sval.length());
		while(st.nextToken() != StreamTokenizer.TT_EOF) {
			szKw += ",";
			i = st.sval.indexOf('=');
			szKw += st.sval.substring(i + 1, st.sval.length());
		}
		return szKw;
	}
	
	//=================================================================
	// collect the index labels (text before '=') of each comma-separated criterion

	private String GetIndexString(String szSearchCriteria) throws IOException {
		// Uses the same token syntax as GetKeywordString, so the Nth label here pairs with the Nth
		// keyword there.
		String szIH = null;
		StringReader sr = new StringReader(szSearchCriteria);
		StreamTokenizer st = new StreamTokenizer(sr);
		st.resetSyntax();
		st.wordChars('.', 0xff);
		st.whitespaceChars( 0x00, '-');
		st.wordChars('*','*');
		st.wordChars(' ',' ');
		st.wordChars(0x21, '/');
		st.whitespaceChars(',', ',');
		st.nextToken();
		int i = st.sval.indexOf('=');
		// Each criterion must contain '=', because indexOf returning -1 makes substring(0, -1)
		// throw.
		szIH = st.sval.substring(0, i);
		while(st.nextToken() != StreamTokenizer.TT_EOF) {
			szIH += ",";
			i = st.sval.indexOf('=');
			szIH += st.sval.substring(0, i);
		}
		
		// underscores in index labels stand for spaces
		return szIH.replace('_', ' ');
	}
	
	//========================================
	// do search request

	public SearchResultsData SearchRequest(SearchRequestData searchRequestData) throws IOException {
		String	szStringTokenizer = null;
		ByteArrayInputStream dxsResult = null;
		InputStreamReader dxsReader = null;
		StreamTokenizer st = null;
		Vector vColumnNames = new Vector();
		SearchHit hit;
		int indx;
		
		// Clamps the caller's own object in place, so a request with 0 hits goes out as /RM1.
		if (searchRequestData.m_iMaxHits < 1)
			searchRequestData.m_iMaxHits = 1;
	
		DXServerReq	dxReq = new DXServerReq();
		try {
			dxReq.m_baHeaderData = searchRequestData.m_baHeaderData;
		}
		catch (Exception e) {
			DebugOutput("Warning, no header data found");
		}

		// Both helpers parse the same criteria string. "Last_Name=SMITH" becomes /IHLast
		// Name/KWSMITH.
		String szKeywords = GetKeywordString(searchRequestData.m_szSearchCriteria);
		String szIndexLabel = GetIndexString(searchRequestData.m_szSearchCriteria);
		
		// Example result: /DRdrawer/FFfolder/MR/IHAccount,Name/KW123,SMITH/SL/RM50/RS1.
		String szServerRequest = "/DR" + searchRequestData.m_szDrawer + "/FF" + searchRequestData.m_szFolder;

		// we will either have the name of a list of reports, or /MR
		if (searchRequestData.m_szListReports != null)
			szServerRequest += "/LR" + searchRequestData.m_szListReports;
		else
			szServerRequest += "/MR";

		szServerRequest += "/IH" + szIndexLabel + "/KW" + szKeywords + "/SL" + "/RM" + searchRequestData.m_iMaxHits + "/RS" + searchRequestData.m_iStartHit;
		// A caller sets m_szIndexSortOrder directly on this object. It then applies to every later
		// search until reset to null.
		if (m_szIndexSortOrder !=null) szServerRequest += "/IS" + m_szIndexSortOrder;

		String szColumnName = null;

		try {
			// /XS is added only when the record name, sort order and layout are all non-null.
			if ( searchRequestData.m_szIXRecordName != null &&
					searchRequestData.m_szSortOrder!= null &&
					searchRequestData.m_szIXRecordLayout!= null )
			{
				// "/XS" IX record name; sort order; record layout
				szServerRequest += "/XS" + searchRequestData.m_szIXRecordName + ";" + searchRequestData.m_szSortOrder + ";" + searchRequestData.m_szIXRecordLayout;
			}
		} catch (Exception e) {
			
		}
		 
		// pad or clip the request to the configured socket size

		if (m_dxrJavaConfig.szSocketSize != null) {
			// A non-numeric socket size throws NumberFormatException out of this method. With size
			// 256, a 60-character request gets 196 spaces, and a 300-character one is cut to 256
			// characters, losing its trailing parameters. A request exactly 256 long takes the
			// clip branch unchanged.
			int nSocketSize = Integer.parseInt(m_dxrJavaConfig.szSocketSize);
			if (szServerRequest.length() < nSocketSize)
			{
				DebugOutput("DXRWEB.SearchRequest() - padding szServerRequest to " + nSocketSize + " bytes");
				int nLen = szServerRequest.length();
				byte [] pszTemp = new byte [nSocketSize - nLen];
				
				// fill in new space with spaces
				for(int i = 0; i < nSocketSize - nLen; i++)
					pszTemp[i] = (byte) ' ';
				
				szServerRequest += new String(pszTemp);
			}
			else {
				DebugOutput("DXRWEB.SearchRequest() WARNING - clipping szServerRequest to " + nSocketSize + " bytes!");
				szServerRequest = szServerRequest.substring(0, nSocketSize);
			}
		}
		
		dxReq.szCommand = szServerRequest;
		dxReq.szIP = m_szServerIP;
		dxReq.iPort = m_iServerPort;
		dxReq.iMaxTryPorts = m_iMaxTryPorts;
		dxReq.iTimeout = m_iTimeout;
		DebugOutput("DXRWEB.SearchRequest() - calling Prog.dxrconnect with " + dxReq.szCommand);
		Prog dxsServerProg = new Prog();
		byte [] baResult = dxsServerProg.dxrconnect(dxReq); // returns of byte array with server's result

		// Prog reports a connection failure as a null or empty reply, and the code it keeps is
		// copied here.
		if ((baResult == null) || (baResult.length == 0)) {
			m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
			return null;
		} else {
			// Exactly two bytes are read as a big-endian short error code.
			if (baResult.length == 2) {
				// so we got an error code
				dxsResult = new ByteArrayInputStream(baResult);
				DataInputStream dis = new DataInputStream(dxsResult);
				m_iServerErrorCode = dis.readShort();
				return null;
			}
			
			// empty values come back as two tabs in a row; put the word null between them
			baResult = RemoveNulls(baResult);
			
			dxsResult = new ByteArrayInputStream(baResult);
			// we must first read off the header
			dxsReader = new InputStreamReader(dxsResult);
			// Header syntax: tabs and other control characters separate column names, line ends
			// come back as TT_EOL, and anything after '@' on a line is ignored.
			st = new StreamTokenizer(dxsReader);
			st.resetSyntax();
			st.wordChars(',', 0xff);
			st.whitespaceChars(0x00, '+'); // this is a range
			st.whitespaceChars(':', ';'); // treat : and ; like whitespace
			st.whitespaceChars('=', '=');
			st.wordChars(' ', ' ');
			st.wordChars('&', '&');		// treat & as part of a string
			st.wordChars(':', ':');		// treat : like a word
			st.wordChars(0x21, '/');
			st.commentChar('@');
			st.eolIsSignificant(true);

			SearchResultsData srr = new SearchResultsData();

			srr.m_iTotalHits = 0;
			// The first reply line is the header. Its first token is read here.
			st.nextToken(); // start off our stream tokenizer

			indx = st.sval.lastIndexOf(':');
			st.sval.substring(indx + 2, st.sval.length());	// header value is not used

			// Consumes the rest of the first line so the next loop starts on the column-name line.
			// TT_EOL equals '\n', which is why the loops compare against it.
			st.nextToken();
			szStringTokenizer = st.sval;
			while(st.nextToken() != '\n') {
				szStringTokenizer += st.sval;
			}
			
			// read in the column names
			while(st.nextToken() != '\n') {
				// vColumnNames keeps every column, Page and Report included, because row values
				// are matched to it by position.
				vColumnNames.addElement(st.sval);
			}

			srr.m_VColumnLabels = new Vector();
			// Example: columns Report, Page, Account, Name give m_VColumnLabels [Account, Name].
			for (int i = 0; i < vColumnNames.size(); i++) {
				// skip over the Page and Report columns
				szColumnName = (String) vColumnNames.elementAt(i);
				if(!szColumnName.equals("Page") && !szColumnName.equals("Report")) {
					srr.m_VColumnLabels.addElement(szColumnName);
				} 
			}
			
			// Row syntax: tab becomes an ordinary token that separates values. Colons, slashes,
			// spaces, quotes, ampersands and parentheses stay inside words, so a page value like
			// "12:3 of 10" arrives whole.
			st.resetSyntax();
			st.wordChars(',', 0xff);
			st.whitespaceChars( 0x00, '+');
			st.wordChars(' ','/');
			st.wordChars(' ',' ');
			st.wordChars('\'','\'');
			st.wordChars('&', '&');
			st.wordChars('(', ')');
			st.ordinaryChar('\t');
			st.eolIsSignificant(true);

 			// Example token "25/1200" gives 25 hits returned out of 1200 in total.
 			st.nextToken(); // Hits Returned/Total Hits

 			int iTab = -1;
			szColumnName = st.sval;

			iTab = szColumnName.indexOf('/');

			srr.m_iHitsReturned = Integer.parseInt(szColumnName.substring(0, iTab));
			srr.m_iTotalHits = Integer.parseInt(szColumnName.substring(iTab + 1, szColumnName.length()));

			//	ready to read up the data rows
			// =============================

			srr.m_hits = new Vector();
			// indx walks the column positions of the current row.
			indx = 0;
			// One SearchHit is filled row after row, and a clone is stored at each row end.
			hit = new SearchHit();

			// read each value from delimited stream

			while(st.nextToken()!= StreamTokenizer.TT_EOF)  {

				String sColumnLabel ;
				String sColumnValue = "";

				// A fresh Vector is put on the hit at each line end, so a clone stored earlier
				// keeps its own values whether or not clone copies the Vector. The line end after
				// the counts line gives the first row its Vector.
				if (st.ttype == StreamTokenizer.TT_EOL) {
					// start of a new row
					try {
						hit.m_VIndexInfo = new Vector();
						// A line end followed directly by end of data ends the parse.
						if (st.nextToken() == StreamTokenizer.TT_EOF)
							break;
					} catch (Exception e) {
						break; // just end this
					}
				}

				// A word is the value and the token after it is consumed as its separator. A
				// non-word token such as a tab stands for the empty value "".
				if (st.ttype == StreamTokenizer.TT_WORD) {
					sColumnValue = st.sval;
					st.nextToken();		// skip the separator
				}
				
				// read columns in order of table
				sColumnLabel = (String) vColumnNames.elementAt(indx);
				
				if (sColumnLabel.equals("Report")) {
					// The Report column value is kept as bytes to serve as the hit's report
					// locator.
					hit.m_szReportLocator = sColumnValue.getBytes();
				} else if (sColumnLabel.equals("Page")) {
					// handle the Page column
					GetPageInfo(sColumnValue, hit);
				} else {
					// The value whose column matches the IX record name, ignoring case, is saved
					// as m_szIXRecord and still listed in m_VIndexInfo. A null record name matches
					// nothing.
					if (sColumnLabel.equalsIgnoreCase(searchRequestData.m_szIXRecordName))
						hit.m_szIXRecord = sColumnValue.getBytes();
					hit.m_VIndexInfo.addElement(sColumnValue);
				}

				// if there are no more columns, reset
				if (indx + 1 >= vColumnNames.size()) { // if last column
					indx = 0;
					srr.m_hits.addElement(hit.clone());
				} else {
					indx++;
				}
			}
			
			// Returned even when no data rows followed, with an empty m_hits.
			return srr;
		}
	}
		
	
	//=============================================
	//	do statement request 
	
	public	byte[]	StatementRequest(StatementRequestData statementRequestData) throws IOException
	{
	
		DebugOutput("DXRWEB.StatementRequest()");
		String	szServerRequest;
		
		DXServerReq dxsRequest = new DXServerReq();
		try {
			dxsRequest.m_baHeaderData = statementRequestData.m_baHeaderData; 
		}
		catch (Exception e) {
			DebugOutput("Warning, no header data found");
		}
		
		// In data-set mode the command starts with the path itself instead of /DR and /FF, and the
		// path is rewritten in the caller's object. Example: "reports/jan" becomes
		// "REPORTS/JAN.DAT".
		if (statementRequestData.m_szDataSetPath!=null)
		{
			statementRequestData.m_szDataSetPath = statementRequestData.m_szDataSetPath.toUpperCase();
			if (!statementRequestData.m_szDataSetPath.endsWith(".DAT"))
				statementRequestData.m_szDataSetPath += ".DAT";
			szServerRequest = statementRequestData.m_szDataSetPath;
		}
		else
		{		
			// create report locator request string
			szServerRequest = "/DR" + statementRequestData.m_szDrawer + "/FF" + statementRequestData.m_szFolder + "/RP" + statementRequestData.m_szReportLocator;
		}

		// The page list is appended in both modes.
		szServerRequest += "/PN" + statementRequestData.m_szDXRPages;

		// Each output type adds its own switches. An unrecognised type falls to the default
		// branch, which adds /CI/IT4 with a resolution.
		switch ( statementRequestData.m_iOutputType ) {
			case StatementRequestData.OUTPUT_PDF:
				szServerRequest += "/PF/PI";
				break;
			case StatementRequestData.OUTPUT_DXR:
				szServerRequest += "/DF";
				break;
			case StatementRequestData.OUTPUT_DHTML:
				szServerRequest += "/HF/BT" + statementRequestData.m_nBrowserType;

				try {
					// /PP and /SR are added only for a non-empty prepend path. A null path throws
					// NullPointerException, which the empty catch absorbs, so the switch is simply
					// left out.
					if (statementRequestData.m_szPrependPath.length() > 0)
						szServerRequest += "/PP" + statementRequestData.m_szPrependPath + "/SR" + statementRequestData.m_lResolution;	
				} catch (Exception e) {
				}

				try {
					// The margins come from the config, and a null or empty value leaves out /LM
					// or /TM in the same way.
					if (m_dxrJavaConfig.szLeftMargin.length() > 0)
						szServerRequest += "/LM" + m_dxrJavaConfig.szLeftMargin;
				} catch (Exception e) {
				}

				try {
					if (m_dxrJavaConfig.szTopMargin.length() > 0)
						szServerRequest += "/TM" + m_dxrJavaConfig.szTopMargin;
				} catch (Exception e) {
				}

				break;
			case StatementRequestData.OUTPUT_HTML:
				szServerRequest += "/LH";
				break;
			case StatementRequestData.OUTPUT_XML:
				szServerRequest += "/XM";
				break;
			default:
				// The resolution is raised in the caller's object, so 3 is sent as /SR6 and stays
				// 6 afterwards.
				if (statementRequestData.m_lResolution < 6) // min of 6
					statementRequestData.m_lResolution = 6;
				szServerRequest += "/CI/IT4/SR" + statementRequestData.m_lResolution;
				break;
		}

		// server output file
		if (statementRequestData.m_szServerOutputFile!=null)
			szServerRequest += "/CF" + statementRequestData.m_szServerOutputFile;

		// /AP requests the full statement.
		if (statementRequestData.m_bFullStatement)
			szServerRequest += "/AP";

		if (statementRequestData.m_szHighlightKeywords != null)
			szServerRequest += "/HL" + statementRequestData.m_szHighlightKeywords;
			
		// The index label and IX record are sent as a single /IH and /KW pair.
		if (statementRequestData.m_doSearch) {
			//	don't set flag if we just want the whole statement
			szServerRequest += "/IH" + statementRequestData.m_szIndexLabel + "/KW" + statementRequestData.m_szIXRecord;
		}

		// pad or clip the request to the configured socket size

		if (m_dxrJavaConfig.szSocketSize != null) {
			int nSocketSize = Integer.parseInt(m_dxrJavaConfig.szSocketSize);
			if (szServerRequest.length() < nSocketSize)
			{
				DebugOutput("DXRWEB.StatementRequest() - padding szCommand to " + nSocketSize + " bytes");
				int nLen = szServerRequest.length();
				byte [] pszTemp = new byte [nSocketSize - nLen];
				
				// fill in new space with spaces
				for(int i = 0; i < nSocketSize - nLen; i++)
					pszTemp[i] = (byte) ' ';
				
				szServerRequest += new String(pszTemp);
			}
			else {
				DebugOutput("DXRWEB.StatementRequest() WARNING - clipping szCommand to " + nSocketSize + " bytes!");
				szServerRequest = szServerRequest.substring(0, nSocketSize);
			}
		}
		dxsRequest.szCommand = szServerRequest;
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		DebugOutput("DXRWEB.StatementRequest() - calling Prog.dxrconnect with " + dxsRequest.szCommand);

		Prog dxsServerProg = new Prog();
		byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
		
		if ((dxrResult == null) || (dxrResult.length == 0)) {
			m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
			return null;
		} else {
			// A reply shorter than three bytes is treated as an error code. A one-byte reply makes
			// readShort throw EOFException, which leaves the method as an IOException.
			if (dxrResult.length < 3) {
				// so we got an error code
				ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
				DataInputStream dis = new DataInputStream(bais);
				m_iServerErrorCode = dis.readShort();
				return null;
			}
			return dxrResult;
		}
	}

	//=============================================
	// search and statement request 
	
	public	byte[]	SearchAndStatementRequest( SearchRequestData srd, StatementRequestData srd2) throws IOException
	{
		DebugOutput("DXRWEB.SearchAndStatementRequest()");
		
		String szServerRequest;
		
		DXServerReq dxsRequest = new DXServerReq();
		try {
			// Header data is taken from the statement object, not from the search object.
			dxsRequest.m_baHeaderData = srd2.m_baHeaderData;
		}
		catch (Exception e) {
			DebugOutput("Warning, no header data found");
		}
		
		// Unlike SearchRequest, /IH and /KW come before /LR or /MR, and no /SL, /RM, /RS, /IS or
		// /XS is sent.
		szServerRequest = "/DR" + srd.m_szDrawer + "/FF" + srd.m_szFolder;

		String szKeywords = GetKeywordString(srd.m_szSearchCriteria);
   		String szIndexLabel = GetIndexString(srd.m_szSearchCriteria);

		szServerRequest += "/IH" + szIndexLabel + "/KW" + szKeywords;

		// we will either have the name of a list of reports, or /MR
		if (srd.m_szListReports != null)
			szServerRequest += "/LR" + srd.m_szListReports;
		else
			szServerRequest+= "/MR";

		// Same output switches as StatementRequest, and the default branch again raises
		// srd2.m_lResolution in place.
		switch ( srd2.m_iOutputType ) {
			case StatementRequestData.OUTPUT_PDF:
				szServerRequest += "/PF/PI";
				break;
			case StatementRequestData.OUTPUT_DXR:
				szServerRequest += "/DF";
				break;
			case StatementRequestData.OUTPUT_DHTML:
				szServerRequest += "/HF/BT" + srd2.m_nBrowserType;
	
				try {
					if (srd2.m_szPrependPath.length() > 0)
						szServerRequest += "/PP" + srd2.m_szPrependPath + "/SR" + srd2.m_lResolution;	
				} catch (Exception e) {
				}

				try {
					if (m_dxrJavaConfig.szLeftMargin.length() > 0)
						szServerRequest += "/LM" + m_dxrJavaConfig.szLeftMargin;
				} catch (Exception e) {
				}

				try {
					if (m_dxrJavaConfig.szTopMargin.length() > 0)
						szServerRequest += "/TM" + m_dxrJavaConfig.szTopMargin;
				} catch (Exception e) {
				}
	
				break;
			case StatementRequestData.OUTPUT_HTML:
				szServerRequest += "/LH";
				break;
			case StatementRequestData.OUTPUT_XML:
				szServerRequest += "/XM";
				break;
			default:
				if (srd2.m_lResolution < 6) // min of 6
					srd2.m_lResolution = 6;
				szServerRequest += "/CI/IT4/SR" + srd2.m_lResolution;
				break;
		}

		// server output file
		if (srd2.m_szServerOutputFile!=null)
			szServerRequest += "/CF" + srd2.m_szServerOutputFile;

		if (srd2.m_bFullStatement)
			szServerRequest += "/AP";

		if (srd2.m_szHighlightKeywords != null)
			szServerRequest += "/HL" + srd2.m_szHighlightKeywords;
			
		// When m_doSearch is set, this second /IH and /KW pair follows the one built from the
		// search criteria.
		if (srd2.m_doSearch) {
			//	don't set flag if we just want the whole statement						
			szServerRequest += "/IH" + srd2.m_szIndexLabel + "/KW" + srd2.m_szIXRecord;
		}

		// pad or clip the request to the configured socket size

		if (m_dxrJavaConfig.szSocketSize != null) {
			int nSocketSize = Integer.parseInt(m_dxrJavaConfig.szSocketSize);
			if (szServerRequest.length() < nSocketSize)
			{
				DebugOutput("DXRWEB.SearchAndStatementRequest() - padding szCommand to " + nSocketSize + " bytes");
				int nLen = szServerRequest.length();
				byte [] pszTemp = new byte [nSocketSize - nLen];
				
				// fill in new space with spaces
				for(int i = 0; i < nSocketSize - nLen; i++)
					pszTemp[i] = (byte) ' ';
				
				szServerRequest += new String(pszTemp);
			}
			else {
				DebugOutput("DXRWEB.SearchAndStatementRequest() WARNING - clipping szCommand to " + nSocketSize + " bytes!");
				szServerRequest = szServerRequest.substring(0, nSocketSize);
			}
		}
		dxsRequest.szCommand = szServerRequest;
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		DebugOutput("DXRWEB.SearchAndStatementRequest() - calling Prog.dxrconnect with " + dxsRequest.szCommand);
		
		Prog dxsServerProg = new Prog();
		byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
		
		if ((dxrResult == null) || (dxrResult.length == 0)) {
			m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
			return null;
		} else {
			if (dxrResult.length < 3) {
				// so we got an error code
				ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
				DataInputStream dis = new DataInputStream(bais);
				m_iServerErrorCode = dis.readShort();
				return null;
			}
			return dxrResult;
		}
	}

	//=============================================
	//	return a list of drawers
	//
	public	Vector getDrawers() {
		Vector 	vList = new Vector();
		
		DXServerReq dxsRequest = new DXServerReq();
		// The list and note commands are neither padded to the socket size nor given header data.
		dxsRequest.szCommand = "/GD";
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		// Any exception, including an IOException from dxrconnect, returns null without touching
		// m_iServerErrorCode.
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			} else {
				if (dxrResult.length < 3) {
					// so we got an error code
					ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
					DataInputStream dis = new DataInputStream(bais);
					m_iServerErrorCode = dis.readShort();
					return null;
				}
				
		        String szDrawers = new String(dxrResult);
				
				// Entries split on tabs and line ends, and StringTokenizer drops the empty strings
				// between adjacent delimiters. "D1\tD2\n" gives [D1, D2].
				StringTokenizer st = new StringTokenizer(szDrawers, "\t\n");
				
				while (st.hasMoreTokens())
					vList.addElement(st.nextToken());
				return vList;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
		
	//=============================================
	//	return a list of folders

	public	Vector		getFolders(String szDrawer)
	{
		Vector 	vList = new Vector();

		// A null drawer returns null without contacting the server and without setting an error
		// code.
		if (szDrawer == null)
		{
			return null;
		}

		DXServerReq dxsRequest = new DXServerReq();
		// The folder list reply is split the same way as the drawer list.
		dxsRequest.szCommand = "/DR" + szDrawer +"/GF";
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			} else {
				if (dxrResult.length < 3) {
					// so we got an error code
					ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
					DataInputStream dis = new DataInputStream(bais);
					m_iServerErrorCode = dis.readShort();
					return null;
				}
				
		        String szFolders = new String(dxrResult);
				
				StringTokenizer st = new StringTokenizer(szFolders, "\t\n");
				
				while (st.hasMoreTokens())
					vList.addElement(st.nextToken());
				return vList;
			}
		}
		catch (Exception e) {
			return null;
		}
	}	

	//=============================================
	//	return a list of reports

	public	Vector		getReports(String szDrawer, String szFolder)
	{
		Vector 	vList = new Vector();

		if (szDrawer == null)
		{
			return null;
		}

		DXServerReq dxsRequest = new DXServerReq();
		// szFolder is not checked, so only a null drawer stops the call early.
		dxsRequest.szCommand = "/DR" + szDrawer + "/FF" + szFolder + "/GR" ;
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			} else {
				if (dxrResult.length < 3) {
					// so we got an error code
					ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
					DataInputStream dis = new DataInputStream(bais);
					m_iServerErrorCode = dis.readShort();
					return null;
				}
				
		        String szReports = new String(dxrResult);
				
				StringTokenizer st = new StringTokenizer(szReports, "\t\n");
				
				while (st.hasMoreTokens())
					vList.addElement(st.nextToken());
				return vList;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	//=============================================
	//	return a list of sub folders

	public	Vector		getSubFolders(String szDrawer, String szFolder)
	{
		Vector 	vList = new Vector();

		if (szDrawer == null)
		{
			return null;
		}

		DXServerReq dxsRequest = new DXServerReq();
		dxsRequest.szCommand = "/DR" + szDrawer+ "/FF" + szFolder + "/GS" ;
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			} else {
				if (dxrResult.length < 3) {
					// so we got an error code
					ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
					DataInputStream dis = new DataInputStream(bais);
					m_iServerErrorCode = dis.readShort();
					return null;
				}
				
		        String szSubFolders = new String(dxrResult);
				
				// sub folders are comma separated
				StringTokenizer st = new StringTokenizer(szSubFolders, ",");
				
				while (st.hasMoreTokens())
					vList.addElement(st.nextToken());
				return vList;
			}
		}
		catch (Exception e) {
			return null;
		}
	}	

	//=============================================
	//	return a list of index labels

	public	Vector		getITB(String szDrawer, String szFolder, String szReport)
	{
		Vector 	vList = new Vector();

		// Drawer, folder and report are all required. Any null one returns null before a
		// connection is made.
		if (szDrawer == null)
		{
			return null;
		}
		if (szFolder == null)
		{
			return null;
		}
		if (szReport == null)
		{
			return null;
		}

		DXServerReq dxsRequest = new DXServerReq();
		dxsRequest.szCommand = "/DR" + szDrawer+ "/FF" + szFolder + "/RP" + szReport + "/GI" ;
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			} else {
				if (dxrResult.length < 3) {
					// so we got an error code
					ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
					DataInputStream dis = new DataInputStream(bais);
					m_iServerErrorCode = dis.readShort();
					return null;
				}
				
		        String szITB = new String(dxrResult);
				
				StringTokenizer st = new StringTokenizer(szITB, "\t\n");
				
				while (st.hasMoreTokens())
					vList.addElement(st.nextToken());
				return vList;
			}
		}
		catch (Exception e) {
			return null;
		}
	}	


	//=============================================
	//	return page count of a report

	public	long		getPageCount(String szDrawer, String szFolder, String szReport)
	{
		// -1 is the failure value for every path, including null arguments and exceptions.
		long	lPageCount = 0;

		if (szDrawer == null)
		{
			return -1;
		}
		if (szFolder == null)
		{
			return -1;
		}
		if (szReport == null)
		{
			return -1;
		}

		DXServerReq dxsRequest = new DXServerReq();
		dxsRequest.szCommand = "/DR" + szDrawer+ "/FF" + szFolder + "/RP" + szReport + "/GP" ;
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return -1;
			}
			else if (dxrResult.length == 2 && dxrResult[0] <= 0) {
				// so we got an error code: its high byte is 0 or 0xFF, never a digit
				ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
				DataInputStream dis = new DataInputStream(bais);
				m_iServerErrorCode = dis.readShort();
				return -1;
			}
			else {
		        String szPageCount = new String(dxrResult);
				// The whole reply must be digits. Any other text, a trailing line end included,
				// makes parseLong throw, and the catch returns -1.
				lPageCount = Long.parseLong(szPageCount);	
				return lPageCount;
			}
		}
		catch (Exception e) {
			return -1;
		}
	}	

	//=============================================
	//	clears all documents associated with this instance

	public	void		clearAllDocuments()
	{
		// Only the address, port and port-try count are passed, and no timeout or error code is
		// involved.
		Prog dxrClear = new Prog();
		dxrClear.dxrClearAllDocuments(m_szServerIP, 
			m_iServerPort,
			m_iMaxTryPorts);
	}

	//=============================================
	//	return a note as in
	//	/DR<drawer>/FF<folder>/RP<report>/PN<page>/GN
	
	public	String getNote(String szDrawer, String szFolder, String szReport, long lPageNumber)
	{

		if (szDrawer == null)
		{
			return null;
		}
		if (szFolder == null)
		{
			return null;
		}
		if (szReport == null)
		{
			return null;
		}

		DXServerReq dxsRequest = new DXServerReq();
		dxsRequest.szCommand = "/DR" + szDrawer+ "/FF" + szFolder + "/RP" + szReport + "/PN" +  lPageNumber + "/GN" ;
		
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		DebugOutput("DXRWEB.getNote() - calling Prog.dxrconnect with " + dxsRequest.szCommand);
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			if ((dxrResult == null) || (dxrResult.length == 0)) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return null;
			}
			else if (dxrResult.length == 2 && dxrResult[0] <= 0) {
				// so we got an error code: its high byte is 0 or 0xFF, never text
				ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
				DataInputStream dis = new DataInputStream(bais);
				m_iServerErrorCode = dis.readShort();
				return null;
			}
			else {
		        // Decoded with the platform default charset.
		        String szNote = new String(dxrResult);
				return szNote;
			}
		}
		catch (Exception e) {
			return null;
		}
	}

	//=============================================
	//	appends a note using /AN
	
	public	boolean setNote(String szDrawer, String szFolder, String szReport, long lPageNumber, String szNote)
	{
		// Delegates with bAppend true, so the note is added with /AN.
		return setNote(szDrawer, szFolder, szReport, lPageNumber, szNote, true);
	}
	
	//=============================================
	//	sets the note as in
	//	/DR<drawer>/FF<folder>/RP<report>/PN<page>/AN<note>
	
	public	boolean setNote(String szDrawer, String szFolder, String szReport, long lPageNumber, String szNote, boolean bAppend)
	{

		if (szDrawer == null)
		{
			return false;
		}
		if (szFolder == null)
		{
			return false;
		}
		if (szReport == null)
		{
			return false;
		}

		DXServerReq dxsRequest = new DXServerReq();
		dxsRequest.szCommand = "/DR" + szDrawer+ "/FF" + szFolder + "/RP" + szReport + "/PN" +  lPageNumber;
		if (bAppend)
			dxsRequest.szCommand += "/AN";
		else // don't append, replace!
			dxsRequest.szCommand += "/RN";

		// The note text is appended as-is, directly after /AN or /RN.
		dxsRequest.szCommand += szNote;
        	
		Prog dxsServerProg = new Prog();
		dxsRequest.szIP = m_szServerIP;
		dxsRequest.iPort = m_iServerPort;
		dxsRequest.iMaxTryPorts = m_iMaxTryPorts;
		dxsRequest.iTimeout = m_iTimeout;
		DebugOutput("DXRWEB.setNote() - calling Prog.dxrconnect with " + dxsRequest.szCommand);
		
		try {
			byte [] dxrResult = dxsServerProg.dxrconnect(dxsRequest);
			
			// Only a null reply counts as a connection failure here, so an empty reply falls
			// through to success.
			if (dxrResult == null) {
				m_iServerErrorCode = (short) dxsServerProg.getErrorCode();
				return false;
			}
			else if (dxrResult.length == 2) {
				// so we got an error code
				ByteArrayInputStream bais = new ByteArrayInputStream(dxrResult);
				DataInputStream dis = new DataInputStream(bais);
				m_iServerErrorCode = dis.readShort();
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//=============================================
	//	puts the word null between every two tabs in a row
	//
	
	public byte[] RemoveNulls(byte[] b) {
		int indx = 0;
		String szBuff = new String(b);

		// Each pass searches from the start again, and each insertion removes one tab pair, so the
		// loop ends. "a\t\t\tb" becomes "a\tnull\t\tb" and then "a\tnull\tnull\tb".
		while (indx != -1) {
			indx = szBuff.indexOf("\t\t");
			if (indx != -1) {
				szBuff = szBuff.substring(0, indx + 1) + "null" + szBuff.substring(indx + 1, szBuff.length());
			}
		}
		// The bytes pass through the platform default charset in both directions.
		return szBuff.getBytes();
	}
	
	//=============================================
	// debug output

	static void DebugOutput(String szMsg) {
		// Prints to standard output only when the shared static flag is set.
		if (DXRWEB.bDebugOutput)
			System.out.println(szMsg);
	}
}
