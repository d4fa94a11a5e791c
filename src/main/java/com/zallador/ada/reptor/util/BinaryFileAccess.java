/*
 * Reads and writes small binary files whose names encode a database id, a file number and an
 * extension, inside the directory that Define.getBinaryFilePath resolves. Reads and writes on one
 * instance are serialized by synchronizing on it, and failures come back as a plain Exception
 * naming the path.
 */
package com.zallador.ada.reptor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryFileAccess {
	private static final Logger logger = LogManager
			.getLogger(BinaryFileAccess.class);
	
	/**
	 * Returns null when the file is missing or empty; a single read call into a 10000-byte buffer
	 * means at most that many bytes come back.
	 */
	public byte[] getBinaryFile (short dbid, short fileNumber, String ext ) throws Exception
	{
		String fName = getFileNameFromTwoShort(dbid, fileNumber, ext);
		String fPath = Define.getBinaryFilePath(fName);
		File f = new File(fPath);
		try {
			byte[] newBuf = null;
			synchronized(this) {
				if ( f.exists()) {
					FileInputStream inputStream = new FileInputStream(fPath);
					try {
						byte buf[] = new byte[10000];
						int len = inputStream.read(buf);
						if (len >0 ) {
							newBuf = new byte[len];
							System.arraycopy(buf, 0, newBuf, 0, len);
						}
					} finally {
						inputStream.close();
					}
				}
			}
			return newBuf;
		} catch ( Exception ex) {
			throw new Exception ("Exception: can not read binary file " + fPath);
		}
	}
	
	/**
	 * Overwrites any existing file; it returns true whenever it returns, because every failure
	 * becomes an Exception.
	 */
	public boolean saveBinaryFile (short dbid, short fileNumber, String ext, byte[] buf ) throws Exception
	{
		boolean bReturn = false;
		
		String fName = getFileNameFromTwoShort(dbid, fileNumber, ext);
		String fPath = Define.getBinaryFilePath(fName);

		try {
			synchronized(this) {
					FileOutputStream outputStream = new FileOutputStream(fPath);
					try {
						outputStream.write(buf);
					} finally {
						outputStream.close();
					}
					bReturn = true;
			}
			return bReturn;
		} catch ( Exception ex ) {
			throw new Exception ("Exception: can not write binar file " + fPath);
		}
	}
	
	/**
	 * Each short becomes two big-endian bytes printed as uppercase hex, so dbid 1, fileNumber 258
	 * and ext "dat" give File0X00010102.dat; negative values print as unsigned bytes, for example
	 * -1 as FFFF.
	 */
	public static String getFileNameFromTwoShort(short dbid, short fileNumber, String ext) {
		String fileName = null;
		byte [] byte4 = new byte[4];
		byte4[1]=(byte)(dbid & 0xFF);
		byte4[0]=(byte)(dbid >> 8 & 0xFF);
		byte4[3]=(byte)(fileNumber & 0xFF);
		byte4[2]=(byte)(fileNumber >> 8 & 0xFF);
		StringBuilder sb = new StringBuilder("File0X");
		for(byte b : byte4) {
		    sb.append(String.format("%02X", b));
		}
		sb.append(".").append(ext);
		fileName = sb.toString();
		if( logger.isDebugEnabled()) {
			int dbidInt = dbid & 0xFFFF;
			logger.debug("DEBUG: getFileNameFromTwoShort(), dbid='"+ dbidInt + "', fileNumber='" + fileNumber +  "', File Name: " + fileName );
		}
		return fileName;
	}
	
}
