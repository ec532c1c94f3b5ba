package COM.lorverio.dxrweb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 *  Runs one DxWebCop request: reads the line "<command> <output file>", the command written
 *  with '_' for each space, runs it through Prog.dxrconnect and answers the code as two bytes,
 *  high byte first
 */
public class CopConnectionHandler extends Thread
{
    Socket m_client;
    String m_szConfigPath;

    public CopConnectionHandler(Socket client, String szConfigPath)
    {
        m_client = client;
        m_szConfigPath = szConfigPath;
    }

    public void run()
    {
        try
        {
            // With no config path, dxrjava.cfg is looked for in the local directory and \java
            String szConfigDir = m_szConfigPath;
            if (szConfigDir == null)
            {
                szConfigDir = "." + File.separator;
                if (!new File(szConfigDir + "dxrjava.cfg").exists())
                    szConfigDir = File.separator + "java" + File.separator;
            }
            DXRJavaConfig dxrjavaconfig = new DXRJavaConfig();
            dxrjavaconfig.ReadConfig(szConfigDir + "dxrjava.cfg");

            BufferedReader in = new BufferedReader(new InputStreamReader(m_client.getInputStream()));
            String szLine = in.readLine();
            int nCode = Prog.dxrconnect(new String[] { szLine + " " + szConfigDir + " " + dxrjavaconfig.szServer });
            new DataOutputStream(m_client.getOutputStream()).writeShort(nCode);
        }
        catch (Exception e)
        {
            System.out.println("Error with connection - " + e);
        }
        finally
        {
            try
            {
                m_client.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
