package COM.lorverio.dxrweb;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the stand-in report server over a test archive, and a recording server that
 * keeps each request's bytes and answers with the replies it was given.
 */
class Servers
{
	static String s_szStandInConfigDir;
	static int s_nStandInPort;

	/**
	 * Starts dxserver.ReportServer once, on a free loopback port, over an archive written to a
	 * temporary folder, and gives that folder as a config dir: its dxrjava.cfg points at the port.
	 */
	static synchronized String standIn() throws IOException
	{
		if (s_szStandInConfigDir == null)
		{
			File root = Files.createTempDirectory("archive").toFile();
			write(root, "Bank/Loans/index", "Name\tReport\tAcct\tPage\nSmith\tR1\t11\t1\n"
				+ "Jones\tR1\t\t2:1 of 2\nSmythe\tR2\t13\t1\nSmith\tR2\t14\t2\n");
			write(root, "Bank/Loans/R1", "one\ftwo\fthree");
			write(root, "Bank/Loans/R2", "uno\fdos");
			write(root, "Bank/Loans/Old/R0", "old");
			write(root, "Bank/Saved Items/R3", "saved");
			s_nStandInPort = freePorts(1);
			dxserver.ReportServer.main(new String[] { root.getPath(), String.valueOf(s_nStandInPort), "1" });
			s_szStandInConfigDir = config(root, s_nStandInPort, 1, "");
		}
		return s_szStandInConfigDir;
	}

	static void write(File root, String szPath, String szText) throws IOException
	{
		File file = new File(root, szPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), szText.getBytes());
	}

	/** Writes dir/dxrjava.cfg for localhost and gives the dir as Prog and DXRWEB take it */
	static String config(File dir, int nPort, int nMaxTryPorts, String szExtra) throws IOException
	{
		write(dir, "dxrjava.cfg", "SERVER localhost\nPORT " + nPort + "\nMAXTRYPORTS " + nMaxTryPorts
			+ "\nJOBTYPE 900\nTIMEOUT 5000\nOPENTIMEOUT 2000\n" + szExtra);
		return dir.getPath() + File.separator;
	}

	/** The first of nCount consecutive loopback ports that are free */
	static int freePorts(int nCount)
	{
		Random rand = new Random();
		while (true)
		{
			int nBase = 20000 + rand.nextInt(30000);
			List<ServerSocket> taken = new ArrayList<>();
			try
			{
				for (int i = 0; i < nCount; i++)
					taken.add(new ServerSocket(nBase + i, 50, InetAddress.getLoopbackAddress()));
				return nBase;
			}
			catch (IOException e)
			{
			}
			finally
			{
				for (ServerSocket listen : taken)
					try { listen.close(); } catch (IOException e) { }
			}
		}
	}

	/** A reply: the 32-byte header (length, version 1, error code) and the body */
	static byte[] reply(int nCode, String szBody)
	{
		byte[] reply = new byte[32 + szBody.length()];
		ByteBuffer.wrap(reply).putInt(8, szBody.length()).put(13, (byte) 1).putShort(14, (short) nCode);
		System.arraycopy(szBody.getBytes(), 0, reply, 32, szBody.length());
		return reply;
	}

	static Queue<byte[]> replies(byte[]... replies)
	{
		return new ConcurrentLinkedQueue<>(Arrays.asList(replies));
	}

	/**
	 * Reads each request: nPrefix bytes, the 32-byte header and the command of the length it
	 * gives. After lDelay ms it answers the next of the replies, the last one again and again,
	 * or nothing when there are none, ends its side and notes whether the client closes its own.
	 */
	static class Recorder extends Thread
	{
		ServerSocket m_listen;
		int m_nPrefix;
		long m_lDelay;
		Queue<byte[]> m_replies;
		BlockingQueue<byte[]> m_requests = new LinkedBlockingQueue<>();
		BlockingQueue<Boolean> m_closes = new LinkedBlockingQueue<>();

		Recorder(int nPort, int nPrefix, long lDelay, Queue<byte[]> replies) throws IOException
		{
			m_listen = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
			m_nPrefix = nPrefix;
			m_lDelay = lDelay;
			m_replies = replies;
			setDaemon(true);
			start();
		}

		int port()
		{
			return m_listen.getLocalPort();
		}

		public void run()
		{
			while (true)
			{
				try (Socket client = m_listen.accept())
				{
					DataInputStream in = new DataInputStream(client.getInputStream());
					byte[] head = new byte[m_nPrefix + 32];
					in.readFully(head);
					byte[] request = Arrays.copyOf(head, head.length + ByteBuffer.wrap(head).getInt(m_nPrefix + 8));
					in.readFully(request, head.length, request.length - head.length);
					m_requests.add(request);
					Thread.sleep(m_lDelay);
					byte[] reply = m_replies.size() > 1 ? m_replies.poll() : m_replies.peek();
					if (reply != null)
						client.getOutputStream().write(reply);
					client.shutdownOutput();
					client.setSoTimeout(2000);
					m_closes.add(in.read() < 0);
				}
				catch (Exception e)
				{
				}
			}
		}

		byte[] request() throws InterruptedException
		{
			byte[] request = m_requests.poll(10, TimeUnit.SECONDS);
			if (request == null)
				throw new AssertionError("no request came");
			return request;
		}

		/** Whether the client closed its end of the next request's connection */
		boolean closed() throws InterruptedException
		{
			return Boolean.TRUE.equals(m_closes.poll(10, TimeUnit.SECONDS));
		}

		/** The next request's command */
		String command() throws InterruptedException
		{
			byte[] request = request();
			return new String(request, m_nPrefix + 32, request.length - m_nPrefix - 32);
		}
	}
}
