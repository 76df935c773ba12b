/*
 * Reads a whole file into memory, either as is or gzip-compressed, or copies one file to another.
 * Each method streams through a 4096-byte buffer and closes its file streams in a finally block,
 * so a failed read still releases the handle.
 */
package com.galdetia.slrad.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class FileUtil {
	
	public static byte[] getData(File file) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fins = null;
		try {
			fins = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int leng = -1;
			// read returns -1 at end of file and never 0 for a non-empty buffer, so the loop ends
			// only there. A 10000-byte file takes reads of 4096, 4096 and 1808 bytes.
			while( (leng=fins.read(buffer)) > 0 ){
				baos.write(buffer, 0, leng);
			}
		} finally { 
			if (fins != null) fins.close();
		}
		return baos.toByteArray();
	}
	
	public static byte[] getGzipData(File file) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gouts = new GZIPOutputStream(baos);
		FileInputStream fins = null;
		try {
			fins = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int leng = -1;
			while( (leng=fins.read(buffer)) > 0 ){
				gouts.write(buffer,0,leng);
			}
			//写出压缩尾部数据
			gouts.close();
		} finally {
			if (fins != null) fins.close();
		}
		// The bytes are taken only after gouts.close(), because only then is the complete gzip
		// stream in baos.
		return baos.toByteArray();
	}
	
	public static void fileCopy(File src,File target) throws IOException{
		// Missing parent directories are created first. getAbsoluteFile gives a bare file name
		// such as "out.txt" a parent directory.
		target.getAbsoluteFile().getParentFile().mkdirs();
		FileInputStream fins = null;
		FileOutputStream fouts = null;
		try {
			fins = new FileInputStream(src);
			fouts = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			int length = -1;
			while( (length = fins.read(buffer)) >=0 ){
				fouts.write(buffer,0,length);
			}
			fouts.flush();
		} finally {
			if (fins != null) fins.close();
			if (fouts != null) fouts.close();
		}
	}
	
}
