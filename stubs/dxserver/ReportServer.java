// Stand-in for the report archive server that Prog, DxWebCop and DXRWEB talk to, a host program
// that can't be had here. It serves an archive kept as plain files: <root>/<drawer>/<folder>/
// holds reports (text files, pages separated by form feeds) and a tab-separated file "index".
// It renders nothing, serves no data sets and never answers busy.
// Start: java -cp target/classes dxserver.ReportServer <root> <port> <count> [--dst]
package dxserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ReportServer
{
	File m_root;
	boolean m_bDst;
	Map<String, String> m_notes = new ConcurrentHashMap<>();

	ReportServer(File root, boolean bDst)
	{
		m_root = root;
		m_bDst = bDst;
	}

	// Listens on the ports port .. port+count-1 and prints every command it receives.
	public static void main(String[] args) throws IOException
	{
		ReportServer server = new ReportServer(new File(args[0]), args.length > 3 && args[3].equals("--dst"));
		int nPort = Integer.parseInt(args[1]);
		for (int i = 0; i < Integer.parseInt(args[2]); i++)
		{
			ServerSocket listen = new ServerSocket(nPort + i, 50, InetAddress.getLoopbackAddress());
			new Thread(() -> server.serve(listen)).start();
		}
	}

	void serve(ServerSocket listen)
	{
		while (true)
		{
			try (Socket client = listen.accept())
			{
				DataInputStream in = new DataInputStream(client.getInputStream());
				if (m_bDst)
					in.readFully(new byte[147]);
				byte[] header = new byte[32];
				in.readFully(header);
				byte[] command = new byte[ByteBuffer.wrap(header).getInt(8)];
				in.readFully(command);
				String szCommand = new String(command).trim();
				System.out.println(listen.getLocalPort() + ": " + szCommand);
				byte[] body;
				short wErrorCode = 0;
				try
				{
					body = answer(szCommand);
				}
				catch (Exception e)
				{
					body = new byte[0];
					wErrorCode = 1;
				}
				if (body != null)
					client.getOutputStream().write(reply(body, wErrorCode));
			}
			catch (IOException e)
			{
				System.out.println("ReportServer: " + e);
			}
		}
	}

	byte[] reply(byte[] body, short wErrorCode) throws IOException
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (m_bDst)
		{
			byte[] dst = new byte[147];
			System.arraycopy(String.format("%010d", 147 + 32 + body.length).getBytes(), 0, dst, 7, 10);
			reply.write(dst);
		}
		byte[] header = new byte[32];
		ByteBuffer.wrap(header).putInt(8, body.length).put(13, (byte) 1).putShort(14, wErrorCode);
		reply.write(header);
		reply.write(body);
		return reply.toByteArray();
	}

	// The reply body of a command of /XX<value> fields; null for one that gets no reply. An
	// exception, for what isn't there or isn't served, becomes error code 1.
	byte[] answer(String szCommand) throws IOException
	{
		Map<String, String> f = new HashMap<>();
		for (String szField : szCommand.split("/"))
			if (szField.length() >= 2)
				f.put(szField.substring(0, 2), szField.substring(2));

		if (f.containsKey("CD"))
			return null;
		if (f.containsKey("GD"))
			return String.join("\t", list(m_root, true)).getBytes();
		File drawer = dir(m_root, f.get("DR"));
		if (f.containsKey("GF"))
			return String.join("\t", list(drawer, true)).getBytes();
		File folder = dir(drawer, f.get("FF"));
		if (f.containsKey("GR"))
			return String.join("\t", list(folder, false)).getBytes();
		if (f.containsKey("GS"))
			return String.join(",", list(folder, true)).getBytes();

		if (!f.containsKey("RP"))
		{
			List<String[]> index = index(folder);
			List<String> labels = Arrays.asList(index.get(0));
			List<String[]> hits = search(f, labels, index);
			if (f.containsKey("SL"))
				return searchList(f, labels, hits);
			List<String> texts = new ArrayList<>();
			for (String[] row : hits)
			{
				String szPage = row[labels.indexOf("Page")].split(":")[0];
				texts.add(pages(folder, row[labels.indexOf("Report")])[Integer.parseInt(szPage) - 1]);
			}
			return String.join("\f", texts).getBytes();
		}

		String[] pages = pages(folder, f.get("RP"));
		if (f.containsKey("GI"))
		{
			List<String> names = new ArrayList<>(Arrays.asList(index(folder).get(0)));
			names.removeAll(Arrays.asList("Report", "Page"));
			return String.join("\t", names).getBytes();
		}
		if (f.containsKey("GP"))
			return String.valueOf(pages.length).getBytes();
		if (f.containsKey("AP"))
			return String.join("\f", pages).getBytes();
		String[] range = f.get("PN").split("-");
		int nFirst = Integer.parseInt(range[0]), nLast = Integer.parseInt(range[range.length - 1]);
		if (nFirst < 1 || nLast > pages.length)
			throw new FileNotFoundException("page " + f.get("PN"));
		String szPages = String.join("\f", Arrays.copyOfRange(pages, nFirst - 1, nLast));

		String szNoteKey = f.get("DR") + "/" + f.get("FF") + "/" + f.get("RP") + "/" + nFirst;
		if (f.containsKey("GN"))
			return m_notes.getOrDefault(szNoteKey, "").getBytes();
		if (f.containsKey("AN"))
			m_notes.merge(szNoteKey, f.get("AN"), String::concat);
		else if (f.containsKey("RN"))
			m_notes.put(szNoteKey, f.get("RN"));
		else
			return szPages.getBytes();
		return new byte[0];
	}

	static File dir(File parent, String szName) throws FileNotFoundException
	{
		File dir = new File(parent, szName);
		if (!dir.isDirectory())
			throw new FileNotFoundException(szName);
		return dir;
	}

	// The sorted names of a directory's subdirectories, or of its files other than the index
	static List<String> list(File dir, boolean bDirectories)
	{
		List<String> names = new ArrayList<>();
		for (File file : dir.listFiles())
			if (file.isDirectory() == bDirectories && !file.getName().equals("index"))
				names.add(file.getName());
		names.sort(null);
		return names;
	}

	static String[] pages(File folder, String szReport) throws IOException
	{
		File report = new File(folder, szReport);
		if (!report.isFile() || report.getName().equals("index"))
			throw new FileNotFoundException(szReport);
		return new String(Files.readAllBytes(report.toPath())).split("\f");
	}

	// The folder's index: the column labels, then a row for each entry
	static List<String[]> index(File folder) throws IOException
	{
		List<String[]> index = new ArrayList<>();
		for (String szLine : Files.readAllLines(new File(folder, "index").toPath()))
			if (!szLine.isEmpty())
				index.add(szLine.split("\t", -1));
		return index;
	}

	// The index rows, among the /LR reports when it is given, whose value in each /IH column
	// matches the /KW keyword at the same position, '*' standing for any run of characters
	static List<String[]> search(Map<String, String> f, List<String> labels, List<String[]> index)
	{
		String[] szLabels = f.get("IH").split(","), szKeywords = f.get("KW").split(",", -1);
		List<String[]> hits = new ArrayList<>();
		for (String[] row : index.subList(1, index.size()))
		{
			boolean bMatch = !f.containsKey("LR")
				|| Arrays.asList(f.get("LR").split(",")).contains(row[labels.indexOf("Report")]);
			for (int i = 0; bMatch && i < szLabels.length; i++)
			{
				int nColumn = labels.indexOf(szLabels[i]);
				String szPattern = Pattern.quote(szKeywords[i]).replace("*", "\\E.*\\Q");
				bMatch = nColumn >= 0 && row[nColumn].matches(szPattern);
			}
			if (bMatch)
				hits.add(row);
		}
		return hits;
	}

	static byte[] searchList(Map<String, String> f, List<String> labels, List<String[]> hits)
	{
		int nStart = Math.min(Integer.parseInt(f.get("RS")), hits.size());
		int nEnd = Math.min(nStart + Integer.parseInt(f.get("RM")), hits.size());
		StringBuilder sb = new StringBuilder("Hits: " + hits.size() + "\t" + f.get("DR") + "/" + f.get("FF") + "\n");
		sb.append(String.join("\t", labels)).append('\n').append((nEnd - nStart) + "/" + hits.size() + "\n");
		for (String[] row : hits.subList(nStart, nEnd))
		{
			for (String szValue : row)
				sb.append(szValue).append('\t');
			sb.append('\n');
		}
		return sb.toString().getBytes();
	}
}
