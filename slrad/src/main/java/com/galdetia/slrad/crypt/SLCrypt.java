/*
 * Reversibly scrambles text into a hex string using a repeating key and a chained offset, and
 * turns that hex back into text. encrypt writes a two-digit random starting offset, then two hex
 * digits per character. uncrypt reads that offset back and undoes each step in the same key order,
 * so both calls need the same key.
 */
package com.galdetia.slrad.crypt;

import java.nio.charset.StandardCharsets;

/**
 * 加密算法
 *
 */
public class SLCrypt {
	public static String encrypt(String src, String key)
	{
		int keypos = 0;
		int srcpos = 0;
		int srcasc = 0;
		int keylen = key.length();
		
		if(keylen==0) key = "DEFAULT_KEY_PLACEHOLDER";
		int offset = (int)Math.round(Math.random()*100); // 随机因子
		offset %= 256;
		// 含码值255及以上字符的文本按UTF-8字节加密，随机因子加128作标记；其余文本的密文不变
		if(!src.chars().allMatch(c -> c < 255)){
			src = new String(src.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
			// Adding 128 lifts the header offset above its usual range of 0 to 100, and uncrypt
			// reads a header of 128 or more as the UTF-8 flag.
			offset += 128;
		}
		String dest = Integer.toHexString(offset);
		if(dest.length() == 1)
			dest = "0" + dest;
		for(srcpos = 0; srcpos<src.length(); srcpos++)
		{
			int tmpsrcac = src.charAt(srcpos);
			// Example: offset 5, char 'A' (65), key char 'k' (107): (65+5)%255=70, then 70 xor
			// 107=45, written as 2d. That cipher value 45 becomes the offset for the next
			// character.
			srcasc = (tmpsrcac + offset) % 255;
			if( keypos < keylen)
			{
				keypos += 1;
			}
			else
			{
				keypos = 1;
			}
			int tmpkey = key.charAt(keypos-1);
			srcasc ^= tmpkey;
			String stmp = Integer.toHexString(srcasc);
			if(stmp.length() == 1)
				stmp = "0" + stmp;
		
			dest +=  stmp;
			offset = srcasc;
		}
		return dest;
		
	}
	
	public static String uncrypt(String encrypt, String key)
	{
		int keypos = 0;
		int srcpos = 0;
		int srcasc = 0;
		String dest = "";
		int keylen = key.length();
		if(keylen==0) key = "DEFAULT_KEY_PLACEHOLDER";
		int offset = Integer.parseInt(encrypt.substring(0,2), 16);
		boolean utf8 = offset >= 128;
		
		srcpos = 2;
		while(srcpos < encrypt.length()) {
			srcasc = Integer.parseInt(encrypt.substring(srcpos,srcpos+2), 16);
			if(keypos < keylen)
			  keypos = keypos + 1;
			else
			  keypos = 1;
			    
			int tmpkey = key.charAt(keypos-1);
			int tmpsrcac = srcasc ^ tmpkey;
			// Undoes the mod-255 addition. If the xor result is not above the offset, the sum
			// wrapped, so 255 is added back. Example: 45 xor 107=70, and 70-5=65 gives 'A'.
			if(tmpsrcac <= offset)
			{
				tmpsrcac = 255 + tmpsrcac - offset;
			}
			else
			{
				tmpsrcac = tmpsrcac - offset;
			}
			
			dest =  dest + (char) tmpsrcac;
			offset = srcasc;
			srcpos = srcpos + 2;
		}

		// For flagged text, each char is taken back as one byte and the bytes are decoded as
		// UTF-8.
		return utf8 ? new String(dest.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : dest;

	}
	
}
