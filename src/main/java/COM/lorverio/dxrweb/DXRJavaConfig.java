package COM.lorverio.dxrweb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Read the dxrjava.cfg file.  Values missing from the file are left unset
 */
public class DXRJavaConfig
{
  // The Server.  If multiple servers are listed, one of them is picked at random
  public String szServer;

  // The port to use
  public String nPort;

  // The Job ID to use
  public String nJobType;

  // Timeout for the socket connection
  public String sznTimeOut;

  // Path prefix used to find DXR stuff
  public String szSessionPath;

  // The URL to use for updating putnam file.
  public String szPutnamUpdateURL;

  // The max number of ports to try to connect to
  public String szMaxTryPorts;

  // The open connection timeout
  public String sznOpenTimeOut;

  // The Index record to use
  public String szIXRecordName;

  // The Index record layout to use
  public String szIXRecordLayout;

  // The index sort order
  public String szIndexSortOrder;

  // A top margin for any rendering of the dxr to a gif or pdf file
  public String szTopMargin;

  // A left margin for any rendering of the dxr to a gif or pdf file
  public String szLeftMargin;

  // A prepend URL for the java to use if real time rendering is wanted
  public String szPrependURL;

  // The socket size
  public String szSocketSize;

  // Do we want debugging output
  public boolean bDebugOutput = false;

  // The TDES Key
  public String szTDESKey;

  // The TDES Init vector
  public String szTDESInitVector;

public DXRJavaConfig()
{
}

public int ReadConfig(String inFile) throws IOException
{
  FileInputStream fis = new FileInputStream(inFile);
  InputStreamReader r = new InputStreamReader(fis);
  StreamTokenizer stkRead = new StreamTokenizer(r);
  stkRead.resetSyntax();
  stkRead.wordChars('!','\u00ff');
  stkRead.whitespaceChars(0,' ');
  stkRead.commentChar('@');
  stkRead.eolIsSignificant(false);

  while (stkRead.nextToken() != StreamTokenizer.TT_EOF)
  {
    if (stkRead.sval == null)
        continue;

    if (stkRead.sval.equals("SERVER"))
    {
      stkRead.nextToken();
      Vector vServerList = new Vector();
      StringTokenizer st = new StringTokenizer(stkRead.sval, ",");
      while (st.hasMoreTokens())
          vServerList.addElement(st.nextToken());

      Random rand = new Random(new Date().getTime());
      int iServerIndex = Math.abs(rand.nextInt() % vServerList.size());
      szServer = (String)vServerList.elementAt(iServerIndex);
      continue;
    }


    if (stkRead.sval.equals("PORT"))
    {
      stkRead.nextToken();
      nPort = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("JOBTYPE"))
    {
      stkRead.nextToken();
      nJobType = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("TIMEOUT"))
    {
      stkRead.nextToken();
      sznTimeOut = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("OPENTIMEOUT"))
    {
      stkRead.nextToken();
      sznOpenTimeOut = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("MAXTRYPORTS"))
    {
      stkRead.nextToken();
      szMaxTryPorts = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("TOPMARGIN"))
    {
      stkRead.nextToken();
      szTopMargin = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("LEFTMARGIN"))
    {
      stkRead.nextToken();
      szLeftMargin = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("SOCKETSIZE"))
    {
      stkRead.nextToken();
      szSocketSize = stkRead.sval;
      continue;
    }


    if (stkRead.sval.equals("DEBUG"))
    {
      bDebugOutput = true;
      continue;
    }

    if (stkRead.sval.equals("TDES_KEY"))
    {
      stkRead.nextToken();
      szTDESKey = stkRead.sval;
      continue;
    }

    if (stkRead.sval.equals("TDES_INIT_VECTOR"))
    {
      stkRead.nextToken();
      szTDESInitVector = stkRead.sval;
      continue;
    }

  }

  DXRWEB.DebugOutput("DXRJavaConfig.ReadConfig() - Server " + szServer);

  fis.close();
  return 0;
}

}
