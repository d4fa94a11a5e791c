/*
 * Turns byte chunks read from a ConnectorFileChannel into XML transactions or binary messages.
 * getCompletedTransaction passes each chunk to handleCodePageAndPrefixLength. At each block start
 * that method decides whether the data is headerless UTF-8 or cp037 text, a block with a 15-byte
 * header giving its code page and payload length, or a binary message file. It then appends the
 * decoded payload to sPartialTransaction, and isTransactionComplete cuts the first finished
 * TransactionPart out of that buffer. Once binary data is seen, calls go to a BinaryMain until end
 * of file, when its buffered message and output are parked in leftMessageBinary and leftOutput for
 * the caller to drain.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.binmessage.BinaryMain;
import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.config.ConnectorFileMetrics;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.sqlclt.BufferExecute;
import com.zallador.ada.reptor.util.Define;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads transactions from a file channel, either as XML transaction parts
 * or as binary messages.
 */
public class ConnectorFileTransaction extends ConnectorFileBase {

	private static final Logger logger = LogManager.getLogger(ConnectorFileTransaction.class);
	public ConnectorFileChannel oChannel = null;
	/**
	 * Created on the first call after binary data is detected and cleared at that file's end of
	 * file, so the next binary file gets a new one.
	 */
	private BinaryMain binaryMain = null;
	private BinaryMessageInfo binaryMsgInfo = null;
	/**
	 * Reused for every XML result and overwritten by the next completed transaction, so callers
	 * must copy it first.
	 */
	public StringBuilder sCompletedTransaction = new StringBuilder();
	/**
	 * Decoded text not yet cut into a transaction; after a cut it may hold the start of the next
	 * TransactionPart.
	 */
	public StringBuilder sPartialTransaction = new StringBuilder();
	/**
	 * Chosen at block start and kept for the continuation chunks of that block.
	 */
	public String sCodePage = null;
	private int byteArrayOffset = 0; // header length to skip in the current block
	/**
	 * Payload bytes of the current headed block still to come; zero means no limit, so a
	 * headerless chunk is used whole.
	 */
	private int bytePayLoadLength = 0;
	/**
	 * True when the next chunk must be checked for a format byte or header.
	 */
	private boolean startOfBlock = true;
	/**
	 * Bytes after the end of a block's payload in the same chunk; the next loop pass treats them
	 * as the start of a new block.
	 */
	byte[] leftOverFromPreviousRead = null;
	/**
	 * A block start too short to hold the whole header, joined to the front of the next chunk.
	 */
	byte[] savedPartialBlockHeader = null;
	private byte[] pendingDecodeBytes = null; // incomplete UTF-8 sequence carried to the next read
	/**
	 * Extra switch on this class's debug output, on top of the logger level.
	 */
	private static boolean debugLocalFlag = true;
	/**
	 * Set when a block starts with the binary format byte; sends later calls to BinaryMain until
	 * end of file.
	 */
	private boolean bBinaryMessage = false;
	public SourceMessageBinary leftMessageBinary = null; // for last Binary Message
	public StringBuilder leftOutput = null; // for last XML Message
	private String targetName = null;

	public ConnectorFileTransaction(String directory, ConnectorFileMetrics metrics)
	{
		super(metrics);
		this.oChannel = new ConnectorFileChannel(directory, metrics);
	}

	/**
	 * Uses a channel supplied by the caller instead of one opened on a directory.
	 */
	public ConnectorFileTransaction(ConnectorFileChannel channel, ConnectorFileMetrics metrics)
	{
		super(metrics);
		this.oChannel = channel;
	}

