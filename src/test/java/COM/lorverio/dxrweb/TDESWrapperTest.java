/*
 * Checks TDESWrapper against the JDK's DESede cipher: its command-line EF and DF modes round-trip
 * a file, encrypt's output is one leading byte followed by CBC without padding, and encrypt or
 * decrypt give null for data not in whole 8-byte blocks.
 */
package COM.lorverio.dxrweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TDESWrapperTest
{
	static final String KEY = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
	static final String IV = "1122334455667788";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandLineEncryptsAndDecryptsAFile() throws Exception
	{
		File clear = tmp.newFile(), crypt = tmp.newFile(), back = tmp.newFile();
		Files.write(clear.toPath(), "some text here".getBytes());
		TDESWrapper.main(new String[] { "EF", KEY, IV, clear.getPath(), crypt.getPath() });
		TDESWrapper.main(new String[] { "DF", KEY, IV, crypt.getPath(), back.getPath() });
		// Fourteen bytes encrypt to 17: the leading byte and two 8-byte blocks.
		assertEquals(17, crypt.length());
		assertEquals("some text here", new String(Files.readAllBytes(back.toPath())));
	}

	@Test
	public void wholeBlocksAreCbcAfterTheirPadByte() throws Exception
	{
		// The 48 hex digits give a 24-byte key and the 16 an 8-byte IV.
		byte[] key = TDESWrapper.HexStringToBytes(KEY), iv = TDESWrapper.HexStringToBytes(IV);
		byte[] data = "twenty-four bytes of it!".getBytes();
		byte[] out = TDESWrapper.encrypt(data, key, iv);
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		// 24 bytes need no padding, so the leading byte stays 0 and the 24 cipher bytes follow it.
		byte[] expected = new byte[25];
		System.arraycopy(cbc.doFinal(data), 0, expected, 1, 24);
		assertArrayEquals(expected, out);
		assertArrayEquals(data, TDESWrapper.decrypt(out, key, iv));
	}

	@Test
	public void shortOrMisalignedInputGivesNull()
	{
		byte[] key = TDESWrapper.HexStringToBytes(KEY), iv = TDESWrapper.HexStringToBytes(IV);
		assertNull(TDESWrapper.encrypt("seven!!".getBytes(), key, iv));
		// 16 bytes is not one byte plus whole blocks.
		assertNull(TDESWrapper.decrypt(new byte[16], key, iv));
	}
}
