package COM.lorverio.dxrweb;

/**
 *  Used in requesting a statement. How the statement should be output, etc
 */
public class StatementRequestData
{
    // The index data - used when doing a search
    public String m_szIXRecord;

    // The report locator - used to find a statement if searching is not being used
    public String m_szReportLocator;

    public String m_szDXRPages;

    public String m_szDrawer;

    public String m_szFolder;

    public String m_szIndexLabel;

    // The output format, one of the OUTPUT_ constants
    public int m_iOutputType = OUTPUT_GIF;

    // The browser type
    public int m_nBrowserType = 14;

    // Do we need to build a search data set
    public boolean m_doSearch = false;

    // This is the resolution
    public long m_lResolution = 100;

    // Path to prepend when rendering a file in real time
    public String m_szPrependPath;

    // The header data
    public byte[] m_baHeaderData;

    public String m_szServerOutputFile;

    // Do we want the full statement returned
    public boolean m_bFullStatement = false;

    public static final int OUTPUT_GIF = 1;
    public static final int OUTPUT_PDF = 4;
    public static final int OUTPUT_DXR = 5;
    public static final int OUTPUT_DHTML = 6;
    public static final int OUTPUT_HTML = 7;
    public static final int OUTPUT_XML = 8;

    // Comma delimited keywords to highlight in the rendered image
    public String m_szHighlightKeywords;

    // This is set to the name of the search file
    public String m_szDataSetPath;

}
