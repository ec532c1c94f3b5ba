/*
 * Encrypts and decrypts byte arrays with Triple DES in CBC mode, using a key of at least 24 bytes
 * and an initial vector of at least 8 bytes, and offers hex helpers and a command-line tool.
 * encrypt zero-pads the data to whole 8-byte blocks and stores the pad count as a leading byte, so
 * its output is 1 plus a multiple of 8 bytes long. decrypt checks that shape, undoes the chaining
 * and drops that many trailing bytes.
 */
package COM.lorverio.dxrweb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import uk.co.demon.windsong.crypt.cea.TripleDES;

public class TDESWrapper
{
  public static final int BLOCKSIZE = 8;

public static byte[] encrypt(byte[] data, byte[] bKey, byte[] bIV)
{
  // Inputs shorter than one block, or a short key or vector, yield null rather than an exception.
  if ((data.length) < BLOCKSIZE)
      return null;

  if ((bKey.length) < 24)
      return null;

  if ((bIV.length) < BLOCKSIZE)
      return null;

  TripleDES triDES = new TripleDES();
  triDES.init(bKey, 0, false);

  // For 20 bytes: remainder 4, pad 4, padded length 24, so the result is 25 bytes; for 16 bytes
  // pad is 0 and the result is 17 bytes.
  int RemainderBytes = (data.length % BLOCKSIZE);
  int PadBytes = BLOCKSIZE - RemainderBytes;
  if (RemainderBytes == 0)
      PadBytes = 0;
  int PaddedLength = data.length + PadBytes;

  // First byte holds the pad count, followed by the CBC encrypted blocks
  byte[] bPaddedData = new byte[PaddedLength + 1];
  bPaddedData[0] = (byte)PadBytes;

  int i = 0;
  // The first block is chained to the initial vector, then encrypted in place just after the pad
  // byte.
  for (i = 0; i < BLOCKSIZE; i++)
      bPaddedData[(i + 1)] = ((byte)(data[i] ^ bIV[i]));
  triDES.ecb(true, bPaddedData, 1, bPaddedData, 1);
  if (RemainderBytes > 0)
  {
      // Stops before the last partial block, which is handled below; each full block is XORed with
      // the previous ciphertext block.
      for (i = BLOCKSIZE; i < data.length - BLOCKSIZE; i += BLOCKSIZE)
      {
          for (int j = i; j < i + BLOCKSIZE; j++)
              bPaddedData[(j + 1)] = ((byte)(data[j] ^ bPaddedData[(j + 1 - BLOCKSIZE)]));
          triDES.ecb(true, bPaddedData, i + 1, bPaddedData, i + 1);
      }

      // The fresh buffer is zero-filled, so the bytes after the remainder become the zero padding.
      byte[] bTmpBuf = new byte[BLOCKSIZE];
      System.arraycopy(data, i, bTmpBuf, 0, RemainderBytes);
      // Points at the final padded block; for 20 bytes that is offset 16, written at 17 to 24.
      i = PaddedLength - BLOCKSIZE;
      for (int j = 0; j < BLOCKSIZE; j++)
          bPaddedData[(i + j + 1)] =
              ((byte)(bTmpBuf[j] ^ bPaddedData[(i + j + 1 - BLOCKSIZE)]));

      triDES.ecb(true, bPaddedData, i + 1, bPaddedData, i + 1);
      return bPaddedData;
  }
  // Used only when the length is an exact multiple of 8, so every block is full.
  for (i = BLOCKSIZE; i < data.length; i += BLOCKSIZE)
  {
      for (int j = i; j < i + BLOCKSIZE; j++)
          bPaddedData[(j + 1)] = ((byte)(data[j] ^ bPaddedData[(j + 1 - BLOCKSIZE)]));
      triDES.ecb(true, bPaddedData, i + 1, bPaddedData, i + 1);
  }
  return bPaddedData;
}



public static byte[] decrypt(byte[] data, byte[] bKey, byte[] bIV)
{
  if ((data.length) < (BLOCKSIZE + 1))
      return null;

  // Valid input is the pad byte plus whole blocks; 25 passes, 24 or 26 give null.
  if (data.length % BLOCKSIZE != 1)
      return null;

  if ((bKey.length) < 24)
      return null;

  if ((bIV.length) < BLOCKSIZE)
      return null;

  TripleDES triDES = new TripleDES();
  triDES.init(bKey, 0, false);

  byte Pad = data[0];

  // The ciphertext is kept apart because bClearData is decrypted in place, and each block's XOR
  // needs the previous block's original ciphertext.
  byte[] bEncryptedData = new byte[data.length - 1];
  System.arraycopy(data, 1, bEncryptedData, 0, data.length - 1);

  byte[] bClearData = new byte[bEncryptedData.length];
  for (int i = 0; i < bEncryptedData.length; i++)
      bClearData[i] = bEncryptedData[i];
  triDES.ecb(false, bClearData, 0, bClearData, 0);

  // The first decrypted block is unchained with the initial vector; later blocks use the preceding
  // ciphertext block.
  for (int i = 0; i < BLOCKSIZE; i++)
      bClearData[i] = ((byte)(bClearData[i] ^ bIV[i]));
  for (int i = BLOCKSIZE; i < bEncryptedData.length; i += BLOCKSIZE)
  {
      triDES.ecb(false, bClearData, i, bClearData, i);
      for (int j = i; j < i + BLOCKSIZE; j++)
          bClearData[j] = ((byte)(bClearData[j] ^ bEncryptedData[(j - BLOCKSIZE)]));
  }

  // Removes the zero padding using the count read from the first byte; for 25 input bytes with pad
  // 4 this leaves 20.
  byte[] bJustClear = new byte[bClearData.length - Pad];
  System.arraycopy(bClearData, 0, bJustClear, 0, bClearData.length - Pad);
  return bJustClear;
}

public static byte[] HexStringToBytes(String inString)
{
  int i = 0;
  // An odd-length string drops its last character; non-hex pairs make parseInt throw
  // NumberFormatException.
  byte[] bOut = new byte[inString.length() / 2];
  for (i = 0; i < bOut.length; i++)
  {
      String Chunk = inString.substring(i * 2, i * 2 + 2);
      bOut[i] = (byte)Integer.parseInt(Chunk, 16);
  }
  return bOut;
}



public static String BytesToHexString(byte[] value)
{
  String szOutString = new String();


  try
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(value);
    DataInputStream dis = new DataInputStream(bais);

    for (int i = 0; i < value.length; i++)
    {
      // Values 0 to 15 give one hex digit, so a leading zero is added; 0x0A becomes "0A". Negative
      // bytes read unsigned give two digits.
      if ((value[i] >= 0) && (value[i] <= 15))
          szOutString = szOutString + "0";
      szOutString = szOutString + Integer.toHexString(dis.readUnsignedByte()).toUpperCase();
    }
  }
  catch (java.io.IOException e) {}


