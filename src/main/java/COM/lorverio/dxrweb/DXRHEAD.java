package COM.lorverio.dxrweb;

import java.nio.ByteBuffer;

/**
 * The wire header that Prog sends before each command: a 32-byte header, with a 147-byte DST
 * header before it when JOBTYPE is 400.
 */
public class DXRHEAD
{
	int dwDataLength;
	byte byType;
	byte byVersion;
	byte byHeaderCheckSum;
	short wErrorCode;

	// 10 ASCII digits each, filled by Prog
	byte[] DSTPacketLength = new byte[10];
	byte[] DSTDataLength = new byte[10];

	/**
	 * Bytes 8-11 the data length and 14-15 the error code, big-endian; 12 type, 13 version, 16
	 * checksum; every other byte zero.
	 */
	public byte[] MakeHeader()
	{
		byte[] header = new byte[32];
		ByteBuffer.wrap(header).putInt(8, dwDataLength).put(12, byType).put(13, byVersion)
			.putShort(14, wErrorCode).put(16, byHeaderCheckSum);
		return header;
	}

	/**
	 * The packet length at offsets 7-16 and the data length at 17-26; every other byte zero.
	 */
	public byte[] MakeDSTHeader()
	{
		byte[] header = new byte[147];
		System.arraycopy(DSTPacketLength, 0, header, 7, 10);
		System.arraycopy(DSTDataLength, 0, header, 17, 10);
		return header;
	}
}
