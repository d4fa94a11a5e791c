/*
 * Reads binary records one after another from a byte array held in memory. The array is filled
 * first from the in-memory data given to the constructor, used once, and then from a connector
 * channel. A single cursor, offsetCurrent, moves through the array up to offsetLastByte: the get
 * methods advance it and the peek methods leave it where it is. enoughBuffer calls getMoreData
 * until the requested bytes are loaded, and a refill copies the unread bytes to the front of a new
 * array, so every offset restarts at 0. Record marks nest on a stack and block refills while one
 * is set, and multi-byte numbers are byte-swapped when the endian setting is littleEndian.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.connector.ConnectorFileChannel;
import com.zallador.ada.reptor.connector.ConnectorFileExceptionEndOfFile;
import com.zallador.ada.reptor.connector.ConnectorFileExceptionFilesUnavailable;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.BinaryFileAccessUtil;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Stack;

import org.apache.logging.log4j.Logger;

/**
 *  Manage buffer to read binary data from input file
 */
public class BinaryBuffer
{

  /**
   * Only an exact match with littleEndian reverses the bytes; any other endian value, bigEndian
   * included, is read in the big-endian order that ByteBuffer uses by default.
   */
  static final short littleEndian = 0x100;
  static final short bigEndian = 0x001;

  static final String HEX_PREFIX = "0x";

  // offset start at 0, last position for next byte to read

  private String urbtEncoding = "cp037"; // for printable data in URBT

  /**
   * Starts equal to bigEndian (0x001), so numbers are read without swapping until setEndian is
   * called.
   */
  private short endian = 1;

  private byte[] byteBuffer = null;
  /**
   * Holds the old array after a refill; its unread tail is copied to the front of the new
   * byteBuffer.
   */
  private byte[] previousByteBuffer = null; // for concatenation when buffer gets to the end
  /**
   * Both offsets are -1 before the first load, and getMoreData uses that pair to tell a first
   * access from a refill.
   */
  private int offsetLastByte = -1;
  private int offsetCurrent = -1;
  /**
   * Absolute offset, within the current byteBuffer, where the open record ends; -1 means no record
   * is marked.
   */
  private int offsetMarkEnd = -1;
  /**
   * Holds the outer marks saved by nested markEndOfRecord calls, which jumpToEndOfRecord restores
   * one at a time.
   */
  private Stack<Integer> offsetMarkEndStack = new Stack<>();

  private boolean endOfFile = false;

  private int sizeOfByte = 1;
  private int sizeOfInt = 4;
  private int sizeOfShort = 2;
  private int sizeOfLong = 8;

  /**
   * Byte dumps and offset traces are written only when this is true and the logger is at debug
   * level.
   */
  public boolean debugFlag = false;

  private ConnectorFileChannel oChannel = null;

  /**
   * In-memory data taken as the first buffer and then dropped, so later reads go to the channel.
   */
  private byte[] oStreamData = null;

  private static final Logger logger = BinaryTrace.getLogger(BinaryBuffer.class.getName());

  public static String hexString(int i)
  {
    return BinaryBuffer.HEX_PREFIX + Integer.toHexString(i);
  }

  public static String hexString(byte b)
  {
    // Byte.intValue sign-extends, so (byte)0xFF gives "0xffffffff" while 0x7F gives "0x7f".
    return BinaryBuffer.hexString(new Byte(b).intValue());
  }

  /**
   * Shared by all instances and used by getChar, getString, peekChar and peekString;
   * getStringPrintable uses the per-instance urbtEncoding instead.
   */
  private static String encoding = "cp037"; //default (EBCDIC cp037)
  
  public static String getEncoding() { return encoding; }

  public BinaryBuffer(ConnectorFileChannel oChannel, byte[] oStreamData)
  {
    this.oChannel = oChannel;
    this.oStreamData = oStreamData;
  }

