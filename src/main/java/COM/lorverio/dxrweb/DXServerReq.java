/*
 * Holds the settings for one server request, with defaults for port, job type and timeouts.
 */
package COM.lorverio.dxrweb;

public class DXServerReq
{
    long iOpenTimeout = 1000L;
    String szCommand;
    String szIP;
    String szConfigPath;
    int iTimeout = 600000;
    int iMaxTryPorts = 1;
    int iPort = 2000;
    int iJobType = 900;
    public byte[] m_baHeaderData;
}
