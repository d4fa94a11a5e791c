package com.zallador.ada.reptor.binmessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

/**
 * Common useful methods for all binary classes
 */

public class BinaryCommon
{
	private static final Logger logger = BinaryTrace.getLogger(BinaryCommon.class.getName());

	/**
	 * Format a Date string from a long date/time value
	 * @param dateTime Date/Time value
	 * @return Date string
	 */
	public static String dateTimeFormat(long dateTime)
	{
		String dateString = "";
		final String method = "dateTimeFormat(): ";

		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormat(): entered >");
		}

		// check input parameter
		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormat(): dateTime = " + dateTime);
		}

		// check not null date/time
		if (dateTime == 0)
		{
			dateString = "null";
		}
		else
		{
			// @formatter:off
			dateString = String.format("%ta %tb %td %tT:%tL %tZ %tY",
							dateTime,dateTime,dateTime,dateTime,dateTime,dateTime,dateTime );
			// @formatter:on
		}

		// trace result
		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormat(): calculated dateString = " + dateString);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormat(): exited <");
		}

		return dateString;

	}/* end of dateTimeFormat() */


	/**
	 * Format a UTC Date string from a long date/time value
	 * @param dateTime Date/Time value
	 * @return UTC Date string
	 */
	public static String dateTimeFormatUTC(long dateTime)
	{
		String dateString = "";
		final String method = "dateTimeFormatUTC(): ";

		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormatUTC(): entered >");
		}

		// check input parameter
		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormatUTC(): dateTime = " + dateTime);
		}

		// check not null date/time
		if (dateTime == 0)
		{
			dateString = "null";
		}
		else
		{
			Date date = new Date();
			date.setTime(dateTime);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			TimeZone tz = TimeZone.getTimeZone("UTC");
			sdf.setTimeZone(tz);
			dateString = sdf.format(date);
		}

		// trace result
		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormatUTC(): calculated dateString = " + dateString);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("dateTimeFormatUTC(): exited <");
		}

		return dateString;
	}/* end of dateTimeFormatUTC() */


	/**
	 * Convert a byte value into a string, using the specified encoding
	 * @param b The byte value to convert into a string
	 * @param encoding The encoding for string conversion
	 * @return The converted string
	 */
	public static String byteToString(byte b, String encoding)
	{
		byte[] ba = new byte[1];
		ByteBuffer bb = ByteBuffer.wrap(ba);
		String s = null;

		bb.put(b);

		try
		{
			// The result is trimmed, so a byte decoding to blank gives an empty string. An
			// unsupported encoding gives null.
			s = new String(ba, encoding).trim();
		}
		catch (UnsupportedEncodingException e) { /* ignore */ }

		return s;
	}

	/**
	 * Convert an unsigned short value into a string
	 * @param unsignedShort The unsigned short value to convert into a string
	 * @return The converted string
	 */
	public static String uShortToString(short unsignedShort)
	{
		// The mask reads the value as unsigned: (short) -1 gives "65535".
		return Integer.toString(unsignedShort & 0xFFFF).trim();
	}

	/**
	 * Convert an int value into a string, using the specified encoding
	 * @param i The int value to convert into a string
	 * @param encoding The encoding for this string conversion
	 * @return The converted string
	 */
	public static String intToString(int i, String encoding)
	{
		byte[] ba = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(ba);
		String s = null;

		// Bytes are written big-endian, so the most significant byte becomes the first character.
		bb.putInt(i);

		try
		{
			s = new String(ba, encoding).trim();
		}
		catch (UnsupportedEncodingException e) { /* ignore */ }

		return s;
	}

	/**
	 * Convert a long value into a string, using the specified encoding
	 * @param l The long value to convert into a string
	 * @param encoding The encoding for this string conversion
	 * @return The converted string
	 */
	public static String longToString(long l, String encoding)
	{
		byte[] ba = new byte[8];
		ByteBuffer bb = ByteBuffer.wrap(ba);
		String s = null;

		bb.putLong(l);

		try
		{
			s = new String(ba, encoding).trim();
		}
		catch (UnsupportedEncodingException e) { /* ignore */ }

		return s;
	}

	/**
	 * Convert a command time (units of 1/4096 microsecond) into milliseconds
	 * @param cmdTime The command time value
	 * @return The command time in milliseconds
	 */
	public static double cmdTimeToMillisecs(long cmdTime) 
	{
		final String method = "cmdTimeToMillisecs(): ";

		if (logger.isTraceEnabled())
		{
			logger.trace("cmdTimeToMillisecs(): entered >");
		}

		// check input parameter
		if (logger.isTraceEnabled())
		{
			logger.trace("cmdTimeToMillisecs(): cmdTime = " + cmdTime);
		}

		// calculate milli secs

		double microSecs = 0.0;
		double milliSecs = 0.0;

		// 4096 units per microsecond: 4096000 gives 1000 microseconds, i.e. 1.0 ms.
		microSecs = cmdTime / 4096.0;
		milliSecs = microSecs / 1000.0;

		if (logger.isTraceEnabled())
		{
			logger.trace("cmdTimeToMillisecs(): calculated milliSecs = " + milliSecs);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("cmdTimeToMillisecs(): exited <");
		}

		return milliSecs;

	}/* end of cmdTimeToMillisecs() */


	/**
	 * Convert the amount of time elapsed from January 1, 1900/00:00, to the store clock value passed,
	 * into a long milli seconds value
	 * @param stckTime The Store Clock value to be converted to milli seconds
	 * @return The store clock value converted into milli seconds
	 */
	public static long convertSTCKtoMilliSecs(long stckTime)
	{
		final String method = "convertSTCKtoMilliSecs(): ";
		long retVal = 0;

		if (logger.isTraceEnabled())
		{
			logger.trace("convertSTCKtoMilliSecs(): entered >");
		}

		// check for store clock value passed
		if (logger.isTraceEnabled())
		{
			logger.trace("convertSTCKtoMilliSecs(): stckTime = " + stckTime);
		}

		// check if accumulated store clock <> null date/time
		if ( stckTime != 0 )
		{
			// convert to binary value so that can shift by 4 to remove lower nibble
			byte[] b = new byte[8];

			// A zero top byte with every byte moved one place right gives stckTime >>> 8 without
			// sign extension, so a set top bit stays positive.
			b[0] = 0x00;
			b[1] = (byte) ((stckTime >> 56) & 0xff);
			b[2] = (byte) ((stckTime >> 48) & 0xff);
			b[3] = (byte) ((stckTime >> 40) & 0xff);
			b[4] = (byte) ((stckTime >> 32) & 0xff);
			b[5] = (byte) ((stckTime >> 24) & 0xff);
			b[6] = (byte) ((stckTime >> 16) & 0xff);
			// Clearing this nibble and shifting by 4 below gives stckTime >>> 12, microseconds
			// since 1900. Example: 0x1000 gives 1 microsecond.
			b[7] = (byte) ((stckTime >>  8) & 0xF0);	// ensure char lower nibble cleared

			long valueMFTotalMicroSec = ByteBuffer.wrap(b, 0, 8).getLong();

			valueMFTotalMicroSec = valueMFTotalMicroSec >> 4;

			// extract integer seconds and micro seconds
			long valueMF1900Sec   = valueMFTotalMicroSec / 1000000L;
			long valueMFMicroSec  = valueMFTotalMicroSec % 1000000L;

			// subtract the 1970 epoch offset
			long valueMF1970Sec   = valueMF1900Sec - 2208988800L;

			// round out milliseconds
			long valueMFMilliSec  = valueMFMicroSec / 1000L;
			// Rounds up only above half: a remainder of 501 microseconds adds 1 ms, 500 does not.
			if (valueMFMicroSec % 1000L > 500)
				valueMFMilliSec++;

			// calculate total milliseconds
			long valueMF1970Total = (valueMF1970Sec * 1000L) + valueMFMilliSec;

			retVal = valueMF1970Total;

		} // end of if converted store clock date/time != null

		if (logger.isTraceEnabled())
		{
			logger.trace("convertSTCKtoMilliSecs(): calculated retVal = " + retVal);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("convertSTCKtoMilliSecs(): exited <");
		}

		return retVal;

	}/* end of convertSTCKtoMilliSecs() */


	/**
	 * Check there is a maximum distance allowed to scan in the supplied byte array. These
	 * parms usually relate to offset into a byte array (an offset) and a length (number 
	 * to be returned). 
	 * If the distance exceeds the length of the byte array, raise an exception.
	 * <p> Note: the offset is zero relative into the array, hence the array can be indexed to
	 * its length - 1. 
	 * 
	 * @param method   Caller's method, used to report validation errors.
	 * @param b        The byte array to validate
	 * @param offset   The offset from where to start checking. Usually a starting point for 
	 *                 a requested byte scan (unsigned byte extraction, byte copy etc).
	 * @param length   A number for the number of bytes to be copied beyond the offset. 
	 * 
	 * @throws Exception on any usage error.
	 */
	public static void checkBuff( final String method, byte[] b, int offset, int length ) throws Exception 
	{
		// offset plus length may equal b.length: with length 8, offset 4 and length 4 pass, length
		// 5 throws.
		if ( b.length < ( offset + length )) 
		{
			logger.error( method + 
					"Buffer too short for access. " + 
					String.format("b.length = %d (0x%X): offset = %d (0x%X): length = %d", 
								b.length, b.length, offset, offset, length ));
			throw new Exception( method + "Buffer too short for copy.");
		}
	}

}/* end of class BinaryCommon. */