  /**
   * Returns true when new bytes are available at offsetCurrent, and false once the data is used up
   * or a read fails. Example: with 100 bytes loaded, offsetCurrent at 96 and a 50-byte chunk
   * arriving, left is 4, the new array is 54 bytes with the 4 old bytes first, offsetCurrent
   * becomes 0 and offsetLastByte becomes 53.
   */
  private boolean getMoreData() throws Exception
  {
    boolean returnValue = false;
    int byteRead = 0;
    int left = 0; /* byte left in current buffer */

    // A buffer used up exactly ends the data unless the channel's file holds more bytes: the
    // channel itself is asked for its end of file only after the commit.
    if (endOfFile || (offsetCurrent > offsetLastByte && !channelHasMoreData()))
    {
      endOfFile = true;
      byteBuffer = null;
      return returnValue;
    }

    // A refill would shift every offset to 0 and leave the saved end mark pointing at the wrong
    // bytes, so it is refused.
    if (offsetMarkEnd != -1)
    {
      String m = "MarkEndOfRecord is ON, cannot get more data from external source";
      throw new Exception(m);
    }

    if (oStreamData != null)
    {
      /* use buffer passed in the constructor */
      byteBuffer = oStreamData;

      offsetCurrent = 0;
      offsetLastByte = byteBuffer.length - 1;

      oStreamData = null; // read once only

      return true;
    }

    byte[] tempByteBuffer = null;

    // A cursor of -1 together with a last byte of -1 means nothing has been loaded yet, so there
    // are no leftover bytes to keep.
    if ((offsetLastByte == -1) && (offsetCurrent == -1))
      // first access
      left = 0;
    else
    {
      left = offsetLastByte - offsetCurrent + 1;

      if (logger.isDebugEnabled())
      {
        logger.debug("DEBUG: left = 0x" + Integer.toHexString(left) + ", offsetLastByte = 0x" + Integer.toHexString(offsetLastByte) + ", offsetCurrent = 0x" + Integer.toHexString(offsetCurrent));
      }

    }

    try
    {
      if (oChannel == null)
      {
        byteBuffer = null;
        endOfFile = true;
        return false;
      }

      tempByteBuffer = oChannel.getStreamData();
      byteRead = tempByteBuffer.length;

      // The exception thrown here is caught by the general handler below, which sets end of file,
      // logs the trace and returns false.
      if (byteRead == 0)
      {
        byteBuffer = null;
        endOfFile = true;
        /* empty file */
        throw new Exception("Cannot read input binary file.");
      }

      if (left == 0)
      {
        if (byteRead == -1)
        {
          endOfFile = true;
        }
        else
        { // count read ok, previous buffer has no more pending data to be processed
          byteBuffer = tempByteBuffer;
          offsetCurrent = 0;
          offsetLastByte = byteRead - 1;
        }
      }
      else
      { // previous buffer has pending data to be processed
        if (byteRead == -1)
        {
          endOfFile = true;
        }
        else
        { // another chunk read
          int totalLength = (left + byteRead);

          previousByteBuffer = byteBuffer;

          if (logger.isDebugEnabled())
          {
            logger.debug("DEBUG: left = 0x" + Integer.toHexString(left) + ", byteRead = 0x" + Integer.toHexString(byteRead));
          }

          byteBuffer = new byte[totalLength];
          // Only the unread tail starting at offsetCurrent is copied; bytes already consumed are
          // dropped.
          System.arraycopy(previousByteBuffer, offsetCurrent, byteBuffer, 0, left); // copy previous bytes left from old buffer
          System.arraycopy(tempByteBuffer, 0, byteBuffer, left, byteRead); // fill up second part of new buffer

          offsetCurrent = 0;
          offsetLastByte = totalLength - 1; // concatenate with previous buffer
        }
      }
    }
    catch (ConnectorFileExceptionEndOfFile ex)
    {
      byteBuffer = null;
      endOfFile = true;
      return false;
    }
    catch (ConnectorFileExceptionFilesUnavailable fex)
    {
      throw fex;
    }
    catch (Exception ex)
    {
      byteBuffer = null;
      endOfFile = true;
      ex.printStackTrace();
      BinaryTrace.stackTraceToError(logger, ex);
      return returnValue;
    }

    returnValue = true;

    return returnValue;
  }

  /**
   * True only when the channel's underlying file position is below its size. A missing channel, a
   * missing file channel or an IOException all count as no more data.
   */
  private boolean channelHasMoreData()
  {
    FileChannel fileChannel = (oChannel == null) ? null : oChannel.oFileList.oInputChannel;

    try
    {
      return (fileChannel != null) && (fileChannel.position() < fileChannel.size());
    }
    catch (IOException ex)
    {
      return false;
    }
  }

