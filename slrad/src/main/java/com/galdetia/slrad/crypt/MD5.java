/*
 * Computes an MD5 digest of a string or bytes and returns it as lowercase hex, either all 32
 * digits or a 16-digit middle slice. The String overloads take the platform default charset bytes
 * and pass them to endcode.
 */
package com.galdetia.slrad.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	public static final int MD5_16 = 16;
	public static final int MD5_32 = 32;
	
	public static String encode(String str) {
		return encode(str, MD5_32);
	}
	
	public static String encode(String str, int length) {
		return endcode(str.getBytes(), length);
	}
	
	public static String endcode(byte[] src, int length)
	{
		if(src == null)
			throw new NullPointerException("src can't be null");

		if(length != MD5_16 && length != MD5_32)
			throw new IllegalArgumentException("unsupport length");
		
		StringBuffer result = new StringBuffer(length);
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(src);
			byte[] digest = md.digest();
			for (byte b : digest)
			{
				// %02x prints each byte as two unsigned hex digits, e.g. byte -1 becomes ff, so
				// the 16 digest bytes give 32 characters.
				result.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("md5 encode exception", e);
		}
		
		// The 16-digit form keeps characters 8 to 23 of the full hex, dropping the first and last
		// eight.
		if(length == MD5_32)
			return result.toString();
		else
			return result.toString().substring(8, 8 + length);
	}
}
