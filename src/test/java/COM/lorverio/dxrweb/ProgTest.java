/*
 * Drives Prog, DxWebCop and SocketOpener end to end: Prog.main and Prog.dxrconnect take one
 * space-separated argument of command, output file and config dir, dxrconnect also the server
 * name, and write the reply body to the file; the tests also check a retry after a busy port and
 * the JOBTYPE 400 DST framing against Servers.Recorder.
 */
package COM.lorverio.dxrweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Queue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void commandLineWritesTheReplyBodyOrMinus9() throws Exception
	{
		File out = tmp.newFile();
		// Called for its side effect: it starts the server and sets s_nStandInPort.
		Servers.standIn();
		// a config with DEBUG, at the stand-in's port
		String szDebugDir = Servers.config(tmp.newFolder(), Servers.s_nStandInPort, 1, "DEBUG\n");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is captured because DEBUG makes Prog print its return code.
		System.setOut(new PrintStream(printed, true));
		try
		{
			Prog.main(new String[] { "/GD " + out.getPath() + " " + szDebugDir });
		}
		finally
		{
			System.setOut(stdout);
			// The static debug flag is cleared so it doesn't carry into later tests.
			DXRWEB.bDebugOutput = false;
		}
		assertEquals("Bank", read(out));
		assertTrue(printed.toString().contains("Return Code:0"));

		String szNobody = Servers.config(tmp.newFolder(), Servers.freePorts(1), 1, "");
		File failed = new File(tmp.getRoot(), "failed.bin");
		Prog.main(new String[] { "/GD " + failed.getPath() + " " + szNobody });
		// On failure the file holds the code as two bytes, high byte first: -9 is 0xFFF7.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xF7 }, Files.readAllBytes(failed.toPath()));
	}

	@Test
	public void dxWebCopRunsARequestLine() throws Exception
	{
		File out = tmp.newFile();
		int nPort = Servers.freePorts(1);
		DxWebCop.main(new String[] { String.valueOf(nPort), Servers.standIn() });
		Socket client = null;
		// DxWebCop.main listens on another thread, so connecting is retried every 100 ms, giving
		// up at the 52nd failure.
		for (int i = 0; client == null; i++)
		{
			try
			{
				client = new Socket("localhost", nPort);
			}
			catch (IOException e)
			{
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		// The '_' in Saved_Items stands for a space; readShort takes the two-byte answer code.
		client.getOutputStream().write(("/DRBank/FFSaved_Items/GR " + out.getPath() + "\n").getBytes());
		assertEquals(0, new DataInputStream(client.getInputStream()).readShort());
		client.close();
		assertEquals("R3", read(out));
	}

	@Test
	public void socketOpenerOpensAnAddress() throws Exception
	{
		try (ServerSocket listen = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			Socket socket = new SocketOpener(InetAddress.getLoopbackAddress(), listen.getLocalPort(), 2000).getSocket();
			assertTrue(socket.isConnected());
			socket.close();
		}
	}

	@Test
	public void aBusyPortIsFollowedByAnotherTry() throws Exception
	{
		File out = tmp.newFile();
		int nPort = Servers.freePorts(2);
		// Both recorders share this queue: the first connection takes code 26, Prog tries the next
		// port, and that one gets the body.
		Queue<byte[]> replies = Servers.replies(Servers.reply(26, ""), Servers.reply(0, "body"));
		new Servers.Recorder(nPort, 0, 0, replies);
		new Servers.Recorder(nPort + 1, 0, 0, replies);
		String szDir = Servers.config(tmp.newFolder(), nPort, 2, "");
		assertEquals(0, Prog.dxrconnect(new String[] { "/GD " + out.getPath() + " " + szDir + " localhost" }));
		assertEquals("body", read(out));
	}

	@Test
	public void jobType400SendsTheDstHeaderAndTakesPacketLength179AsNothing() throws Exception
	{
		File out = tmp.newFile();
		// The reply is only a DST header whose packet length 179 = 147 + 32 leaves no body, so the
		// output file ends up empty.
		byte[] dstReply = new byte[147];
		System.arraycopy("0000000179".getBytes(), 0, dstReply, 7, 10);
		Servers.Recorder recorder = new Servers.Recorder(0, 147, 0, Servers.replies(dstReply));
		String szDir = Servers.config(tmp.newFolder(), recorder.port(), 1, "JOBTYPE 400\n");
		Files.write(out.toPath(), "old".getBytes());
		Prog.main(new String[] { "/DRBank/GF " + out.getPath() + " " + szDir });

		byte[] request = recorder.request();
		assertEquals(147 + 32 + 10, request.length);
		// The DST lengths are ten ASCII digits: 189 = 147 + 32 + 10 for the whole packet, 42 = 32
		// + 10 for header and command.
		assertEquals("0000000189", new String(request, 7, 10));
		assertEquals("0000000042", new String(request, 17, 10));
		assertEquals(10, ByteBuffer.wrap(request).getInt(147 + 8));
		assertEquals(1, request[147 + 13]);
		assertEquals("/DRBank/GF", new String(request, 179, 10));
		assertEquals(0, out.length());
	}
}