  /**
   * Loops until the byte at offsetCurrent + size - 1 is loaded. Example: with offsetCurrent at 0,
   * a size of 4 needs offsetLastByte to be at least 3; false means the data ended first.
   */
  public boolean enoughBuffer(int size) throws Exception
  {
    while (offsetLastByte < offsetCurrent + (size - 1))
    {
      debugBuf("enoughBuffer"); // not ok
      if (!getMoreData())
      {
        debugBuf("enoughBuffer:ERROR:size:" + size);
        return false; // not ok
      }
    }
    return true; // ok
  }

  public byte[] getByteArrayToEnd() throws Exception
  {
    // The length is the distance to the open mark, so a mark must be set first; a length of 0
    // yields null from getByteArray.
    return getByteArray(offsetMarkEnd - offsetCurrent);
  }

  /**
   * pos counts from offsetCurrent, and all pos bytes are loaded before the mark is set, because
   * refills are refused while a mark is open. Example: offsetCurrent 10 with pos 20 sets the mark
   * at 30 and pushes any earlier mark.
   */
  public boolean markEndOfRecord(int pos) throws Exception
  {
    boolean returnValue = false;

    if (enoughBuffer(pos))
    {
      if (offsetMarkEnd != -1)
      {
        offsetMarkEndStack.push(new Integer(offsetMarkEnd));
      }

      offsetMarkEnd = offsetCurrent + pos;
      returnValue = true;
      debugBuf("markEndOfRecord");
    }
    else
    {
      debugBuf("markEndOfRecord:pos:" + pos);
      logger.error("ERROR: no more data");
    }
    return returnValue;
  }

  /**
   * Moves the cursor to the innermost mark and reinstates the enclosing one, or clears marking
   * when none remains; it always returns true.
   */
  public boolean jumpToEndOfRecord()
  {
    boolean returnValue = true;
    offsetCurrent = offsetMarkEnd;

    if (!offsetMarkEndStack.empty())
    {
      offsetMarkEnd = offsetMarkEndStack.pop().intValue();
    }
    else
    {
      offsetMarkEnd = -1;
    }

    debugBuf("jumpToEndOfRecord");
    return returnValue;

  }

  public boolean getEndOfFile()
  {
    // Once the cursor passes the last loaded byte, the flag is set and stays set.
    if (offsetCurrent > offsetLastByte)
    {
      endOfFile = true;
    }

    return endOfFile;
  }

  /**
   * Raw cursor setters used to restore saved positions; the values are not checked against the
   * loaded range.
   */
  public void setOffsetCurrent(int i)
  {
    offsetCurrent = i;
  }

  public void setOffsetLastByte(int i)
  {
    offsetLastByte = i;
  }

  public char peekChar() throws Exception
  {
    byte returnValue[] = peekByteArray(1);
    debugBuf("peekChar", 1);

    String s = new String(returnValue, 0, 1, encoding);
    return s.charAt(0);
  }

  public char getChar() throws Exception
  {
    byte returnValue[] = getByteArray(1);

    String s = new String(returnValue, 0, 1, encoding);
    return s.charAt(0);
  }

  public String getString(int length) throws Exception
  {
    byte returnValue[] = getByteArray(length);

    String s = new String(returnValue, 0, length, encoding);
    return s.trim();
  }

  /**
   * For the EBCDIC code pages listed, bytes below 0x40 are replaced by the space byte 0x40. For
   * any other encoding, control bytes below 0x20, except tab, LF and CR, become 0x20. The result
   * is decoded with urbtEncoding and only right-trimmed, so leading blanks are kept.
   */
  public String getStringPrintable(int length) throws Exception
  {
    byte returnValue[] = getByteArray(length);

    // for message dependent binary data : filter non-printable chars

    if ( (urbtEncoding.equalsIgnoreCase("cp037")) 
        || (urbtEncoding.equalsIgnoreCase("cp424")) 
        || (urbtEncoding.equalsIgnoreCase("cp1112")) 
        || (urbtEncoding.equalsIgnoreCase("cp1140")) 
      )
    {
      for (int i = 0; i < returnValue.length; i++)
      {
        byte b = returnValue[i];

        if ((b & 0xFF) < 0x40)
        {
          returnValue[i] = (byte) 0x40;
        }
      }
    }
    else
    {
      for (int i = 0; i < returnValue.length; i++)
      {
        byte b = returnValue[i];

        if ((b & 0xFF) < 0x20)
        {
          if (((b & 0xFF) != 0x9) 
          && ((b & 0xFF) != 0xA) 
          && ((b & 0xFF) != 0xD))
          {
            returnValue[i] = (byte) 0x20;
          }
        }
      }
    }
    
    String s = new String(returnValue, 0, length, urbtEncoding);

    return (rtrim(s));
  }

