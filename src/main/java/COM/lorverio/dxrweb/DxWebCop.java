/*
 * Runs a TCP listener thread that hands each accepted connection to its own CopConnectionHandler
 * thread, passing along the configuration path. main reads an optional port and configuration path
 * from the command line and starts the listener.
 */
package COM.lorverio.dxrweb;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class DxWebCop extends Thread
{
    int m_nPort;
    String m_szConfigPath;

    public DxWebCop(int nPort, String szConfigPath)
    {
        m_nPort = nPort;
        m_szConfigPath = szConfigPath;
    }

    public void run()
    {
        try
        {
            // Binding fails with an IOException if the port is already in use, which ends this
            // thread through the catch below.
            ServerSocket listen_socket = new ServerSocket(m_nPort);

            while (true)
            {
                // accept blocks until a client connects; the loop then returns to accept at once,
                // so clients are served in parallel.
                Socket client_socket = listen_socket.accept();
                CopConnectionHandler connection;
                connection = new CopConnectionHandler(client_socket, m_szConfigPath);
                connection.start();
            }
        }
        catch (IOException e)
        {
            System.out.println("Error with ServerSocket - " + e);
            this.interrupt();
            return;
        }
    }

    public static void main(String a[])
    {
        // Defaults to port 3000 with no path; a non-numeric first argument makes parseInt throw
        // NumberFormatException.
        int nPort = 3000;
        String szConfigPath = null;

        if (a.length > 0)
            nPort = Integer.parseInt(a[0]);

        if (a.length > 1)
            szConfigPath = a[1];

        System.out.println("Starting DxWebCop at port " + nPort);
        if (szConfigPath==null)
          System.out.println("DXRJAVA.CFG will be looked for in local directory and \\java");
        else
          System.out.println("DXRJAVA.CFG will be loaded from " + szConfigPath);
        System.out.println();

        new DxWebCop(nPort, szConfigPath).start();
    }
}