	/**
	 * Read only when BinaryMain is first set up, where it picks the binary target type.
	 */
	public void setTargetName(String t) {
		targetName = t;

	}
	/**
	 * Returns the StringBuilder of one completed XML transaction or the object BinaryMain
	 * produces. Channel exceptions, including end of file and files unavailable, pass to the
	 * caller, as do header and format errors from the chunk handling.
	 */
	public Object getCompletedTransaction() throws Exception
	{
		byte[] oStreamData = null;

		if (bBinaryMessage) {
			try {
				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("DEBUG:ConnectorFileTransaction.java:getCompletedTransaction():1");
				}
				return binaryMain.returnURBS_URBFOnly(null, binaryMsgInfo);
			}
			catch (Exception ex) {
				// At end of file the binary mode ends, so the next file is inspected afresh. What
				// BinaryMain still holds is kept for the caller, and the exception is rethrown so
				// the runtime can drain it.
				if (ex instanceof ConnectorFileExceptionEndOfFile) {
					leftMessageBinary = binaryMain.dumpInternalSourceMessageBinary();
					if (leftMessageBinary != null && debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: leftMessageBinary:");
						leftMessageBinary.dumpDebugInfo();
					}
					leftOutput = binaryMain.dumpInternalOutput();
					if (leftOutput != null && debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: leftOutput: " + leftOutput.toString());
					}
					// we finished the binary message for current file, so reset flag.
					bBinaryMessage = false;
					binaryMain = null;
				}
				throw ex;
			}
		}

		// In binary mode the check is true at once, so the loop ends after the chunk that switched
		// the mode.
		while (!isTransactionComplete()) {

			if (leftOverFromPreviousRead != null) {
				if (debugLocalFlag && logger.isDebugEnabled())
					logger.debug("DEBUG: Found left message from previous File Source, length: " + leftOverFromPreviousRead.length);
				// Leftover bytes begin the next block, so the format and header check runs on them
				// again.
				oStreamData = leftOverFromPreviousRead;
				leftOverFromPreviousRead = null;
				startOfBlock = true;
			}
			else {

				try
				{
					oStreamData = oChannel.getStreamData();

					if (debugLocalFlag && logger.isDebugEnabled()) {
						if (oStreamData != null)
							logger.debug("DEBUG: Read message from File Source, length: " + oStreamData.length);
						else
							logger.debug("DEBUG: Read message from File Source, length: " + 0);
					}
				}
				catch (ConnectorFileException ex) {
					throw ex;
				}

				// Both counters at zero means nothing has been counted since they were last reset,
				// so this chunk is parsed as a block start.
				if (oChannel.nFileBytesRead == 0 && oChannel.nTotalFileBytes == 0) {
					startOfBlock = true;
				}
			}

			// An empty chunk, such as an empty leftover, only changes startOfBlock.
			if (oStreamData != null && oStreamData.length > 0)
				handleCodePageAndPrefixLength(oStreamData);
		}

		if (bBinaryMessage) {

			// Given the channel and the chunk that contained the binary format byte.
			if (binaryMain == null) {
				binaryMain = new BinaryMain(oChannel, oStreamData);

				// Without a target name the type stays UNUSED; otherwise BufferExecute decides
				// between ADABAS and LOADER.
				BinaryMessageInfo.TARGET_TYPE t_type = BinaryMessageInfo.TARGET_TYPE.UNUSED;
				if (targetName != null) {
					if (BufferExecute.isAdabasTarget(targetName))
						t_type = BinaryMessageInfo.TARGET_TYPE.ADABAS;
					else
						t_type = BinaryMessageInfo.TARGET_TYPE.LOADER;
				}

				binaryMsgInfo = new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.FILE, t_type);
			}