  /**
   * Example: "AB  " stops at index 1 and returns "AB"; an all-blank string ends at -1 and returns
   * "".
   */
  private String rtrim(String value) 
  {
    int i = 0;
    
    for ( i = value.length() - 1; i >= 0 && Character.isWhitespace(value.charAt(i)); i-- ) 
    {
    }

    return value.substring( 0, i + 1 );
  }

  public String peekString(int length) throws Exception
  {
    byte returnValue[] = peekByteArray(length);
    debugBuf("peekString", length);

    String s = new String(returnValue, 0, length, encoding);
    return s.trim();
  }

  /**
   * A length of 0 returns null without moving the cursor; otherwise peekByteArray copies the bytes
   * and the cursor then moves past them.
   */
  public byte[] getByteArray(int length) throws Exception
  {
    byte returnValue[] = null;

    if (length == 0)
    {
      return null;
    }

    returnValue = peekByteArray(length);
    this.offsetCurrent += length;
    debugBuf("getByteArray", length);

    return returnValue;
  }

  /**
   * Throws when the data ends before length bytes are loaded; the returned array is a fresh copy.
   */
  public byte[] peekByteArray(int length) throws Exception
  {
    byte returnValue[] = null;

    if (length == 0)
    {
      return null;
    }

    if (!enoughBuffer(length))
    {
      throw new Exception("No more data: cannot read " + length + " bytes from input");
    }

    returnValue = new byte[length];
    System.arraycopy(byteBuffer, offsetCurrent, returnValue, 0, length);

    debugBuf("peekByteArray", length);

    return returnValue;
  }

  /**
   * Reads 8 bytes through peekLong and then advances the cursor; getInt, getShort and getByte pair
   * with their peek methods the same way.
   */
  public long getLong() throws Exception
  {
    long returnValue = peekLong();
    this.offsetCurrent += sizeOfLong;

    return returnValue;
  }

  public long peekLong() throws Exception
  {
    long returnValue = 0;

    enoughBuffer(sizeOfLong);

    // Wraps the loaded array at the cursor without copying it; getLong reads big-endian by
    // default.
    returnValue = (ByteBuffer
      .wrap(byteBuffer, offsetCurrent, sizeOfLong)
      .getLong());

    if (endian == littleEndian)
    {
      returnValue = Long.reverseBytes(returnValue);
    }

    debugBuf("peekLong");

    return returnValue;
  }

  public int getInt() throws Exception
  {
    int returnValue = peekInt();
    offsetCurrent += sizeOfInt;

    return returnValue;
  }

  public int peekInt() throws Exception
  {
    int returnValue = 0;

    enoughBuffer(sizeOfInt);

    returnValue = (ByteBuffer
      .wrap(byteBuffer, offsetCurrent, sizeOfInt)
      .getInt());

    if (endian == littleEndian)
    {
      returnValue = Integer.reverseBytes(returnValue);
    }
    debugBuf("peekInt");

    return returnValue;
  }

  public short getShort() throws Exception
  {
    short returnValue = peekShort();
    offsetCurrent += sizeOfShort;

    return returnValue;
  }

  public short peekShort() throws Exception
  {
    short returnValue = 0;

    enoughBuffer(sizeOfShort);

    returnValue = (ByteBuffer
      .wrap(byteBuffer, offsetCurrent, sizeOfShort)
      .getShort());

    if (endian == littleEndian)
    {
      returnValue = Short.reverseBytes(returnValue);
    }

    debugBuf("peekShort");
    return returnValue;
  }

  public byte getByte() throws Exception
  {
    byte s = peekByte();

    offsetCurrent += sizeOfByte;
    return s;

  }

  public byte peekByte() throws Exception
  {
    enoughBuffer(sizeOfByte);

    debugBuf("peekByte");
    return byteBuffer[offsetCurrent];
  }

