/*
 * Static entry points that send every binary file read and write through one shared
 * BinaryFileAccess, so its lock covers all callers of this class.
 */
package com.zallador.ada.reptor.util;

public class BinaryFileAccessUtil {
	private static BinaryFileAccess _f = null;
	
	/**
	 * Swallows failures, so null means missing, empty or unreadable alike.
	 */
	public static byte[] getBinaryFileAccess(short dbid, short fileNumber, String extensionName) {
		BinaryFileAccess f = getBinaryFileAccess();
		try {
			return f.getBinaryFile(dbid, fileNumber, extensionName);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns only the generated file name, without the directory.
	 */
	public static String getBinaryFilePath(short dbid, short fileNumber, String extensionName) {
		return BinaryFileAccess.getFileNameFromTwoShort(dbid, fileNumber, extensionName);
	}
	
	public static boolean saveBinaryFileAccess(short dbid, short fileNumber, byte []buf, String extensionName) throws Exception 	{
		BinaryFileAccess f = getBinaryFileAccess();
		return f.saveBinaryFile(dbid, fileNumber, extensionName, buf);
	}
	
	/**
	 * Encodes the string with the platform default charset and discards the save result.
	 */
	public static void saveStringFileAccess(short dbid, short fileNumber, String str, String extensionName) throws Exception 	{
		BinaryFileAccess f = getBinaryFileAccess();
		f.saveBinaryFile(dbid, fileNumber, extensionName, str.getBytes());
	}

	/**
	 * Created lazily with synchronization.
	 */
	private static synchronized BinaryFileAccess getBinaryFileAccess() {
		if (_f == null) {
			_f = new BinaryFileAccess(); 
		}
		return _f;
	}
}
