/*
 * Holds the process-wide CacheFile and AdaTimestamp and hands out null for a disabled one; the
 * setters must run first, because each getter calls a method on its field.
 */
package com.zallador.ada.reptor.util;

public class CacheFileUtil {
	private static CacheFile _cacheFile = null;
	private static AdaTimestamp _adaTimestamp  = null;
	public static CacheFile getCacheFile() {
		if ( _cacheFile.getNoCache()) {
			return null;
		} else {
			return _cacheFile;
		}
	}
	
	public static void setCacheFile(CacheFile cacheFile) {
		CacheFileUtil._cacheFile = cacheFile;
	}
	
	public static AdaTimestamp getAdaTimestamp() {
		if ( _adaTimestamp.getEnabled()) {
			return _adaTimestamp;
		} else {
			return null;
		}
	}
	
	public static void setAdaTimestamp(AdaTimestamp adaTimestamp) {
		CacheFileUtil._adaTimestamp = adaTimestamp;
	}
	
}