  /**
   * A length of 0, or one larger than the bytes left, is cut down to the bytes left. Example:
   * offsetCurrent 8, offsetLastByte 15 and length 20 give 8. Returns null if Dump fails.
   */
  public String dumpBuf(String name, int length)
  {
    // debug only
    Define.currentThreadDebugStack("BinaryBuffer.java:dumpBuf()");

    int maxLength = Math.max(0, offsetLastByte - offsetCurrent + 1);
    int rawLength = length;

    if (length == 0 || length > maxLength)
    {
      length = maxLength;
    }

    String title = "Dump Binary Buffer: " + name + ", original length=" + "0x" + Integer.toHexString(rawLength) + ", length=" + "0x"
      + Integer.toHexString(length) + ", offsetCurrent=" + "0x" + Integer.toHexString(offsetCurrent) + ", offsetLastByte=" + "0x"
      + Integer.toHexString(offsetLastByte) + ", offsetMarkEnd=" + "0x" + Integer.toHexString(offsetMarkEnd) + Define.newLine;

    byte returnValue[] = null;
    returnValue = new byte[length];
    System.arraycopy(byteBuffer, offsetCurrent, returnValue, 0, length);
    String dumpMsg = null;
    try
    {
      dumpMsg = Dump.dump(title, returnValue, length);
    }
    catch (Exception ignore)
    {
    }
    return dumpMsg;
  }

  /**
   * Builds an error text holding the cursor offset and a dump of up to length bytes starting at
   * the cursor.
   */
  public String wrongEyeCatcher(String eyeCatcher, int length)
  {
    String errMsg = "Invalid eyecatcher = '" + eyeCatcher + "' at the current offset " + getOffsetCurrent() + Define.newLine;

    StringBuilder sb = new StringBuilder();
    sb.append(errMsg).append(dumpBuf(null, length));

    return sb.toString();
  }

  /**
   * With a length the bytes themselves are dumped, while the overload without one logs only the
   * three offsets.
   */
  private void debugBuf(String name, int length)
  {

    if (debugFlag && logger.isDebugEnabled())
    {
      logger.debug(dumpBuf(name, length));
    }

  }

  private String bufOffsetStr(String name)
  {
    return ("DEBUG: " + name + ", offsetCurrent=" + "0x" + Integer.toHexString(offsetCurrent) + ", offsetLastByte=" + "0x" + Integer.toHexString(offsetLastByte) + ", offsetMarkEnd=" + "0x" + Integer.toHexString(offsetMarkEnd));
  }

  private void debugBuf(String name)
  {

    if (debugFlag && logger.isDebugEnabled())
    {
      logger.debug(bufOffsetStr(name));
    }

  }

  public String getUrbtEncoding()
  {
    return urbtEncoding;
  }

  public void setUrbtEncoding(String encoding)
  {
    this.urbtEncoding = encoding;
  }

  public byte[] getByteBuffer()
  {
    return byteBuffer;
  }

  public short getEndian()
  {
    return endian;
  }

  public void setEndian(short endian)
  {
    this.endian = endian;
  }

  public int getOffsetCurrent()
  {
    return offsetCurrent;
  }

    /**
     * Writes the bytes from the saved offset up to the byte before the cursor. Example: a saved
     * offset of 10 with offsetCurrent at 25 copies bytes 10 to 24, a length of 15, and a saved -1
     * counts as 0. Both offsets must lie in the same loaded array, since refills restart offsets
     * at 0. A failed save is logged, not thrown.
     */
    public void saveToFile(short dbid, short fileNumber, BinaryBufferOffset savedOffset) throws Exception
    {
        byte[] buf = null;
        
        int startPos = savedOffset.getOffsetCurrent();

        if (startPos == -1)
        {
            startPos = 0;
        }

        int endPos = offsetCurrent - 1;

        int length = endPos - startPos + 1;

        buf = new byte[length];

        if (logger.isDebugEnabled())
        {
            logger.debug("DEBUG: BinaryBuffer saveToFile(): startPos '" + startPos + "', endPos '" + endPos + "', length '" + length + "'");
            debugBuf("saveToFile", length);
        }

        System.arraycopy(byteBuffer, startPos, buf, 0, length);

        boolean bReturn = BinaryFileAccessUtil.saveBinaryFileAccess(dbid, fileNumber, buf, // byte[] bytes
            "urbf"); // String fileName

        StringBuilder sb = new StringBuilder();

        sb.append("dbid '").append(dbid);
        sb.append("', fileNumber '").append(fileNumber).append("'");

        String name = sb.toString();

        if (!bReturn)
        {
            logger.error(MessageManager.getMessage("Webdav.Saveerr", new Object[]{name}));
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("DEBUG: saved " + name);
            }
        }
    }
}
