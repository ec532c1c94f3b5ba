/*
 * Sends a framed command to a report server over TCP and collects the reply, either into an output
 * file (static dxrconnect and main) or into a byte array (instance dxrconnect). Each attempt
 * connects to a random port in a range and writes a request frame. It then reads a 32-byte reply
 * header and copies as many body bytes as that header states. A reply code of 26 (busy) closes the
 * socket and retries on another random port while tries remain; any other reply ends the loop. Job
 * type 400 adds a header of ten-digit ASCII lengths before the frame and reads a 147-byte reply
 * prefix first. Result codes are written big-endian into the first two bytes of the output file or
 * returned as two bytes, and dxrClearAllDocuments sends "/CD" to every port in the range without
 * reading replies.
 */
package COM.lorverio.dxrweb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Date;
import java.util.Random;

public class Prog
{
	/**
	 * Assigned only by the instance dxrconnect, when the reply header carries a positive code and
	 * that method returns null; nothing resets it, so the value stays until another positive code
	 * replaces it.
	 */
	int m_nErrorCode;


	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	/**
	 * Expects argin[0] to hold four space-separated fields: command, output path, config directory
	 * and server. They are split from the right, so only the command may contain spaces, and
	 * underscores in the command become spaces. Returns the last code set: 0 after a normal reply,
	 * the server's own code, -8 or -9.
	 */
	public static int dxrconnect(String argin[]) throws IOException
	{
		String szConfigDir = null ;
		String szServer  = null ;
		String szDXRCMD  = null ;
		String szOutPath = null ;
	    Socket echoSocket  = null;
		FileOutputStream fout = null;
		int i =0 ;
		int nSize = 32;

	    DXRHEAD dxrheader = new DXRHEAD();

		try 
		{
			// Example: "/CMD_X out.dat /cfg/ host1" gives server "host1", config "/cfg/", output
			// "out.dat" and command "/CMD X". With fewer than three spaces lastIndexOf returns -1
			// and substring(0,-1) throws StringIndexOutOfBoundsException.
			int nPos = argin[0].lastIndexOf(' ');
			szServer = argin[0].substring(nPos+1,argin[0].length()); // Scan back from here
			String szRest = argin[0].substring(0,nPos);
			nPos = szRest.lastIndexOf(' ');
			szConfigDir = szRest.substring(nPos+1,szRest.length()); // Scan back from here
			String szBinDirReverse = szRest.substring(0,nPos);
			nPos = szBinDirReverse.lastIndexOf(' ');
			szDXRCMD = szBinDirReverse.substring(0,nPos); // Get Command
			szOutPath = szBinDirReverse.substring(nPos+1,szBinDirReverse.length()); // Get outpath
			szDXRCMD = szDXRCMD.replace('_',' ');
			DXRJavaConfig dxrjavaconfig = new DXRJavaConfig();
			// The config path is plain concatenation, so the directory must end with a separator
			// ("/cfg/" gives "/cfg/dxrjava.cfg"); the server taken from the argument then replaces
			// the configured one.
			dxrjavaconfig.ReadConfig(szConfigDir+"dxrjava.cfg");
			dxrjavaconfig.szServer = szServer;
			// Each setting is read as a string, and a non-numeric value throws
			// NumberFormatException out of the method.
			int itcpport = Integer.parseInt(dxrjavaconfig.nPort);
			int jobType = Integer.parseInt(dxrjavaconfig.nJobType);
			int timeout = Integer.parseInt(dxrjavaconfig.sznTimeOut);
			int maxports = Integer.parseInt(dxrjavaconfig.szMaxTryPorts);
			int opentimeout = Integer.parseInt(dxrjavaconfig.sznOpenTimeOut);
			int nTryPort = 0;
			// 26 is preset so the loop runs at least once when maxports is positive; a failed
			// connect leaves it at 26 and moves to the next try. With maxports of zero or less the
			// loop is skipped and the check after it turns 26 into -9.
			dxrheader.wErrorCode =26;
			Random rand = new Random(new Date().getTime());
			int nTry;
			for( nTry=0;nTry< maxports && dxrheader.wErrorCode == 26; nTry++)
			{
				// The remainder of nextInt() by maxports lies between -(maxports-1) and
				// maxports-1, and abs maps it to 0..maxports-1. With maxports 4 and base port 7000
				// the pick is 7000 to 7003, and picks are independent, so a port may be tried
				// twice.
				nTryPort = Math.abs(rand.nextInt() % maxports);
				nTryPort +=itcpport;
				try
				{
					echoSocket = new SocketOpener( dxrjavaconfig.szServer,nTryPort,opentimeout).getSocket();
				}
				catch (IOException ee)
				{
					continue;
				}
				// The timeout covers every later read, and an expiring read raises
				// SocketTimeoutException, an InterruptedIOException.
				echoSocket.setSoTimeout(timeout);
				OutputStream out = echoSocket.getOutputStream() ;
				InputStream  in  = echoSocket.getInputStream() ;
				DataInputStream dis = new DataInputStream(in);
				// The outgoing header describes the command by its character count; its error code
				// is cleared to 0, which is also what the not-found exit below returns.
				dxrheader.dwDataLength = szDXRCMD.length();
				dxrheader.byType = 0;
				dxrheader.byVersion = 1;
				dxrheader.byHeaderCheckSum = 0;
				dxrheader.wErrorCode = 0;
				byte []dxrheadbuf = dxrheader.MakeHeader();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// If DST Job Type then make a new header else just send
				// DXR Header and command
				if (jobType == 400)
				{
					// Read header size into 10 bytes pad = 0s
					String sztempsize = String.valueOf
						(dxrheader.dwDataLength+147+32);
					byte []sztemp10 = sztempsize.getBytes();
					// Digits are copied right to left into slots 9 down to 0 and the leftover
					// front slots get '0' (0x30): a 20-character command gives 20+147+32 = 199,
					// stored as "0000000199".
					int nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTPacketLength[x] = sztemp10[nstrpos--];
						}
						else
						{
							dxrheader.DSTPacketLength[x] = 0x30;
						}
					}
					// Same padding for the data length: 20+32 = 52 becomes "0000000052".
					sztempsize = String.valueOf(dxrheader.dwDataLength+32);
					byte []sztemp10a = sztempsize.getBytes();
					nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTDataLength[x] = sztemp10a[nstrpos--];
						}
						else
						{
							dxrheader.DSTDataLength[x] = 0x30;
						}
					}
					// Creates or empties dstheader.1 in the working directory; nothing is written
					// to it.
					FileOutputStream hout = new FileOutputStream("dstheader.1");
					hout.close();
					baos.write(dxrheader.MakeDSTHeader());
				}
				// Frame order: the DST header (job type 400 only), then the DXR header, then the
				// command bytes, all sent in one write.
				baos.write(dxrheadbuf);
				baos.write(szDXRCMD.getBytes());
				out.write(baos.toByteArray());
				// The output file is created or truncated only after the request is sent, and
				// again on every retry.
				fout = new FileOutputStream(szOutPath);
				////////////////////////////////////////////////////////////////////
				// If DST job Type, read 147 bytes and verify header here...
				if (jobType == 400)
				{
					byte [] buffer = new byte[147];
					FileOutputStream hout2 = new FileOutputStream("returnhead.log");
					for (i=0;i<147;i++)
					{
						buffer[i]=dis.readByte();
					}
					// Bytes 7 to 16 of the prefix are decoded as ten characters, saved to
					// returnhead.log and compared with "0000000179", which is what the padding
					// above yields for a zero-length body (0+147+32 = 179).
					String szReturnLength = new String(buffer,7,10);
					String szNotFound = "0000000179";
					hout2.write(szReturnLength.getBytes());
					hout2.close();
					if ( szNotFound.equals(szReturnLength) )
					{
						// Not available
						FileOutputStream fout2 = new FileOutputStream("/tmp/notfound.log");
						fout2.write(szNotFound.getBytes());
						fout2.write(szDXRCMD.getBytes());
						fout2.close();
						baos.close();
						fout.close();
						dis.close();
						out.close();
						echoSocket.close();
						// Returns 0, because the code was cleared before sending, and leaves the
						// output file empty.
						return dxrheader.wErrorCode;
					}
				}
				////////////////////////////////////////////////////////////////////
				for (i=0;i<dxrheader.dwDataLength+32;i+=dxrheader.dwDataLength)
				{
					for (;i<nSize;i++) // Read int = DWORD
					{
						// The first eight reply bytes are discarded. A timeout here is the only
						// one mapped to -8, which is written over the start of the output file
						// after it is closed.
						if (i < 8) 
						{
							try
							{
								dis.readByte();
							}
							catch(InterruptedIOException e)
							{
								dxrheader.wErrorCode  = -8;
								echoSocket.close();
								fout.close();
								RandomAccessFile fout10 = new RandomAccessFile(szOutPath,"rw");
								fout10.writeShort(dxrheader.wErrorCode);
								fout10.close();
								return dxrheader.wErrorCode;
							}
							continue;
						}
						switch (i)
						{
							default: // Skip one unused header byte
								{
									dis.readByte();
									break;
								}
							case 8: // dxrheader.dwDataLength
								{
									// Reads bytes 8 to 15: a big-endian int length, type, version
									// and a big-endian short code. On the non-busy path i += 7
									// plus the loop's i++ moves i from 8 to 16, and the default
									// case then discards bytes 16 to 31.
									dxrheader.dwDataLength  = dis.readInt();
									dxrheader.byType        = dis.readByte();
									dxrheader.byVersion     = dis.readByte();
									dxrheader.wErrorCode    = dis.readShort();
									if ( dxrheader.wErrorCode != 0 )
									{
										// On busy the socket and the output file are closed and i is not
										// advanced. The breaks below leave both loops with 26 still set, so
										// the port loop tries again while tries remain.
										if (dxrheader.wErrorCode == 26) // DXReportServer is too busy....
										{
											echoSocket.close();
											fout.close();
											break;
										}
									}
									// Non-zero codes other than 26 still reach this point, so
									// their body is read too.
									i+=7;
									break;
								}
						}	 // End Switch
						// Too Busy Condition... Port Cycle
						if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
						{
							break;
						}
					}
					if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
					{
						break;
					}
					try
					{
						// Copies exactly the reply's body length into the output file. A negative
						// length throws IOException out of the method. An early end of stream is
						// logged to /tmp/eofexception.log, and the partial body stays in the file.
						copyLength(dis, fout, dxrheader.dwDataLength);
					}
					catch(java.io.EOFException e)
					{
						FileOutputStream fout5 = new FileOutputStream("/tmp/eofexception.log",true);
						fout5.write(szDXRCMD.getBytes());
						fout5.write(("Bytes Read:"+i+"dwDataLength:"+dxrheader.dwDataLength+"ErrorCode:"+dxrheader.wErrorCode+" Port:"+nTryPort).getBytes());
						fout5.write("\n".getBytes());
						fout5.close();
					}
				}
				// After a busy reply the socket and file are already closed, so only the other
				// outcomes close them here; the port loop then stops because the code is no longer
				// 26.
				if  (dxrheader.wErrorCode != 26) // DXRServer too busy, server full error
				{
					baos.close();
					fout.close();
					dis.close();
					out.close();
					echoSocket.close();
				}
			}
			if ( nTry >= maxports && dxrheader.wErrorCode == 26 ) // Max loop condition...
			{
				dxrheader.wErrorCode = -9;
				// Every try failed to connect or was answered busy. -9 is written as 0xFF 0xF7.
				RandomAccessFile frnd = new RandomAccessFile(szOutPath,"rw");
				frnd.writeShort(dxrheader.wErrorCode);
				frnd.close();
				return dxrheader.wErrorCode;
			}
			// A positive code overwrites the first two bytes of the body, high byte first, so 5
			// becomes 0x00 0x05. RandomAccessFile in "rw" mode does not truncate, so the rest of
			// the body remains.
			if (dxrheader.wErrorCode > 0)
			{
				RandomAccessFile frnd2 = new RandomAccessFile(szOutPath,"rw");
				frnd2.writeShort(dxrheader.wErrorCode);
				frnd2.close();
			}
		}
		catch (InterruptedIOException ee)
		{
		    // Timeouts outside the first eight header bytes, for example while reading the prefix
		    // or the body, end up here. i holds the read position logged to jerror.log, and the
		    // method returns the code last set.
		    System.err.println("progmain:"+ee);
			try
			{
				FileOutputStream ferr = new FileOutputStream("jerror.log",true);
				ferr.write(("Bytes Received:"+i+"Fileopenerror "+ee).getBytes());
				ferr.close();
				fout.close();
				echoSocket.close();
			}
			catch (IOException e)
			{
			    System.err.println("fileopen:"+ee);
			}
		}
		return dxrheader.wErrorCode;
	}
	/////////////////////////////////////////////////////////////////////
	// Stand alone custom main() to call dxrconnect() from command line
	/////////////////////////////////////////////////////////////////////	
	public static void main(String argin[]) throws IOException
	{
		String szConfigDir = null ;
		String szDXRCMD  = null ;
		String szOutPath = null ;
	    Socket echoSocket  = null;
		FileOutputStream fout = null;
		int i =0 ;
		int nSize = 32;

	    DXRHEAD dxrheader = new DXRHEAD();

		try 
		{
			DXRWEB.DebugOutput("DXRWEB CGI Java Component - Connection Agent\n");
			try
			{
				// An empty or one-character argument prints usage; no argument at all raises
				// ArrayIndexOutOfBoundsException, which is caught below.
				if (argin[0].length() <=1)
				{
					DXRWEB.DebugOutput("Arguments: DXRWEB Command line, no spaces, then output file. i.e. java Prog \"/DRdxrweb/FFtest/IN01/KW*/SL a.out ./\"");
					return;
				}
			}
			catch (ArrayIndexOutOfBoundsException ae)
			{
				DXRWEB.DebugOutput("Arguments: DXRWEB Command line, no spaces, then output file. i.e. java Prog \"/DRdxrweb/FFtest/IN01/KW*/SL a.out ./\"");
				return;
			}
			long t1 = System.currentTimeMillis() ;
			int nPos = argin[0].lastIndexOf(' ');
			szConfigDir = argin[0].substring(nPos+1,argin[0].length()); // Scan back from here
			String szBinDirReverse = argin[0].substring(0,nPos);
			nPos = szBinDirReverse.lastIndexOf(' ');
			szOutPath = szBinDirReverse.substring(nPos+1,szBinDirReverse.length()); // Scan back from here
			szDXRCMD = szBinDirReverse.substring(0,nPos); // Get Command
			DXRWEB.DebugOutput("szDXRCMD:"+szDXRCMD+"\n"+"szOutPath:"+szOutPath+"\n"+"szConfigDir:"+szConfigDir);
			DXRJavaConfig dxrjavaconfig = new DXRJavaConfig();
			dxrjavaconfig.ReadConfig(szConfigDir+"dxrjava.cfg");
			DXRWEB.bDebugOutput = dxrjavaconfig.bDebugOutput;
			int itcpport = Integer.parseInt(dxrjavaconfig.nPort);
			int jobType = Integer.parseInt(dxrjavaconfig.nJobType);
			int timeout = Integer.parseInt(dxrjavaconfig.sznTimeOut);
			int maxports = Integer.parseInt(dxrjavaconfig.szMaxTryPorts);
			int opentimeout = Integer.parseInt(dxrjavaconfig.sznOpenTimeOut);
			int nTryPort = 0;
			dxrheader.wErrorCode =26;
			Random rand = new Random(new Date().getTime());
			for(int nTry=0;nTry< maxports && dxrheader.wErrorCode == 26; nTry++)
			{
				nTryPort = Math.abs(rand.nextInt() % maxports);
				nTryPort +=itcpport;
				try
				{
					DXRWEB.DebugOutput("Connecting to DxServer "+dxrjavaconfig.szServer+" at port "+nTryPort);
					echoSocket = new SocketOpener( dxrjavaconfig.szServer,nTryPort,opentimeout).getSocket();
				}
				catch (IOException ee)
				{
					// Unlike dxrconnect, one failed connect ends the run: -9 goes into the first
					// two bytes of the output file and no other port is tried.
					dxrheader.wErrorCode =-9;
					DXRWEB.DebugOutput("Connection Failed: "+ee+" Error:"+dxrheader.wErrorCode);
					RandomAccessFile errfile = new RandomAccessFile(szOutPath,"rw");
					dxrheader.wErrorCode = -9;
					errfile.writeShort(dxrheader.wErrorCode);
					errfile.close();
					return;
				}
				echoSocket.setSoTimeout(timeout);
				OutputStream out = echoSocket.getOutputStream() ;
				InputStream  in  = echoSocket.getInputStream() ;
				DataInputStream dis = new DataInputStream(in);
				dxrheader.dwDataLength = szDXRCMD.length();
				dxrheader.byType = 0;
				dxrheader.byVersion = 1;
				dxrheader.byHeaderCheckSum = 0;
				dxrheader.wErrorCode = 0;
				byte []dxrheadbuf = dxrheader.MakeHeader();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// If DST Job Type then make a new header else just send
				// DXR Header and command
				if (jobType == 400)
				{
					// Read header size into 10 bytes pad = 0s
					String sztempsize = String.valueOf
						(dxrheader.dwDataLength+147+32);
					byte []sztemp10 = sztempsize.getBytes();
					int nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTPacketLength[x] = sztemp10[nstrpos--];
						}
						else
						{
							dxrheader.DSTPacketLength[x] = 0x30;
						}
					}
					// Get Data Length in 10 byte header
					sztempsize = String.valueOf(dxrheader.dwDataLength+32);
					byte []sztemp10a = sztempsize.getBytes();
					nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTDataLength[x] = sztemp10a[nstrpos--];
						}
						else
						{
							dxrheader.DSTDataLength[x] = 0x30;
						}
					}
					FileOutputStream hout = new FileOutputStream("dstheader.1");
					hout.close();
					baos.write(dxrheader.MakeDSTHeader());
				}
				baos.write(dxrheadbuf);
				baos.write(szDXRCMD.getBytes());
				out.write(baos.toByteArray());
				fout = new FileOutputStream(szOutPath);
				////////////////////////////////////////////////////////////////////
				// If DST job Type, read 147 bytes and verify header here...
				if (jobType == 400)
				{
					byte [] buffer = new byte[147];
					FileOutputStream hout2 = new FileOutputStream("returnhead.log");
					for (i=0;i<147;i++)
					{
						buffer[i]=dis.readByte();
					}
					String szReturnLength = new String(buffer,7,10);
					String szNotFound = "0000000179";
					hout2.write(szReturnLength.getBytes());
					hout2.close();
					if ( szNotFound.equals(szReturnLength) )
					{
						// Not available
						FileOutputStream fout2 = new FileOutputStream("notfound.log");
						fout2.write(szNotFound.getBytes());
						fout2.write(szDXRCMD.getBytes());
						fout2.close();
						baos.close();
						fout.close();
						dis.close();
						out.close();
						echoSocket.close();
						DXRWEB.DebugOutput("Return Code:"+dxrheader.wErrorCode+"\n");
						return;
					}
				}
				////////////////////////////////////////////////////////////////////
				for (i=0;i<dxrheader.dwDataLength+32;i+=dxrheader.dwDataLength)
				{
					for (;i<nSize;i++) // Read int = DWORD
					{
						if (i < 8) 
						{
							try
							{
								dis.readByte();
							}
							catch(InterruptedIOException e)
							{
								// Returns without writing -8 into the output file, so the file
								// stays as just opened.
								dxrheader.wErrorCode  = -8;
								DXRWEB.DebugOutput("Server Timeout!");
								echoSocket.close();
								fout.close();
								return;
							}
							continue;
						}
						switch (i)
						{
							default: // Skip one unused header byte
								{
									dis.readByte();
									break;
								}
							case 8: // dxrheader.dwDataLength
								{
									dxrheader.dwDataLength  = dis.readInt();
									dxrheader.byType        = dis.readByte();
									dxrheader.byVersion     = dis.readByte();
									dxrheader.wErrorCode    = dis.readShort();
									if ( dxrheader.wErrorCode != 0 )
									{
										if (dxrheader.wErrorCode == 26) // DXReportServer is too busy....
										{
											echoSocket.close();
											fout.close();
											break;
										}
									}
									i+=7;
									break;
								}
						}	 // End Switch
						// Too Busy Condition... Port Cycle
						if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
						{
							break;
						}
					}
					if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
					{
						break;
					}
					try
					{
						copyLength(dis, fout, dxrheader.dwDataLength);
					}
					catch(java.io.EOFException e)
					{
						FileOutputStream fout5 = new FileOutputStream("eofexception.log",true);
						fout5.write(szDXRCMD.getBytes());
						fout5.write(("Bytes Read:"+i+"dwDataLength:"+dxrheader.dwDataLength+"ErrorCode:"+dxrheader.wErrorCode+" Port:"+nTryPort).getBytes());
						fout5.write("\n".getBytes());
						fout5.close();
					}
				}
				if  (dxrheader.wErrorCode != 26) // DXRServer too busy, server full error
				{
					baos.close();
					fout.close();
					dis.close();
					out.close();
					echoSocket.close();
				}
			}
			long elapsed = System.currentTimeMillis() - t1;
			DXRWEB.DebugOutput("Execution time:"+elapsed);
			DXRWEB.DebugOutput("Return Code:"+dxrheader.wErrorCode+"\n");
			// If every try was answered busy, the code is still 26 here and, being positive, is
			// written as 0x00 0x1A; main has no step that turns it into -9.
			if (dxrheader.wErrorCode > 0)
			{
				RandomAccessFile errfile = new RandomAccessFile(szOutPath,"rw");
				errfile.writeShort(dxrheader.wErrorCode);
				errfile.close();
			}
		}
		catch (InterruptedIOException ee)
		{
		    System.err.println("progmain:"+ee);
			try
			{
				FileOutputStream ferr = new FileOutputStream("jerror.log",true);
				ferr.write(("Bytes Received:"+i+"Fileopenerror "+ee).getBytes());
				ferr.close();
				fout.close();
				echoSocket.close();
			}
			catch (IOException e)
			{
			    System.err.println("fileopen:"+ee);
			}
		}
		return;
	}
	/////////////////////////////////////////////////////////////////////
	// End of Custom main
	/////////////////////////////////////////////////////////////////////
	
	public byte[] ShortToBytes(short s) throws java.io.IOException
	{
		// DataOutputStream writes the high byte first, so the result has two bytes: -8 gives 0xFF
		// 0xF8 and 26 gives 0x00 0x1A.
		ByteArrayOutputStream bo = new ByteArrayOutputStream(2);
		(new DataOutputStream(bo)).writeShort(s); 
		return bo.toByteArray();
	}

	/**
	 * Copies exactly nLength bytes from in to os. Zero copies nothing, and a negative length is
	 * rejected before any read.
	 */
	private static void copyLength(InputStream in, OutputStream os, int nLength) throws IOException
	{
		if (nLength < 0)
		{
			throw new IOException("Invalid data length: " + nLength);
		}
		byte[] chunk = new byte[8192];
		int nRemaining = nLength;
		while (nRemaining > 0)
		{
			// Each read asks for at most 8192 bytes and never more than remain, so a 20000-byte
			// body takes reads of up to 8192, 8192 and 3616 bytes; short reads just add loop
			// passes and nothing past the body is consumed.
			int nRead = in.read(chunk, 0, Math.min(chunk.length, nRemaining));
			if (nRead < 0)
			{
				// The bytes read so far have already been written to os when this is thrown.
				throw new java.io.EOFException();
			}
			os.write(chunk, 0, nRead);
			nRemaining -= nRead;
		}
	}

	/**
	 * Takes server, port, timeouts and retry count from dxs instead of a config file. Returns the
	 * reply body on success, as far as it came when the server closes early, or null with the
	 * code in m_nErrorCode when the server reports a positive error. Otherwise it returns the
	 * error code as two bytes from ShortToBytes.
	 */
	public byte[] dxrconnect(DXServerReq dxs)  throws java.io.IOException
	{
		String szDXRCMD  = null ;
	    Socket echoSocket  = null;
		int i =0 ;
		int nSize = 32;

	    DXRHEAD dxrheader = new DXRHEAD();

		try 
		{
			szDXRCMD = dxs.szCommand ;
			// Settings come straight from the request; the command is used as given and the open
			// timeout is narrowed to int.
			String szServer = new String(dxs.szIP);
			int itcpport = dxs.iPort;
			int jobType = dxs.iJobType;
			int timeout = dxs.iTimeout;
			int maxports = dxs.iMaxTryPorts;
			int opentimeout = (int) dxs.iOpenTimeout;
			int nTryPort = 0;
			dxrheader.wErrorCode =26;
			Random rand = new Random(new Date().getTime());
			int nTry;
			for(nTry=0;nTry< maxports && dxrheader.wErrorCode == 26; nTry++)
			{
				nTryPort = Math.abs(rand.nextInt() % maxports);
				nTryPort +=itcpport;
				try
				{
					// A failed connect keeps 26 and goes on to the next random port, as in the
					// static version.
					echoSocket = new SocketOpener( szServer,nTryPort,opentimeout).getSocket();
				}
				catch (IOException ee)
				{
					continue;
				}
				DXRWEB.DebugOutput("Connecting to DxServer "+szServer+" at port "+nTryPort);
				echoSocket.setSoTimeout(timeout);
				OutputStream out = echoSocket.getOutputStream() ;
				InputStream  in  = echoSocket.getInputStream() ;
				DataInputStream dis = new DataInputStream(in);
				dxrheader.dwDataLength = szDXRCMD.length();
				dxrheader.byType = 0;
				dxrheader.byVersion = 1;
				dxrheader.byHeaderCheckSum = 0;
				dxrheader.wErrorCode = 0;
				byte []dxrheadbuf = dxrheader.MakeHeader();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// If DST Job Type then make a new header else just send
				// DXR Header and command
				if (jobType == 400)
				{
					// Read header size into 10 bytes pad = 0s
					String sztempsize = String.valueOf
						(dxrheader.dwDataLength+147+32);
					byte []sztemp10 = sztempsize.getBytes();
					int nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTPacketLength[x] = sztemp10[nstrpos--];
						}
						else
						{
							dxrheader.DSTPacketLength[x] = 0x30;
						}
					}
					// Get Data Length in 10 byte header
					sztempsize = String.valueOf(dxrheader.dwDataLength+32);
					byte []sztemp10a = sztempsize.getBytes();
					nstrpos = sztempsize.length()-1;
					for (int x=9;x>=0;x--)
					{
						if (nstrpos>=0)
						{
							dxrheader.DSTDataLength[x] = sztemp10a[nstrpos--];
						}
						else
						{
							dxrheader.DSTDataLength[x] = 0x30;
						}
					}
					FileOutputStream hout = new FileOutputStream("dstheader.1");
					hout.close();
					baos.write(dxrheader.MakeDSTHeader());
				}

				// Optional extra bytes from the request go after any DST header and before the DXR
				// header. Any exception while buffering them returns -15 as 0xFF 0xF1.
				if (dxs.m_baHeaderData != null && dxs.m_baHeaderData.length > 0) {
					try {
						baos.write(dxs.m_baHeaderData);
					}
					catch (Exception exp) {
						DXRWEB.DebugOutput("Error "+exp+"Sending Header Data");
						return ShortToBytes((short)-15);
					}
				}

				baos.write(dxrheadbuf);
				baos.write(szDXRCMD.getBytes());
				out.write(baos.toByteArray());
				////////////////////////////////////////////////////////////////////
				// If DST job Type, read 147 bytes and verify header here...
				if (jobType == 400)
				{
					byte [] buffer = new byte[147];
					FileOutputStream hout2 = new FileOutputStream("returnhead.log");
					for (i=0;i<147;i++)
					{
						buffer[i]=dis.readByte();
					}
					String szReturnLength = new String(buffer,7,10);
					String szNotFound = "0000000179";
					hout2.write(szReturnLength.getBytes());
					hout2.close();
					if ( szNotFound.equals(szReturnLength) )
					{
						// Not available
						baos.close();
						dis.close();
						out.close();
						echoSocket.close();
						// The code was cleared before sending, so this returns 0x00 0x00.
						return ShortToBytes(dxrheader.wErrorCode);
					}
				}
				////////////////////////////////////////////////////////////////////
				for (i=0;i<dxrheader.dwDataLength+32;i+=dxrheader.dwDataLength)
				{
					for (;i<nSize;i++) // Read int = DWORD
					{
						if (i < 8) 
						{
							try
							{
								dis.readByte();
							}
							catch(InterruptedIOException e)
							{
								dxrheader.wErrorCode  = -8;
								echoSocket.close();
								// A timeout in the first eight header bytes returns -8 as 0xFF
								// 0xF8.
								return ShortToBytes(dxrheader.wErrorCode);
							}
							continue;
						}
						switch (i)
						{
							default: // Skip one unused header byte
								{
									dis.readByte();
									break;
								}
							case 8: // dxrheader.dwDataLength
								{
									dxrheader.dwDataLength  = dis.readInt();
									dxrheader.byType        = dis.readByte();
									dxrheader.byVersion     = dis.readByte();
									dxrheader.wErrorCode    = dis.readShort();
									if ( dxrheader.wErrorCode != 0 )
									{
										if (dxrheader.wErrorCode == 26) // DXReportServer is too busy....
										{
											echoSocket.close();
											break;
										}
									}
									i+=7;
									break;
								}
						}	 // End Switch
						// Too Busy Condition... Port Cycle
						if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
						{
							break;
						}
					}
					if  (dxrheader.wErrorCode == 26) // DXRServer too busy, server full error
					{
						break;
					}
					DXRWEB.DebugOutput("Prog() - dxrheader.dwDataLength = "+dxrheader.dwDataLength+"  dxrheader.wErrorCode = "+dxrheader.wErrorCode);
					// The body is collected in memory instead of a file.
					ByteArrayOutputStream bodata = new ByteArrayOutputStream();
					try
					{
						// This is checked before the body is read, so a positive code returns null
						// and closes the socket with the body unread.
						if (dxrheader.wErrorCode > 0){
							m_nErrorCode = dxrheader.wErrorCode;
							echoSocket.close();
							return null;
						}
						copyLength(dis, bodata, dxrheader.dwDataLength);
						echoSocket.close();
						// On success the socket is closed and the full body of dwDataLength bytes
						// is returned.
						return bodata.toByteArray();
					}
					catch(java.io.EOFException e)
					{
						// A body shorter than dwDataLength is returned as far as it was read, as
						// the static dxrconnect keeps it in the output file.
						echoSocket.close();
						return bodata.toByteArray();
					}
				}
				if  (dxrheader.wErrorCode != 26) // DXRServer too busy, server full error
				{
					baos.close();
					dis.close();
					out.close();
					echoSocket.close();
				}
			}
			if ( nTry >= maxports && dxrheader.wErrorCode == 26 ) // Max loop condition...
			{
				dxrheader.wErrorCode = -9;
				// Every try failed to connect or was answered busy; -9 is returned as 0xFF 0xF7.
				return ShortToBytes(dxrheader.wErrorCode);
			}
		}
		catch (InterruptedIOException ee)
		{
		    // Other timeouts land here, and the method then returns the code last set as two
		    // bytes, 0x00 0x00 if the reply header had not yet been read.
		    System.err.println("progmain:"+ee);
			try
			{
				echoSocket.close();
			}
			catch (IOException e)
			{
			    System.err.println("fileopen:"+ee);
			}
		}
		return ShortToBytes(dxrheader.wErrorCode);
	}

	/**
	 * Sends one "/CD" frame to each port from port to port+maxports-1 in order, with 5000 ms
	 * connect and read timeouts, and reads no reply. The first IOException, such as a refused
	 * connection, skips the remaining ports and is only printed.
	 */
	public void dxrClearAllDocuments(String s, int port, int maxports)
	{
		try 
		{
			String szDXRCMD  = "/CD";
		    Socket echoSocket  = null;
			OutputStream out ;

		    DXRHEAD dxrheader = new DXRHEAD();
			dxrheader.dwDataLength = szDXRCMD.length();
			dxrheader.byType = 0;
			dxrheader.byVersion = 1;
			dxrheader.byHeaderCheckSum = 0;
			dxrheader.wErrorCode = 0;
			byte []dxrheadbuf = dxrheader.MakeHeader();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write(dxrheadbuf);
			baos.write(szDXRCMD.getBytes());
			// The frame is built once and reused for each port; closing a ByteArrayOutputStream
			// has no effect, so closing baos inside the loop does not disturb later sends.
			byte []buf = baos.toByteArray();


			for(int i=0;i<maxports; i++)
			{
				echoSocket = new SocketOpener( s,port+i,5000).getSocket();
				echoSocket.setSoTimeout(5000);
				out = echoSocket.getOutputStream() ;
				out.write(buf);
				baos.close();
				out.close();
				echoSocket.close();
			}
		}
		catch (IOException ee)
		{
		    System.err.println("dxrClearAllDocuments() - ERROR: "+ee);
		}
	}
}
// End of Progmain
