package com.evnelor.telnet;

public class ByteConverter
{

	static private ByteConverter instance = new ByteConverter();
	public static ByteConverter getInstance()
	{
		return instance;
	}


	/**
	 * Returns the number of characters the specified bytes will decode to.
	 *
	 * @param      bytes   a byte array to convert to characters.
	 * @param      off  the first byte to convert in bytes.
	 * @param      len  the number of bytes to convert.
	 * @return     The number of characters that the corresponding characters to
	 *             the specified range in bytes will decode to.
	 */
	public int getLength( byte[] bytes, int off, int len ) {

        // Each byte decodes to exactly one char, so the length always equals len.
        return len;
	}

	/**
	 * Convert a sequence of bytes to a sequence of characters. Returns the
	 * number of characters written.
	 */
	public int copyBytesToChars(byte[] bytes, int off, int len, char[] cbuf, int charOff)
	{
		int dstPos = charOff;
		for (int i=off; i < off+len; i++)
		{
			cbuf[dstPos++] = (char) (bytes[i] & 0xff);
		}
		// This returns len whatever charOff is.
		return len;
	}

	public String decode( byte[] bytes, int off, int len )
	{
		int length = getLength( bytes, off, len );
		char[] chars = new char[length];
		copyBytesToChars( bytes, off, len, chars, 0 );
		return String.valueOf( chars );
	}
}