  return szOutString;
}

/**
 * Mode E encrypts the text argument and prints hex; D decrypts a hex argument; EF and DF process
 * whole files. Any other mode prints only the key and vector.
 */
public static void main(String[] args)
{
  byte[] bOut = null;



  System.out.println();
  // Fewer than four arguments prints usage and exits with status 0.
  if (args.length < 4)
  {
    System.out.println("Syntax:  TDESWrapper E/D key initvector string");
    System.out.println("         key and initvector in hexideicmal");
    System.out.println("         string in hexideicmal if decrypting");
    System.out.println();
    System.out.println("OR:      TDESWrapper EF/DF key initvector infile outfile");
    System.out.println("         key and initvector in hexideicmal");
    System.out.println("         string in hexideicmal if decrypting");
    System.out.println();
    System.exit(0);
  }

  byte[] key = HexStringToBytes(args[1]);
  byte[] bInitVector = HexStringToBytes(args[2]);

  System.out.println("Key:  " + BytesToHexString(key));
  System.out.println("Init Vector:  " + BytesToHexString(bInitVector));

  if (args[0].equalsIgnoreCase("E"))
  {
    bOut = encrypt(args[3].getBytes(), key, bInitVector);
    System.out.println("Encrypted:  " + BytesToHexString(bOut));
  }

  if (args[0].equalsIgnoreCase("D"))
  {
    // The ciphertext comes in as hex, matching what mode E prints.
    bOut = decrypt(HexStringToBytes(args[3]), key, bInitVector);
    System.out.println("Decrypted:  " + BytesToHexString(bOut));
    System.out.println("Text:  " + new String(bOut));
  }

  if (args[0].equalsIgnoreCase("EF"))
  {
    try
    {
      System.out.println("Reading " + args[3] + " ..");
      FileInputStream fis = new FileInputStream(args[3]);
      // The whole file is read in one buffer sized by available.
      byte[] bArgFile = new byte[fis.available()];
      fis.read(bArgFile);
      fis.close();
      System.out.println("Encrypting ..");
      bOut = encrypt(bArgFile, key, bInitVector);
      System.out.println("Writing " + args[4] + " ..");
      FileOutputStream fos = new FileOutputStream(args[4]);
      fos.write(bOut);
      fos.close();
    }
    catch (Exception e)
    {
      System.out.println("ERROR - " + e);
    }
    
  }

  if (args[0].equalsIgnoreCase("DF"))
  {
    try
    {
      System.out.println("Reading " + args[3] + " ..");
      FileInputStream fis = new FileInputStream(args[3]);
      byte[] bArgFile = new byte[fis.available()];
      fis.read(bArgFile);
      fis.close();
      System.out.println("Decrypting ..");
      bOut = decrypt(bArgFile, key, bInitVector);
      System.out.println("Writing " + args[4] + " ..");
      FileOutputStream fos = new FileOutputStream(args[4]);
      fos.write(bOut);
      fos.close();
    }
    catch (Exception e)
    {
      System.out.println("ERROR - " + e);
    }
    
  }



  System.out.println();
}
}
