/*
 * Keeps, for each file name, a sorted list of millisecond boundaries that form start/end pairs of
 * initial-state periods, so a later timestamp can be tested against them. The constructor either
 * loads the table from a serialized file or marks the object disabled with no table. After that,
 * save merges new pairs in memory, InInitialState checks a stamp, and shutDown writes the whole
 * table back. Text stamps of the form yyyy/MM/dd-HH:mm:ss with a three- or six-digit fraction are
 * converted through one static formatter set to UTC.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdaTimestamp {

	private static final Logger logger = LogManager
			.getLogger(AdaTimestamp.class);
	

	/**
	 * Maps a file name to its sorted boundaries, where even indexes are starts and odd indexes are
	 * ends; it stays null when disabled.
	 */
	private Hashtable<String, ArrayList<Long>> _myCache = null;
	private boolean enabled = true;

	/**
	 * Shared by all instances and the static helpers; the constructor sets it to UTC, so
	 * formatting or parsing before any instance exists uses the JVM default zone.
	 */
	static SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");
	
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Only the exact string "true" enables loading; any other value, including "TRUE", disables
	 * it.
	 */
	public AdaTimestamp(String enabledStatus) {
		if ( enabledStatus.equals("true")) {
			logger.info(MessageManager.getMessage("Sqldbs.TransAdjustON"));
			InitLoader();
		} else {
			logger.info(MessageManager.getMessage("Sqldbs.TransAdjustOFF"));
			enabled = false;
		}
		ft.setTimeZone(TimeZone.getTimeZone("UTC"));
		
	}
	
	/**
	 * A missing or unreadable file, or an unknown class inside it, starts an empty table and
	 * creates the last directory level so shutDown can write there.
	 */
	@SuppressWarnings("unchecked")
	private void InitLoader() {
		if ( _myCache == null ) {
			try {
				InputStream file = new FileInputStream(getFileName());
				InputStream buffer = new BufferedInputStream(file);
				ObjectInput input = new ObjectInputStream(buffer);

				// deserialize the Hashtable
				_myCache = (Hashtable<String, ArrayList<Long>>) input.readObject();
				input.close();
			} catch (ClassNotFoundException | IOException e) {
				File file = new File(getFileName());
				if ( !file.getParentFile().exists() ) {
					file.getParentFile().mkdir();
				}
				_myCache = new Hashtable<String, ArrayList<Long>> ();
			}
		}
	}

	/**
	 * A null fileName does nothing, and a stamp that fails to parse logs an error and leaves the
	 * table unchanged.
	 */
	public void save(String fileName, String start, String end) {
		if ( logger.isDebugEnabled()) {
			logger.debug("DEBUG 1238: AdaTimeStamp: calling save()");
		}
		if ( fileName != null ) {
			ArrayList<Long> v = _myCache.get(fileName);
			if ( v == null ) {
				v = new ArrayList<Long>();
			}
			long l1 = 0;
			long l2 = 0;
			try {
				l1 = adaTimeToLong(start);
				l2 = adaTimeToLong(end);
			} catch (Exception e) {
				logger.error("ERROR: Initial State time stamp information is not saved becaue either the start time stamp: " + start + ", or end time stamp: " + end + " for file name: " + fileName + " cannot be decoded.");
				return;
			}
			// Equal or reversed times add nothing, and a pair sharing either boundary with a
			// stored one is skipped, but the file name is still stored below, possibly with an
			// empty list. A pair overlapping stored ones is merged with them: the boundaries
			// inside it go, and each of its own is kept only where it lies outside every pair.
			if ( l1 < l2 ) {	
				Long to1 = new Long(l1);
				Long to2 = new Long(l2);
				if (  v.contains(to1) || v.contains(to2) ) {
					//already added. 
				} else {
					// below1 and below2 count the stored boundaries under each new one; an even
					// count means it lies outside all pairs. With [10, 20] and a new pair 15..30:
					// below1 = 1 and below2 = 2, so 20 is removed, 15 is dropped and 30 kept,
					// giving [10, 30].
					int below1 = 0, below2 = 0;
					for (Long t : v) { if (t < l1) below1++; if (t < l2) below2++; }
					v.removeIf(t -> t > to1 && t < to2);
					if ((below1 & 0x01) == 0) v.add(Long.valueOf(l1));
					if ((below2 & 0x01) == 0) v.add(Long.valueOf(l2));
					Collections.sort(v);
				}
			}

			_myCache.put(fileName, v);
			if ( logger.isDebugEnabled()) {
				logger.debug("DEBUG 1238: AdaTimestamp: file name: " + fileName + ", saved IS t1: " + start + ", t2: " + end);
			}
		}
	}

	/**
	 * Only 26-character stamps with '/' at index 4, that is with a six-digit fraction, are
	 * checked; malformed input, an unknown name or an undecodable stamp all give false.
	 */
	public boolean InInitialState(String fileName, String timeStamp) {
		boolean bReturnValue = false;
		if ( fileName != null && timeStamp != null  && timeStamp.length() == 26 && timeStamp.charAt(4) == '/') {
			ArrayList<Long> v =  _myCache.get(fileName);
			if ( v == null ) {
				if ( logger.isDebugEnabled()) {
					logger.debug("DEBUG 1238: Cannot find IS of file name " +  fileName);
				}
				return bReturnValue;
			}
	
			// Works on a copy so the probe value never enters the stored list.
			ArrayList<Long> vClone = (ArrayList<Long>) v.clone();
			Long longValue = null;
			try {
				longValue = Long.valueOf(adaTimeToLong(timeStamp));
			} catch (Exception e) {
				logger.error("ERROR: Cannot decode the time stamp: " + timeStamp + " for file name: " + fileName);
				return bReturnValue;
				
			}
			debugDump(fileName, vClone, longValue);
			vClone.add(longValue);
			Collections.sort(vClone);
			// The list holds sorted start/end pairs, so an odd index lies between a start and its end.
			int index = vClone.indexOf(longValue);
			// indexOf takes the first equal entry, so with [10, 20] a probe of 10 lands at index 0
			// (outside) and 20 at index 1 (inside): a start boundary is excluded and an end
			// boundary included.
			if ( (index & 0x01) == 0 ) {
				if ( logger.isDebugEnabled()) {
					logger.debug("DEBUG 1238: NO: file name: " + fileName + ", timeStamp: " + timeStamp + " is not in any IS.");
				}
			} else {
				bReturnValue = true;
				if ( logger.isDebugEnabled()) {
					logger.debug("DEBUG 1238: YES: file name: " + fileName + ", timeStamp: " + timeStamp + " is in any IS.");
				}
			}
		}
		return bReturnValue;
	}

	/**
	 * Zero returns an empty string instead of the epoch.
	 */
	public static String longToAdaTime(long t) {
		if ( t == 0 ) {
			return "";
		}
		Date date = new Date(t);		

		String retDate = ft.format(date);
		if ( logger.isDebugEnabled()) {
			logger.debug("DEBUG 1238: AdaTimestamp: long: " + t + ", date: " + retDate);
		}
		return retDate;
	}
	
	private void debugDump(String fileName, ArrayList<Long>v, Long longValue) {
		StringBuilder sb = new StringBuilder();
		sb.append("array list dump for file name : " + fileName).append(", checking ").append(longValue).append(Define.newLine);
		for ( int i = 0; i < v.size(); i++) {
			if ( (i & 0x01 ) == 0 ) {
				sb.append("  i = ").append((i + 1)).append(", ").append(v.get(i)).append(", ");
			} else {
				sb.append(" i = ").append((i + 1)).append(", ").append(v.get(i)).append(Define.newLine);
			}
		}
		if ( logger.isDebugEnabled()) {
			logger.debug(sb.toString());
		}
	}
	
	public static String millisecondOnly(String sTime) {
		// Splitting on - / : . gives seven parts for a full stamp, the seventh being the fraction;
		// any other shape is returned unchanged for the parser to handle.
		Pattern p = Pattern.compile("[-/:.]");
		String[]res = p.split(sTime);
		// A six-digit fraction is cut back to milliseconds.
		if ( res.length == 7 && res[6].length() == 6 ) {
			return sTime.substring(0, 23);
		}
		
		return sTime;
	}
	
	private static long adaTimeToLong(String sTime) throws Exception {
		return stringTimeToLong(millisecondOnly(sTime));
	}

	/**
	 * Parse failures are logged at debug level and rethrown unchanged.
	 */
	private static long stringTimeToLong(String sTime) throws Exception {
		long l = 0;
	    
	    try {
	    	Date date = ft.parse(sTime); 
	    	l = date.getTime();
	    } catch ( Exception e ){
	    	if ( logger.isDebugEnabled()) {
				logger.debug("DEBUG: " +  e.toString() + Define.newLine + "DEBUG: " + Define.stackTraceToString(e));
	    	}
			throw e;
	    	
	    }
		return l;
	}
	
	/**
	 * Unlike longToAdaTime, zero is formatted as the epoch rather than as an empty string.
	 */
	public static String ToStringTime(long date) {
		// yyyy/MM/dd-HH:mm:ss.SSS
		Date d = new Date();
		d.setTime(date);
		return ft.format(d);
	}

	 
	/**
	 * Overwrites the file with the whole table; when disabled, there is no table and the file is
	 * left as it is.
	 */
	public void shutDown() {
		if (!enabled) {
			return;
		}
        // Opening the stream truncates the file; an IOException is only logged, so the in-memory
        // table stays unsaved.
        try {
           OutputStream file = new FileOutputStream(getFileName());
           OutputStream buffer = new BufferedOutputStream(file);
           ObjectOutput output = new ObjectOutputStream(buffer);
           output.writeObject(_myCache);
           output.close();
        } catch ( IOException e ) {
        	logger.error("ERROR: Cannot save Initial-State time stamp if it is executed.");
        	logger.error("ERROR: Message: " + e.getMessage());
        	logger.error("ERROR: " + Define.stackTraceToString(e));
         } 
		if ( logger.isDebugEnabled()) {
			logger.debug("DEBUG 1238: AdaTimestamp: IS Saved Shutdown");
		}
	}	

	/**
	 * Loading and saving both use this path, so it must stay the same between runs for saved pairs
	 * to be found.
	 */
	private String getFileName() {
		return Define.getCacheFullPath("InitialStateId") + File.separator + "ISSaved";
	}
	
}