			Object obj = binaryMain.returnURBS_URBFOnly(null, binaryMsgInfo);
			if (debugLocalFlag && logger.isDebugEnabled()) {
				logger.debug("DEBUG:ConnectorFileTransaction.java:getCompletedTransaction():targetName: " + targetName + ", return obj: " + obj);
			}
			return obj;
		}
		else {
			// Only XML results reset the per-transaction byte count and add the transaction's
			// character length to the running total.
			oChannel.nFileBytesRead = 0;
			oChannel.nTotalBytesRead += sCompletedTransaction.length();
		}

		return sCompletedTransaction;
	}

	/**
	 * Strips any block header and updates the code page and payload state. It then decodes this
	 * chunk's payload bytes, appends them to sPartialTransaction and adds the consumed bytes to
	 * the channel counters. Header and format errors are thrown, while errors during copying and
	 * decoding are printed and not rethrown.
	 */
	private void handleCodePageAndPrefixLength(byte[] inputBufferData) throws Exception
	{
		int inputBufferDataLength = inputBufferData.length;

		if (startOfBlock)
		{ // Start of Block
			if (debugLocalFlag && logger.isDebugEnabled()) {
				logger.debug("DEBUG: File Source: Starting of a new Block");
			}

			// concatenation of partial block header if any
			if (savedPartialBlockHeader != null) {
				byte [] tempBuffer = new byte[savedPartialBlockHeader.length + inputBufferDataLength];
				System.arraycopy(savedPartialBlockHeader, 0, tempBuffer, 0, savedPartialBlockHeader.length);
				System.arraycopy(inputBufferData, 0, tempBuffer, savedPartialBlockHeader.length, inputBufferDataLength);

				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("DEBUG: File Source: savedPartialBlockHeader.length '" + savedPartialBlockHeader.length + "', inputBufferData.length '" + inputBufferData.length + "' and total length '" + tempBuffer.length + "'");
				}

				inputBufferData = tempBuffer;
				savedPartialBlockHeader = null;
			}

			if (inputBufferData.length < 1) {
				savedPartialBlockHeader = inputBufferData;
				return;
			}

			byte firstByte = inputBufferData[0];
			// Two first-byte values mean headerless text in UTF-8 or cp037 and one marks a binary
			// file; any other value must begin the 15-byte header.
			switch(firstByte) {
				case 0x3C:
					sCodePage = "utf8";
					byteArrayOffset = 0;

					if (debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: File Source is UTF8 codepag");
					}
					break;

				case 0x4C:
					sCodePage = "cp037";
					byteArrayOffset = 0;

					if (debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: File Source is EBCDIC codepag");
					}
					break;

				case (byte) 0xE4:
					// Binary Message
					bBinaryMessage = true;
					if (debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: File Source is Binary Message File");
					}
					// Leaves the chunk unconsumed and uncounted and keeps startOfBlock set;
					// getCompletedTransaction hands the chunk to BinaryMain.
					return;

				default:
					// Block header: "ART241X", 4-byte code page, 4-byte payload length, then the payload
					if (inputBufferData.length < 15) {
						savedPartialBlockHeader = inputBufferData;
						return;
					}

					byte[] header = new byte[7];
					String s241Header = "ART241X";
					String sHeader = null;
					System.arraycopy(inputBufferData, 0, header, 0, 7);
					// The header's first byte decides whether the marker is read as cp037 or
					// UTF-8; any other value is rejected with the header shown in hex.
					if (firstByte == (byte)0xC1) {
						try {
							sHeader = new String(header, "cp037");
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}

					} else if (firstByte == (byte)0x41) {
						try {
							sHeader = new String(header, "utf8");
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}

					} else {
						StringBuffer msg1 = new StringBuffer("Error: The content of file is not supported. Hex value of header: ");
						msg1.append(Define.printByteArrayAsHexString(header));
						throw new Exception(msg1.toString());
					}

					if (!s241Header.equals(sHeader)) {

						throw new Exception("ERROR: Can not find expected token 'ART241X'");
					}

					byte[] codePageBytes = new byte [4];
					byte[] lengthBytes = new byte [4];
					try {
						System.arraycopy(inputBufferData, 7, codePageBytes, 0, 4);
						System.arraycopy(inputBufferData, 11, lengthBytes, 0, 4);
					}
					catch (Exception ex) {
						logger.error("ERROR: inputBufferData.length '" + inputBufferData.length + "'");
						logger.error("ERROR: lengthBytes.length '" + lengthBytes.length + "'");
						ex.printStackTrace();
					}

					// Both fields are big-endian; for example, length bytes 00 00 01 2C give a
					// payload of 300 bytes.
					int codePageValue = ((codePageBytes[0] & 0xFF) << 24) | ((codePageBytes[1] & 0xFF) << 16) | ((codePageBytes[2] & 0xFF) << 8) | (codePageBytes[3] & 0xFF);
					bytePayLoadLength = ((lengthBytes[0] & 0xFF) << 24) | ((lengthBytes[1] & 0xFF) << 16) | ((lengthBytes[2] & 0xFF) << 8) | (lengthBytes[3] & 0xFF);

					if (debugLocalFlag && logger.isDebugEnabled()) {
						logger.debug("DEBUG: File Source has Pay Load length: " + bytePayLoadLength );
					}

					byteArrayOffset = 15;

                    if (debugLocalFlag && logger.isDebugEnabled()) {
                        logger.debug("DEBUG: File Source has Header Offset value 15 bytes");
                    }

                    // An unknown numeric code page stops processing with an exception.
                    sCodePage = ConnectorThread.getCodepageName(codePageValue);

					if (sCodePage == null) {
						throw new Exception("ERROR: Can not understand code page '" + codePageValue + "'");
					}
			}

			startOfBlock = false;
		}
		else
		{ // Continuation of Block
			// Continuation chunks carry no header, so every byte is payload until
			// bytePayLoadLength runs out.
			byteArrayOffset = 0;

			if (debugLocalFlag && logger.isDebugEnabled()) {
				logger.debug("DEBUG: File Source reset Header Offset value to 0");
			}
		}

		try
		{
			byte[] newByteArray = null;
			int realBufferLength = inputBufferData.length - byteArrayOffset;

			if (debugLocalFlag && logger.isDebugEnabled()) {
				logger.debug("DEBUG: File Source, realBufferLength '" + realBufferLength + "'");
			}

			if (realBufferLength < 0) {
				throw new ConnectorFileException("Internal Error: oStreamData.length '" + inputBufferData.length + "' less than byteArrayOffset '" + byteArrayOffset + "'");
			}

			// Worked case: a header announcing 300 bytes in a 215-byte chunk gives 200 payload
			// bytes and leaves 100 owed. A following 150-byte chunk then supplies those 100, and
			// its last 50 bytes go to leftOverFromPreviousRead. An exact fit leaves an empty
			// leftover, which still marks the next chunk as a block start.
			if (realBufferLength >= bytePayLoadLength) {
				if (bytePayLoadLength != 0) {
					int extraByteLength = realBufferLength - bytePayLoadLength;
					leftOverFromPreviousRead = new byte[extraByteLength];
					int skipByteLength = byteArrayOffset + bytePayLoadLength;
					System.arraycopy(inputBufferData, skipByteLength, leftOverFromPreviousRead, 0, extraByteLength);

					realBufferLength = bytePayLoadLength;
					bytePayLoadLength = 0;
				}
			}
			else {
				bytePayLoadLength -= realBufferLength;
				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("DEBUG: File Source, still have pay load to be read '" + bytePayLoadLength + "' at the next block");
				}
			}

			if (realBufferLength > 0) {
				newByteArray = new byte[realBufferLength];
				System.arraycopy(inputBufferData, byteArrayOffset, newByteArray, 0, realBufferLength);
				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("DEBUG: File Source, skip first '" + byteArrayOffset + "' bytes and copy '" + realBufferLength + "' to new Byte Buffer");
				}
				byteArrayOffset = 0;
			} else {
				newByteArray = null;
			}

			// A UTF-8 tail held back from the previous chunk goes in front of the new bytes before
			// decoding.
			if (pendingDecodeBytes != null && newByteArray != null) {
				byte[] joined = new byte[pendingDecodeBytes.length + newByteArray.length];
				System.arraycopy(pendingDecodeBytes, 0, joined, 0, pendingDecodeBytes.length);
				System.arraycopy(newByteArray, 0, joined, pendingDecodeBytes.length, newByteArray.length);
				newByteArray = joined;
				pendingDecodeBytes = null;
			}

			// A multibyte character split across chunks is cut off and kept, so it is decoded
			// whole with the next chunk rather than as replacement characters.
			if (newByteArray != null && newByteArray.length > 0 && Charset.forName(sCodePage).equals(StandardCharsets.UTF_8)) {
				int completeLength = completeUtf8Length(newByteArray);
				if (completeLength < newByteArray.length) {
					pendingDecodeBytes = Arrays.copyOfRange(newByteArray, completeLength, newByteArray.length);
					newByteArray = Arrays.copyOf(newByteArray, completeLength);
				}
			}

			if (newByteArray  != null && newByteArray.length > 0) {
				String sTemp = new String(newByteArray, sCodePage);

				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("*****String in Buffer*****");
					logger.debug(sTemp);
					logger.debug("*******sPartialTransaction******Before******");
					logger.debug(sPartialTransaction);
				}

				sPartialTransaction.append(sTemp);

				if (debugLocalFlag && logger.isDebugEnabled()) {
					logger.debug("*******sPartialTransaction******After******");
					logger.debug(sPartialTransaction);
					logger.debug("*******sPartialTransaction******End******");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// The counters include header bytes; bytes set aside as leftover are counted when reprocessed.
		int consumedLength = inputBufferData.length - (leftOverFromPreviousRead != null ? leftOverFromPreviousRead.length : 0);
		oChannel.nFileBytesRead += consumedLength;
		oChannel.nTotalFileBytes += consumedLength;
	}

	/**
	 * Returns how many leading bytes end on a complete UTF-8 character. It steps back over at most
	 * three trailing continuation bytes to a lead byte, works out the sequence length from it, and
	 * cuts before the lead if bytes are missing. For example, a buffer ending in E2 82 stops at
	 * E2, which needs 3 bytes but has 2, so the result is the length minus 2. An ASCII last byte
	 * or a buffer of only continuation bytes gives the full length.
	 */
	private static int completeUtf8Length(byte[] data)
	{
		int i = data.length - 1;
		while (i >= 0 && i > data.length - 4 && (data[i] & 0xC0) == 0x80) {
			i--;
		}
		if (i < 0) {
			return data.length;
		}
		int lead = data[i] & 0xFF;
		int needed = (lead >= 0xF0) ? 4 : (lead >= 0xE0) ? 3 : (lead >= 0xC0) ? 2 : 1;
		return (data.length - i < needed) ? i : data.length;
	}

	/**
	 * Determine if the buffered partial transaction is complete.
	 * If it is complete then the completed transaction is kept and removed
	 * from the partial transaction, otherwise the partial is kept.
	 *
	 * @return true if message is complete, false otherwise
	 */


	private boolean isTransactionComplete()
	{
		int iTransEnd = 0;
		int iTransLen = 0;
		char cCrlf;

		if (bBinaryMessage) {
			return true;
		}

		if (sPartialTransaction == null || sPartialTransaction.length() == 0)
		{
			return false;
		}

		// Only the first closing tag counts, and everything before it, including text ahead of the
		// opening tag, becomes the completed transaction.
		iTransEnd = sPartialTransaction.indexOf("</TransactionPart>");
		if (iTransEnd < 0)
		{
			return false;
		}

		iTransLen = iTransEnd + "</TransactionPart>".length();
		sCompletedTransaction.setLength(0);
		sCompletedTransaction.append(sPartialTransaction);
		sCompletedTransaction.setLength(iTransLen);

		// test for other control chars following transaction part
		boolean bLoop = true;

		// CR and LF right after the closing tag are deleted from the buffer but not added to the
		// result, so "</TransactionPart>\r\n<Tr" leaves "<Tr" buffered. The end of the buffer
		// reads as a space, which stops the loop.
		while (bLoop)
		{
			cCrlf = (sPartialTransaction.length() >= iTransLen+1)
					?sPartialTransaction.charAt(iTransLen):' ';
			if (cCrlf != 0x0d && cCrlf != 0x0a)
			{

				bLoop = false;
			}
			else
			{
				iTransLen++;
			}
		}

		sPartialTransaction.delete(0, iTransLen);
		return true;

	}

    /**
     * Commit the current transaction.
     *
     * @return true if a channel is present, false otherwise
     */
	public boolean commitTransaction()
	{
		if (this.oChannel == null)
		{

			return false;
		}

		this.oChannel.commitTransaction();

		return true;
	}


  	/**
  	 * Returns the channel's current file id, or null when there is no channel.
  	 */
  	public String getFileId()
  	{
  		String sFileId = null;
  		if (this.oChannel == null)
  		{
  			return sFileId;
  		}

  		sFileId = this.oChannel.getFileId();

  		return sFileId;

  	}

}
