// Stand-in for the outside triple-DES library that TDESWrapper was written against, which no
// registry serves: only the members TDESWrapper calls, the cipher work handed to the JDK's DESede.
package uk.co.demon.windsong.crypt.cea;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDES
{
	private SecretKeySpec m_key;

	// Takes the 24-byte key that starts at nOffset; the flag changes nothing here.
	public void init(byte[] key, int nOffset, boolean bFlag)
	{
		m_key = new SecretKeySpec(key, nOffset, 24, "DESede");
	}

	// Encrypts (true) or decrypts (false) exactly one 8-byte block; in and out may overlap.
	public void ecb(boolean bEncrypt, byte[] in, int nInOffset, byte[] out, int nOutOffset)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(bEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, m_key);
			cipher.doFinal(in, nInOffset, 8, out, nOutOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
