/*
 * Remembers, for each source and target pair, the last id saved, and compares a new id with it to
 * tell whether that id was already handled. The map is loaded from a serialized file in the
 * constructor unless the argument is "false". It is then changed in memory by save, read by
 * isCommitted, and written back whole by shutDown. A disabled instance has no map, so save and
 * isCommitted need an enabled one.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.messages.MessageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheFile {
	private static final Logger logger = LogManager
			.getLogger(CacheFile.class);
	
	
	private HashMap<String, String> _myCache = null;
	private boolean noCache = false;
	
	public boolean getNoCache() {
		return noCache;
	}
	/**
	 * Only the exact string "false" disables the cache; every other value loads it.
	 */
	public CacheFile(String transactionCache) {
		if ( transactionCache.equals("false")) {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: CacheFile: Transaction Cache is disabled");
			}
			logger.info(MessageManager.getMessage("Sqldbs.TransCacheDis"));
			noCache = true;
		} else {
			InitLoader();
		}
	}
	
	/**
	 * A missing or unreadable file, or an unknown class inside it, starts an empty map and creates
	 * the last directory level so shutDown can write there.
	 */
	@SuppressWarnings("unchecked")
	private void InitLoader() {
		if ( _myCache == null ) {
			try (InputStream file = new FileInputStream(getFileName());
					InputStream buffer = new BufferedInputStream(file);
					ObjectInput input = new ObjectInputStream(buffer)) {

				// deserialize the HashMap
				_myCache = (HashMap<String, String>) input.readObject();
				input.close();
			} catch (ClassNotFoundException | IOException e) {
				File file = new File(getFileName());
				if ( !file.getParentFile().exists() ) {
					file.getParentFile().mkdir();
				}
				_myCache = new HashMap<String, String> ();
			}
		}
	}

	/**
	 * Joins with '|', so a '|' inside source or target can make two pairs share a key, as with
	 * "a|b" plus "c" and "a" plus "b|c".
	 */
	private static String keyName(String source, String target) {
		StringBuffer sb = new StringBuffer();
		sb.append(source).append('|').append(target);
		return sb.toString();
	}
	
	/**
	 * Any null argument is ignored; a later id for the same pair replaces the earlier one.
	 */
	public void save(String source, String target, String id) {
		if ( logger.isDebugEnabled()) {
			logger.debug("DEBUG: CacheFile: calling CacheFile.java:save()");
		}
		if ( source != null && target != null && id != null) {
			_myCache.put(keyName(source, target), id);
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: CacheFile: Cache Saved " + source + ", " +  target + ", id = " + id);
			}
		}
	}

	/**
	 * Returns -1 for a null or empty id, a null source or target, or a pair never saved; otherwise
	 * it returns JavaCompString.compareRight on the stored and given ids, which the debug output
	 * reads as committed when positive and as the same id when zero.
	 */
	public int isCommitted(String source, String target, String id ) {
		int returnValue = -1;
		
		
		
		String previousId = null;
		if ( source != null && target != null && id != null && id.length() != 0) {
			String key = keyName(source, target);
			if ( _myCache.containsKey(key)) {
				previousId = _myCache.get(key);
				if ( previousId != null ) {
					logger.debug("DEBUG: CacheFile: previous ID: " + previousId);
					returnValue = JavaCompString.compareRight(previousId, id);
				} 
			}
		}
		if (logger.isDebugEnabled()) {

			if ( returnValue > 0 ) {
				logger.debug("DEBUG: CacheFile: Cache Committed " + source + ", " +  target + ", id = " + id);
			} else if ( returnValue < 0 ){
				logger.debug("DEBUG: CacheFile: Cache NOT Committed " + source + ", " +  target + ", id = " + id);
			} else {
				logger.debug("DEBUG: CacheFile(same value): Cache is Committed " + source + ", " +  target + ", id = " + id);
			}
		}
		return returnValue;

	}

	public void shutDown() {
		// A disabled cache has no map; writing it would replace the markers of an enabled run by null.
		if (noCache) {
			return;
		}
        try {
           OutputStream file = new FileOutputStream(getFileName());
           OutputStream buffer = new BufferedOutputStream(file);
           ObjectOutput output = new ObjectOutputStream(buffer);
           output.writeObject(_myCache);
           output.close();
        } catch ( IOException e ) {
            // Failures are printed to standard error rather than sent to the logger.
            e.printStackTrace();
         } 
        if (logger.isDebugEnabled()) {
        	logger.debug("DEBUG: CacheFile: Cache Shutdown");
        }
	}
	

	/**
	 * Loading and saving share this path, so it must not change between runs for stored ids to be
	 * found.
	 */
	private String getFileName() {
		return Define.getCacheFullPath("CacheTransId") + File.separator + "sqlrep-cache";
	}
}
