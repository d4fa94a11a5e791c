/*
 * Decodes one data unit of a user buffer into an AdabasObjectWrapper. The constructor reads and
 * checks a fixed header, then decodeOneRecord walks the trunk fields of the related URBF's field
 * table in order, consuming each field's bytes from the buffer. Plain and MU fields go straight to
 * decodeDataFormat. A PE holder goes through handlePeElements to one of four readers, chosen by
 * the optimized setting and its children's URBG flags. Every reader ends in decodeDataFormat,
 * which converts the bytes, stores them through setValue and, when a writer is given, emits an F
 * element inside the E element the constructor opens and decodeOneRecord closes. Each step
 * consumes bytes, so a field that reads too many or too few shifts every field after it.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.service.JMSMessage;
import com.zallador.ada.reptor.util.Dump;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Class <code>BinaryURBD</code> the class represents URBD when parsing user buffer.
 *
 */
public class BinaryURBD {

	private static final Logger	logger			= BinaryTrace.getLogger(BinaryURBD.class);

	/**
	 * Smallest header length accepted; the constructor rejects a shorter lenURBD before reading
	 * the header fields that follow the two lengths.
	 */
	public static final int URBD_LEN = 32;
	
	/**
	 * Length of the whole unit, counted from the eye-catcher, so the 12 bytes already read are
	 * subtracted when its end mark is set.
	 */
	public int lenTotal;
	/**
	 * Length of the header alone, counted the same way as lenTotal and checked against URBD_LEN.
	 */
	public int lenURBD;
	public int lenData;
	public int sequenceNumber;
	/**
	 * Image kind read from the header; the debug text lists A for after image, B for before image
	 * and K for before image of the primary key. It is copied into the wrapper for the subscriber.
	 */
	public char dataType;
	public char updateType; //get from URBR
	
	/**
	 * Set by setValue whenever a value is stored and cleared at the start of each PE reader, so
	 * the non-optimized readers can tell whether any occurrence produced data.
	 */
	private boolean dataSet;
	
	/**
	 * Supplies the field table, the optimized setting and the metadata; the PE helpers read it
	 * from this field rather than from a parameter.
	 */
	private BinaryURBF urbf;
	/**
	 * Result of decoding, created in decodeOneRecord with the ISN, image type, update type, URBF
	 * and URBR, and handed out by getAdabasObject.
	 */
	private AdabasObjectWrapper adabasObject;

	/**
	 * Occurrence objects of the PE holder being decoded, replaced for each holder; the PE readers
	 * append one object for each PE index the first time that index is met.
	 */
	private ArrayList<AdabasObject> peList;
	/**
	 * Used only to choose the Java type of packed and unpacked values that have no precision.
	 */
	private Metadata metadata;


	private void dumpURBFGFFT(BinaryURBF urbf) {
		BinaryGFFT gfft = urbf.gfft;
		gfft.dump();
	}
	/**
	 * Constructor, parse user buffer unit when called.
	 *
	 * @param buf		buffer
	 * @param urbf		URBF related to the URBD
	 * @param urbr		URBR related to the URBD
	 * @param bw		BufferedWriter for output
	 * @param urbt		URBT, not used
	 * @throws Exception exception
	 */
	public BinaryURBD (BinaryBuffer buf, BinaryURBF urbf, BinaryURBR urbr, BufferedWriter bw, BinaryURBT urbt) throws Exception {

		// The URBF must be set before decoding starts, since handlePeElements and
		// peElementsOptimized read it from the field.
		this.urbf = urbf;
		this.metadata = urbf.getMetadata();
		String eyeCatcher=null;
		// Header order is eye-catcher, total length, header length; the eye-catcher is only
		// logged.
		eyeCatcher = buf.getString(4);  //eyeCatcher
		lenTotal = buf.getInt();
		lenURBD = buf.getInt();

		//Set updateType from urbr
		updateType = urbr.updateType;

		// A header shorter than URBD_LEN cannot hold the fields read next, so the unit is rejected
		// with an IllegalArgumentException wrapping the message.
		if (lenURBD < URBD_LEN) {
			String errMsg = "URBD: insufficient length = " + lenURBD + "; expected = " + URBD_LEN;
			logger.error(errMsg);
			throw new IllegalArgumentException(new Throwable(errMsg));
		}

		// Both lengths count from the start of the URBD, so the 12 bytes of eye-catcher and two
		// ints already read are subtracted; with lenURBD = 32 the header mark lies 20 bytes ahead.
		// The whole-unit mark is set before the header mark.
		buf.markEndOfRecord(lenTotal - 4 - 4 - 4 );
		buf.markEndOfRecord(lenURBD  - 4 - 4 - 4 );

		lenData = buf.getInt();
		sequenceNumber = buf.getInt();
		dataType = buf.getChar();

		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("URBD: eyeCatcher       = ").append(eyeCatcher).append(BinaryTrace.newLine);
			sb.append("URBD: lenTotal         = ").append(BinaryBuffer.hexString(lenTotal)).append(BinaryTrace.newLine);
			sb.append("URBD: lenURBD          = ").append(BinaryBuffer.hexString(lenURBD)).append(BinaryTrace.newLine);

			sb.append("URBD: lenData          = ").append(BinaryBuffer.hexString(lenData)).append(BinaryTrace.newLine);
			sb.append("URBD: sequenceNumber   = ").append(sequenceNumber).append(BinaryTrace.newLine);
			sb.append("URBD: dataType         = ").append(dataType).append(BinaryTrace.newLine);
			sb.append("      A: After  image of data storage").append(", B: Before image of data storage").append(", K: Before image of primary key").append(BinaryTrace.newLine);

			logger.debug(sb.toString());
		}

		// One jump follows the header fields and one follows the decoded data, one for each mark
		// set above.
		buf.jumpToEndOfRecord();

		// The E element opened here is closed at the end of decodeOneRecord; the file name is cut
		// to fileNameLength characters.
		if (bw != null) {

			bw.write("  <E File='" +
					urbf.fileName.substring(0, urbf.fileNameLength) +
					"' ISN='" +
					urbr.isn + "' Op='Populate' FNR='" + urbr.fileNumber +"'>" );	bw.newLine();
		}

		decodeOneRecord(buf, urbr, urbf, bw);		//actual data in buff

		buf.jumpToEndOfRecord();

	}

	/**
	 * Walks the trunk fields from the first entry of the field table through getNextTrunkField and
	 * decodes each by its type into a fresh wrapper. PE, UNUSEDPE, MUPE and unlisted types only
	 * log a stack trace and consume no bytes, and the walk goes on with the next field.
	 */
	private void decodeOneRecord(BinaryBuffer buf, BinaryURBR urbr, BinaryURBF urbf , BufferedWriter bw) throws Exception {
		BinaryField field;
		BinaryField.FIELDTYPE fieldType;
		boolean readOnly = false;
		// indexFirst and indexLast carry the MU occurrence range between trunk fields of this
		// record: an optimized UNUSEDCOUNT sets them and a later MU or PE holder uses them. They
		// are not reset after use, so they keep their last values for following fields.
		int	indexFirst = 0xc7;
		int	indexLast = 0;
	    int isn = urbr.isn;

	    adabasObject = AdabasObjectWrapper.newObject();
	    // The ISN is stored as a long under the key ISN before any field value, so even a record
	    // with no data has one key.
	    adabasObject.getAdabasObject().putValue("ISN", (long)isn);
	    //updateType and dataType are needed in subscriber
	    adabasObject.setDataType(dataType);
	    adabasObject.setUpdateType(urbr.updateType);
	    adabasObject.setUrbf(urbf);
	    adabasObject.setUrbr(urbr);

		field = urbf.gfft.fields.get(0);
		do {
			fieldType = field.getFieldType();			//can be normal, UNUSEDCOUNT, MU, PE, PEHOLDER, UNUSED

		    int elementIndex = field.getElementIndex();
		    readOnly = false;

		    // A field without a first child stays writable; otherwise that child's URBG flags
		    // decide.
		    if (field.getChild(0) != null) {
				byte urbgFlags = field.getChild(0).getUrbgFlags(); //child field is BinaryURBG
				//bit 0x01 of the URBG flags marks a read-only field
				readOnly = ((urbgFlags & 0x01) != 0x00);
			}

			if (logger.isDebugEnabled()) logger.debug("DEBUG: elementIndex='" + elementIndex + "', name='" + field.getName() + "'");

		    switch (fieldType) {
		    case NORMAL:{ /********************* NORMAL **************************************/

				// Index 0 and a null list make decodeDataFormat put the value straight into the
				// record object, and printMsg then writes no ix attribute.
				decodeDataFormat(readOnly, isn, buf, field, fieldType,
						0, 0, bw, adabasObject.getAdabasObject(), null);

				break;
			}
			case PEHOLDER: {	/***************** PEHOLDER ************************************/

				// The holder's own bytes are consumed before its occurrences; printMsg writes
				// nothing for this type, so the call only logs in debug mode.
				byte[] b = buf.getByteArray(field.getFieldLength()); //just eat it
				printMsg(isn, "UNUSED/PEHOLDER", elementIndex, field.getName(), null, 0, 0, 0, bw);

				int min = 0xc7;
				int max = 0;
				int cmin = min;
				int cmax = max;

				int childCount = field.getChildCount();

				// In optimized mode the range comes from the counters a preceding UNUSEDCOUNT
				// left. With the starting values 0xC7 and 0, indexLast becomes 1 and cmin is
				// lowered to 1, giving a single occurrence.
				if (urbf.isOptimized()) {
					// optimized case
					if (indexLast == 0) {
						indexLast = 1;
					}
					cmin = indexFirst;
					cmax = indexLast;
					if (cmin > cmax) {
						cmin = cmax;
					}
				}
				else {
					//non optimized case
					//first two may be guessed by looking at all of elements
					for (int i = 0; i < childCount; i++) {
						// The range is the smallest start and largest end over the children:
						// ranges 2..5 and 1..3 give 1..5. If every child is skipped, min and max
						// stay 0xC7 and 0 and the check below throws.
						BinaryField f = field.getChild(i);
						// A counter child holds the MU range of the next MUPE, not a PE range.
						if (f.getFieldType() == BinaryField.FIELDTYPE.UNUSEDPE) continue;
						cmin = f.getStartIndex();
						cmax = f.getEndIndex();
						if (cmin < min) min = cmin;
						if (cmax > max) max = cmax;
					}
					cmin = min;
					cmax = max;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: PE index range from " + cmin + " to " + cmax);
				}

				// Only a last index from 1 to 0xFFFE (65534) is accepted; anything else raises an
				// exception carrying the Adabas.WrongIndex message.
				if (cmax > 0xFFFE || cmax < 1) {
					String msg = MessageManager.getMessage("Adabas.WrongIndex", new Object[] { Integer.valueOf(cmax) });
					logger.error(msg);
					throw new Exception(msg);
				}

				//May have list of list if MU/PE
				peList = new ArrayList<>();
				// handlePeElements fills peList, and the list stored under the holder's name has
				// its empty occurrences handled by filterEmptyListAtTail.
				handlePeElements(cmin, cmax, field, buf, isn, bw);
				adabasObject.getAdabasObject().putValue(field.getName(), filterEmptyListAtTail(peList));

				break;
			}
			case PE: {	/********************* PE **************************************/
				// PE, UNUSEDPE and MUPE fields are decoded by the PE readers as children of a
				// holder; met at trunk level they are only logged, with no bytes consumed.
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown trunk member"));
				break;
			}
			case UNUSEDPE: { /************ UNUSEDPE ***********************************/
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown trunk member"));
				break;
			}
			case MUPE: { /********************** MUPE ***********************************/
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown trunk member"));
				break;
			}
			case MU: {   /********************* MU **************************************/
				ArrayList<Object> list = new ArrayList<>();
				//If all occurrence are null, the list will be empty
				adabasObject.getAdabasObject().putValue(field.getName(), list);

				// Optimized mode reuses the counters left by a preceding UNUSEDCOUNT instead of
				// the field's own start and end.
				if (urbf.isOptimized()) {
					// optimized case
					if (indexLast == 0) {
						indexLast = 1;
					}
				}
				else {
					//non optimized case
					indexFirst = field.getStartIndex();
					indexLast  = field.getEndIndex();		//0 if 1 times MU
					// With an end index of 0 no value is read, and the MU is stored as the empty
					// list put above.
					if (indexLast == 0) {
						break;
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: MU:ISN = " + Integer.toString(isn) + ", indexFirst=" + indexFirst + ", indexLast=" + indexLast);
				}

				// The same 1..0xFFFE limit as for PE holders applies to the last MU index.
				if (indexLast > 0xFFFE || indexLast < 1) {
					String msg = MessageManager.getMessage("Adabas.WrongIndex", new Object[] { Integer.valueOf(indexLast) });
					logger.error(msg);
					throw new Exception(msg);
				}

				// Each occurrence is read in turn and appended to list; decodeDataFormat skips
				// empty or zero values, so the list can be shorter than the range.
				for (int index = indexFirst; index <= indexLast; index++) {

					decodeDataFormat(readOnly, isn, buf,
							field, fieldType, index, 0, bw, adabasObject.getAdabasObject(), list);

				}
				break;
			}
			case UNUSEDCOUNT: { /**********  UNUSEDCOUNT ***********************************/

				if (urbf.isOptimized()) {
					// optimized case
					//keep mupe counter: indexLast
					//example: ISN: 2; cMU = 5
					//cMU's index: ix=0;  MU.Name: cMU
					//AA occurs: ix=1, MU.Name: Where, ai: Main street
					//AA occurs: ix=1, MU.Name: Where, ai: Second street
					//AA occurs: ix=2, MU.Name: Where, ai: Downtown
					//AA occurs: ix=3, MU.Name: Where, ai: Third street
					//AA occurs: ix=4, MU.Name: Where, ai: 1st street
					indexFirst = 1;
					// The count is a two-byte value read in place of the field, and it sets the
					// range 1..count used by the next MU or PE holder.
					indexLast  = buf.getShort();
					printMsg(isn, "UNUSED", elementIndex, field.getName(), null, indexFirst, indexLast, 0, bw);
					if (logger.isDebugEnabled()) logger.debug("DEBUG: UNUSEDCOUNT, OPTIMIZED:ISN = " + Integer.toString(isn)
					+ " indexFirst = " + indexFirst + ", indexLast = " + indexLast);
				}
				else {
					//non optimized case
					//isn = 1, MU.Name: cMU, ix: 0, ai: 0005
					byte[] b = buf.getByteArray(field.getFieldLength()); //just eat it
					// In non-optimized mode the count is consumed as raw bytes and the MU range
					// comes from the field table instead.
					printMsg(isn, "UNUSED", elementIndex, field.getName(), null, 0, 0, 0, bw);
					if (logger.isDebugEnabled()) logger.debug("DEBUG: UNUSEDCOUNT, NONOPTIMIZED:ISN= " + Integer.toString(isn));
				}
				break;
			}
			case UNUSED: { /************************* UNUSED ****************************/
				// Unused fields keep the buffer aligned by consuming their length in bytes.
				byte[] b = buf.getByteArray(field.getFieldLength()); //just eat it
				printMsg(isn, "UNUSED", elementIndex, field.getName(), null, 0, 0, 0, bw);
				if (logger.isDebugEnabled()) logger.debug("DEBUG: UNUSED:ISN = " + Integer.toString(isn));
				break;
			}
		    default:{
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown trunk member"));
				break;
			}
		    }
			field = field.getNextTrunkField();
		} while (field != null);

		// Closes the E element opened by the constructor.
		if (bw != null) {
			bw.write("  </E>"); bw.newLine();
		}

	}

	/**
	 * Keeps occurrences that have at least one key and turns each empty one into null, but only
	 * when a non-empty occurrence follows it. Positions are kept while trailing empties are
	 * dropped: [A, {}, B, {}, {}] becomes [A, null, B], and a list of only empty objects becomes
	 * empty.
	 */
	private ArrayList<AdabasObject> filterEmptyListAtTail(ArrayList<AdabasObject> l) {
		ArrayList<AdabasObject> peListCleaned = new ArrayList<>();
		// Collects null placeholders for a run of empty occurrences until the next non-empty one
		// flushes them into the result.
		ArrayList<AdabasObject> holder = new ArrayList<>();

		for (AdabasObject ao: l) {
			if (ao.getKeys().size() > 0) {
				if (holder.size() > 0) {
					//keep the length of list, the empty AdabasObject replaced by null earlier
					peListCleaned.addAll(holder);
					holder.clear();
				}
				peListCleaned.add(ao);
			} else {
				//Null as place holder, not empty AdabasObject
				holder.add(null);
			}
		}
		//In case of all empty AdabasObject, return an empty list
		return peListCleaned;
	}

	/**
	 * Chooses the optimized or non-optimized reader from the URBF setting; both append to peList,
	 * which the caller must reset before each holder.
	 */
	private void handlePeElements (int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {
		if (urbf.isOptimized()) {	// optimized case
			peElementsOptimized(cmin, cmax, field, buf, isn, bw);
		} else {
			peElementsNonOptimized(cmin, cmax, field, buf, isn, bw);
		}
	}

	private void peElementsOptimized (int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {
		if (logger.isDebugEnabled()) {
			StringBuffer sb1 = new StringBuffer();
			sb1.append("DEBUG: peElementsOptimized(): field: ").append(field.getName());
			sb1.append(", first child: ").append(field.getChild(0).getName());
			sb1.append(", second child: ").append(field.getChild(1).getName());
			logger.debug(sb1.toString());
		}

		// Child 0 decides when its flags are 0x10 or 0x12. Any other value, including the
		// read-only forms 0x11 and 0x13, is replaced by the second child's flags, so the holder
		// needs at least two children here.
		byte urbgFlags = field.getChild(0).getUrbgFlags();
		if (urbgFlags != 0x10 && urbgFlags != 0x12) urbgFlags = field.getChild(1).getUrbgFlags();

		// The read-only bit chosen here applies to every child of the holder in both optimized
		// readers.
		boolean readOnly = ((urbgFlags & 0x01) != 0x00);

		// Flags are compared against decimal 16 to 19, that is 0x10 to 0x13; other values are
		// dumped and logged, and no bytes are read for the holder's occurrences.
		switch (urbgFlags) {
		case 16: 		// normal data and passed unused data
		case 17: 	 	{
			if (logger.isDebugEnabled()) logger.debug("DEBUG: PE holder optimized first child urbg field flag 0x10 or 0x11");

			peElementsOptimizedNoFlag (readOnly, cmin, cmax, field, buf, isn, bw);
			break;
		}
		case 18:		// list of MU/PE elements, both normal data and passed unused data
		case 19: 	{ 	// as 0x12, read-only
			if (logger.isDebugEnabled()) logger.debug("DEBUG: PE holder optimized first child urbg field flag 0x12, " +
					"repeating MU/PE elements as xx1, xx2 and not xx1-2");
			peElementsOptimizedFlag2 (readOnly, cmin, cmax, field, buf, isn, bw);
			break;
		}
		default: 	{
			byte[] unknownByte = new byte[1];
			unknownByte[0] = urbgFlags;
			String dumpMsg;
			dumpMsg = Dump.dump("Unknown Flags from URBG (could be a readOnly flag", unknownByte,  unknownByte.length);
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: peElementsOptimized() " + dumpMsg));

			break;
		}
		}
	}

	/**
	 * Reads occurrences one PE index at a time. For each index from cmin to cmax it walks all
	 * children through getNextPeField, so the buffer holds every child's value for the first
	 * index, then for the next, and so on. The map ties values of the same index to one
	 * AdabasObject.
	 */
	private void peElementsOptimizedNoFlag(boolean readOnly, int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {

		boolean addData = false;

		int c_mupe_last = 0xc7;
		AdabasObject parent = null;
		dataSet = false;

		if (logger.isDebugEnabled()) logger.debug("DEBUG: peElementsOptimizedNoFlag()");

		HashMap<Integer, AdabasObject> map = new HashMap<>();

		for (int inx = cmin; inx <= cmax; inx++) {
			BinaryField f = field.getChild(0);
			do {
				BinaryField.FIELDTYPE fType = f.getFieldType();
				switch (fType) { /****************************************************************/

				case PE: { /************************* PE **************************************/

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsOptimizedNoFlag: elementIndex='" + f.getElementIndex() +
	                    		"', name='" + f.getName() + "'");
					}

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG:     PE index ='" + inx);
					}

					boolean hasNewObject;
					// The map reuses the object already created for this index; a new one is
					// appended to peList only once, which keeps peList in ascending index order.
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject =true;
					}

					// A PE value is read with second index 0; its object is added even when
					// nothing was stored, and filterEmptyListAtTail deals with it later.
					addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, 0, bw, parent, null);

					if (hasNewObject) {
						peList.add(parent);
						map.put(inx, parent);
					}

					break;
					/*end 'case PE' */
				}
				case UNUSEDPE: {  /************************* UNUSEDPE ****************************/
					f = f.getNextPeField(); //consume UNUSEDPE, the next field is handled like an MU/PE

					// The start and end of the following field are only logged here; the
					// occurrence count comes from the buffer instead.
					int fromRangeNumber = f.getStartIndex();
					int rangeNumber = f.getEndIndex();
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsOptimizedNoFlag: PEMU Optimized loop through from fromRangeNumber " + fromRangeNumber + " to rangeNumber " + rangeNumber);
					}
					if (logger.isDebugEnabled()) logger.debug("DEBUG: rangeNumber is " + inx);

					// A two-byte count precedes the MU values of this PE index. A count of 3 reads
					// three values with second indexes 1 to 3, and a count of 0 is raised to 1 so
					// one slot is still consumed.
					c_mupe_last = buf.getShort();

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: c_mupe_last = " + c_mupe_last);
					}

					if (c_mupe_last == 0) {
						c_mupe_last = 1; //show one null value instead of empty
					}
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsOptimizedNoFlag: MUPE loop though from 1 to c_mupe_last " + c_mupe_last);
					}

					ArrayList<Object> muList = new ArrayList<>();
					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					for (int index = 1; index <= c_mupe_last; index++) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: peElementsOptimizedNoFlag: MUPE loop index " + index);
							logger.debug("DEBUG: elementIndex='" + f.getElementIndex() +
		                    		"', name='" + f.getName() + "'");
						}

						// fType still holds UNUSEDPE while f is the MU field, so decodeDataFormat
						// takes f's gei and writes no mu or pe attribute.
						addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, index, bw, parent, muList);
					}

					if (!muList.isEmpty()) {
						//Entire muList from inx is added, else fully discarded
						if (hasNewObject) {
							peList.add(parent);
							map.put(inx, parent);
						}
						parent.putValue(f.getName(), muList);
					}

					break;
					/*end 'case MUPE' */
				}
				default: {
					BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown PE member"));
					break;
				}
				}

				// Because f was moved to the MU field inside UNUSEDPE, this step continues after
				// it instead of reading it a second time.
				f = f.getNextPeField();
			} while (f != null);
		}
	}

	/**
	 * Reads field by field instead of index by index. Each PE child supplies values for all
	 * indexes cmin to cmax in a row. Each UNUSEDPE child is followed by a field whose own
	 * start-to-end range gives the indexes, each with a two-byte count and that many values. The
	 * map joins the values of one index from different children into one object.
	 */
	private void peElementsOptimizedFlag2 (boolean readOnly, int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {
		boolean addData = false;
		int c_mupe_last = 0xc7;

		AdabasObject parent = null;
		dataSet = false;

		HashMap<Integer, AdabasObject> map = new HashMap<>();

		BinaryField f = field.getChild(0);
		do {
			BinaryField.FIELDTYPE fType = f.getFieldType();
			if (logger.isDebugEnabled()) logger.debug(f.toString());
			switch (fType) { /****************************************************************/

			case PE: { /************************* PE **************************************/
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: peElementsOptimizedFlag2: PE type, elementIndex='" + f.getElementIndex() +
                    		"', name='" + f.getName() + "', cmin='" + cmin +"', cmax='" + cmax +"'");
				}

				for (int inx = cmin; inx <= cmax; inx++) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG:     PE index ='" + inx);
					}

					//Using map to check if MUPE using the same parent, meaning in the same PE
					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, 0, bw, parent, null);
					if (hasNewObject) {	//may add an empty AdabasObject
						peList.add(parent);
						map.put(inx, parent);
					}

				}
				break;
			}
			case UNUSEDPE: {  /************************* UNUSEDPE ****************************/
				f = f.getNextPeField(); //consume UNUSEDPE, the next field is handled like an MU/PE
				int fromRangeNumber = f.getStartIndex();
				int rangeNumber = f.getEndIndex();
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: peElementsOptimizedFlag2: loop through from fromRangeNumber " + fromRangeNumber + " to rangeNumber " + rangeNumber);
				}

				// Here the index range comes from the following field, not from cmin and cmax, so
				// MU indexes outside the PE range create further objects at the end of peList.
				for (int inx = fromRangeNumber; inx <= rangeNumber; inx++) {
					if (logger.isDebugEnabled()) logger.debug("DEBUG: rangeNumber is " + inx);
					// Count handling matches peElementsOptimizedNoFlag: 0 becomes 1, and the
					// values read get second indexes 1 to count.
					c_mupe_last = buf.getShort();
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: c_mupe_last = " + c_mupe_last);
					}
					if (c_mupe_last == 0) {
						c_mupe_last = 1; //show one null value instead of empty
					}
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsOptimizedFlag2: loop though from 1 to c_mupe_last " + c_mupe_last);
					}

					ArrayList<Object> muList = new ArrayList<>();
					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					for (int index = 1; index <= c_mupe_last; index++) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: MUPE loop index " + index);
							logger.debug("DEBUG: elementIndex='" + f.getElementIndex() +
		                    		"', name='" + f.getName() + "'");
						}

						addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, index, bw, parent, muList);
					}
					// An index whose MU values were all skipped adds no new object and no list.
					if (!muList.isEmpty()) {
						if (hasNewObject) {
							peList.add(parent);
							map.put(inx, parent);
						}
						parent.putValue(f.getName(), muList);
					}
				}
				break;
				/*end 'case MUPE' */
			}
			default: {
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown PE member"));
				break;
			}
			}

			// As in the other optimized reader, f has already moved past UNUSEDPE to the MU field,
			// so the walk resumes after it.
			f = f.getNextPeField();
		} while (f != null);
	}

	/**
	 * Chooses the non-optimized reader from the first child's URBG flags: 0 or 1 for NoFlag, 2 or
	 * 3 for Flag2. Other values are dumped and logged without reading occurrences. Each reader
	 * returns the object of the last index handled if any value was stored, else null.
	 */
	private AdabasObject peElementsNonOptimized(int cmin, int cmax, BinaryField field, BinaryBuffer buf, int isn, BufferedWriter bw) throws Exception {
		AdabasObject ao = null;

		/*
		1.  no flag after MU field							--- peElementsNonOptimizedNoFlag
		2.  both normal data and passed unused data			--- peElementsNonOptimizedNoFlag
		3.  repeating MU/PE elements as xx1, xx2 and not xx1-2  --- peElementsNonOptimizedFlag2
		*/
		byte urbgFlags = field.getChild(0).getUrbgFlags();
		boolean readOnly = ((urbgFlags & 0x01) != 0x00);

		switch (urbgFlags) {
		case 0: 		// normal data and passed unused data
		case 1: 	 	{
			if (logger.isDebugEnabled()) logger.debug("DEBUG: peElementsNonOptimized: PE holder first child urbg field flag 0x00");
			ao = peElementsNonOptimizedNoFlag(cmin, cmax, field, buf, isn, bw);
			break;
		}
		case 2:		// list of MU/PE elements, both normal data and passed unused data
		case 3: 	{ 	// as 0x02, read-only
			if (logger.isDebugEnabled()) logger.debug("DEBUG: peElementsNonOptimized: PE holder first child urbg field flag 0x02, " +
					"repeating MU/PE elements as xx1, xx2 and not xx1-2");
			ao = peElementsNonOptimizedFlag2(cmin, cmax, field, buf, isn, bw);
			break;
		}
		default: 	{
			byte[] unknownByte = new byte[1];
			unknownByte[0] = urbgFlags;
			String dumpMsg;
			dumpMsg = Dump.dump("Unknown Flags from URBG", unknownByte, unknownByte.length);
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: peElementsNonOptimized() " + dumpMsg));

			break;
		}
		}

		return ao;
	}

	/**
	 * Field-by-field layout for the non-optimized case. Each PE child gives values for indexes
	 * cmin to cmax in a row, and each MUPE child gives, for every PE index, the values from its
	 * second start index to its second end index. Unlike the optimized readers, each child uses
	 * the read-only bit of its own URBG flags.
	 */
	private AdabasObject peElementsNonOptimizedFlag2(int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {
		int c_mupe_first = 1;
		int c_mupe_last = 0xc7;
		AdabasObject parent = AdabasObject.newObject();

		HashMap<Integer, AdabasObject> map = new HashMap<>();

		dataSet = false;

		BinaryField f = field.getChild(0);

		if (logger.isDebugEnabled()) logger.debug("DEBUG: peElementsNonOptimizedFlag2()");

		do {
			byte urbgFlags = f.getUrbgFlags(); //child field is BinaryURBG
			boolean readOnly = ((urbgFlags & 0x01) != 0x00);
			BinaryField.FIELDTYPE fType = f.getFieldType();
			switch (fType) { /*********************************************************************/
			case PE: { /********************* PE **************************************/
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: peElementsNonOptimizedFlag2: elementIndex='" + f.getElementIndex() +
                    		"', name='" + f.getName() + "'");
				}

				for (int inx = cmin; inx <= cmax; inx++) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG:     PE index ='" + inx);
					}

					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					decodeDataFormat(readOnly, isn, buf, f, fType, inx, 0, bw, parent, null);
					if (hasNewObject) {
						peList.add(parent);
						map.put(inx, parent);
					}
				}
				break;
			}
			case UNUSEDPE: { /********************* UNUSEDPE *************************************/
				// An UNUSEDPE child is skipped by its field length; the MU range comes from the
				// MUPE field's second indexes instead of a count in the buffer.
				buf.getByteArray(f.getFieldLength()); //just eat it

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: peElementsNonOptimizedFlag2: UNUSEDPE, just eat two bytes");
				}
				break;
			}
			case MUPE: { /********************* MUPE *************************************/
				for (int inx = cmin; inx <= cmax; inx++) {
					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}
					ArrayList<Object> muList = new ArrayList<>();
					//For the MUPE in PE loop
					c_mupe_first = f.getSecondStartIndex();
					c_mupe_last  = f.getSecondEndIndex();
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsNonOptimizedFlag2: MUPE loop though from " + c_mupe_first + " to " + c_mupe_last);
					}
					// A second range of 2..4 reads three values for every PE index, with ix set to
					// the PE index and ix2 to 2, 3 and 4.
					for (int index = c_mupe_first; index <= c_mupe_last; index++) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: peElementsNonOptimizedFlag2: MUPE loop index " + index);
						}

						decodeDataFormat(readOnly, isn, buf, f, fType, inx, index, bw, parent, muList);
					}
					if (!muList.isEmpty()) {
						parent.putValue(f.getName(), muList);
					}
					// The object for this index is added even when its MU list stayed empty,
					// unlike in the optimized readers.
					if (hasNewObject) {
						peList.add(parent);
						map.put(inx, parent);
					}
				}
				break;
			}
			default: {
				BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown PE member"));
				break;
			}
			}

			f = f.getNextPeField();
		} while (f != null);

		// dataSet was cleared at entry and is set by any stored value from any index; parent is
		// the object of the last index handled.
		if (dataSet) {
			return parent;
		} else return null;
	}

	/**
	 * Index-by-index layout for the non-optimized case. For each PE index every child is read in
	 * turn: PE children give one value, UNUSEDPE children are skipped by length, and MUPE children
	 * give the values of their second index range. The map keeps one object per index, appended to
	 * peList when first created.
	 */
	private AdabasObject peElementsNonOptimizedNoFlag(int cmin, int cmax, BinaryField field, BinaryBuffer buf,
			int isn, BufferedWriter bw) throws Exception {
		boolean addData = false;
		int c_mupe_first = 1;
		int c_mupe_last = 0xc7;
		AdabasObject parent = AdabasObject.newObject();
		HashMap<Integer, AdabasObject> map = new HashMap<>();

		dataSet = false;

		if (logger.isDebugEnabled()) logger.debug("DEBUG: peElementsNonOptimizedNoFlags()");

		for (int inx = cmin; inx <= cmax; inx++) {
			BinaryField f = field.getChild(0); //use urbg flags in this child

			do {
				byte urbgFlags = f.getUrbgFlags();
				boolean readOnly = ((urbgFlags & 0x01) != 0x00);
				BinaryField.FIELDTYPE fType = f.getFieldType();

				switch (fType) { /****************************************************/
				case PE: { /********************* PE **************************************/

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsNonOptimizedNoFlag: elementIndex='" + f.getElementIndex() +
                        		"', name='" + f.getName() + "'");
					}

						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG:     PE index ='" + inx);
						}

					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, 0, bw, parent, null);
					if (hasNewObject) {
						peList.add(parent);
						map.put(inx, parent);
					}
					break;
				}
				case UNUSEDPE: { /********************* UNUSEDPE *************************************/
					buf.getByteArray(f.getFieldLength()); //just eat it

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsNonOptimizedNoFlag: UNUSEDPE, just eat two bytes");
					}
					break;
				}
				case MUPE: { /********************* MUPE *************************************/

					boolean hasNewObject;
					if (map.containsKey(inx))	{
						parent = map.get(inx);
						hasNewObject = false;
					} else {
						parent = AdabasObject.newObject();
						hasNewObject = true;
					}

					ArrayList<Object> muList = new ArrayList<>();
					//For the MUPE in PE loop
					c_mupe_first = f.getSecondStartIndex();
					c_mupe_last  = f.getSecondEndIndex();
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: peElementsNonOptimizedNoFlag: MUPE loop though from " + c_mupe_first + " to " + c_mupe_last);
					}
					for (int index = c_mupe_first; index <= c_mupe_last; index++) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: peElementsNonOptimizedNoFlag: MUPE loop index " + index);
						}

						addData = decodeDataFormat(readOnly, isn, buf, f, fType, inx, index, bw, parent, muList);
					}
					if (!muList.isEmpty()) {
						parent.putValue(f.getName(), muList);
					}
					if (hasNewObject) {
						peList.add(parent);
						map.put(inx, parent);
					}
					break;
				}
				default:{
					BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown PE member"));
					break;
				}
				}

				f = f.getNextPeField();
			} while (f != null);

		}
		if (dataSet) {
			return parent;	//the parent of the last PE index
		} else return null;
	}

	/**
	 * Consumes the field's bytes, converts them by the field format and stores the result through
	 * setValue unless the field is read-only or the value is empty or zero. It returns true only
	 * when a value was stored. In each handled format the bytes are read before the read-only
	 * test, so a read-only field still moves the buffer on. index and secondIndex only go into the
	 * F element.
	 */
	private boolean decodeDataFormat(boolean readOnly, int isn, BinaryBuffer buf,
			BinaryField field, BinaryField.FIELDTYPE fieldType,
			int index, int secondIndex, BufferedWriter bw, AdabasObject parent, ArrayList<Object> list) throws Exception {

	    long l;
	    double d = 0.0;
	    float f = 0.0F;
	    BigInteger bigInteger;
		byte[] b = null;
		boolean addData = false;

        int fieldLength = field.getFieldLength();

		int elementIndex = field.getElementIndex();
		String type;
		int gei = 0;

		String att = null;
		// The attribute text carries a leading space so printMsg can append it as it is; MU and
		// MUPE fields get att='mu' and PE fields att='pe'.
		switch (fieldType) {
			case MU:
			case MUPE:
				att = " att='mu'"; break;
			case PE:
				att = " att='pe'"; break;
			default:
				break;
		}

		// Key flags replace the mu or pe attribute and are checked in the order pk, ck, ky, uk, so
		// the last one set wins: a field that is both pk and uk is written with key='uk'.
		if (field.isKeyPk()) {
			att = " key='pk'";
		}
		String t = field.getKeyCk();
		if (t != null) {
			att = " key='ck'";
		}
		if (field.isKeyKy()) {
			att = " key='ky'";
		}
		if (field.isKeyUk()) {
			att = " key='uk'";
		}

		// Only fields inside a PE holder carry a group element index; for others gei stays 0 and
		// printMsg leaves it out.
		switch (fieldType) {
			case PE:		// PE for the first level PE/MU array, MUPE for the second level
			case UNUSEDPE:
			case MUPE:
				gei = field.getGei();
				break;
			default:
				break;
		}

		switch(field.getFieldFormat()) { /***********************************************************/
		case 0x01: 	/*printable string*************************************************/
			// An empty printable string stores nothing and writes no F element.
			String str = buf.getStringPrintable(fieldLength);
			if (readOnly) {	break; }

			if (0 == str.length()) { break; }

			printMsg(isn, "STRING", elementIndex, str, att, index, secondIndex, gei, bw);
			setValue(field.getName(), str, parent, list);
			addData = true;
			break;

		case 0x02: 	/*binary*******************************************************/
			b = buf.getByteArray(fieldLength);

			l = 0;
			if (readOnly)
				break;

			// Lengths 1 to 3 are read as unsigned big-endian integers, so bytes 01 02 give 258.
			if (fieldLength == 1 || fieldLength == 2 || fieldLength == 3) {
				if(allZero(b))
					break;
				if (fieldLength == 1) {
					l = b[0] & 0xff;
				} else if (fieldLength == 2) {
					l = ((b[0] & 0xff) << 8 | (b[1] & 0xff));
				} else if (fieldLength == 3) {
					l = ((b[0] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[2] & 0xff));
				}
				printMsg(isn, "INTEGER/DECIMAL", elementIndex, Long.toString(l), att, index, secondIndex, gei, bw);
				if (logger.isDebugEnabled()) logger.debug("DEBUG: INTEGER:ISN = " + Integer.toString(isn));
				if (l != 0) {
					setValue(field.getName(), l, parent, list);
					addData = true;
				}
			} else if (fieldLength == 4) {	/***************************************************/
				if (logger.isDebugEnabled()) logger.debug("DEBUG: INTEGER:ISN = " + Integer.toString(isn));

				if(!allZero(b)) {
					// Four bytes are read as unsigned through BigInteger, so FF FF FF FF gives
					// 4294967295 rather than -1.
					l = new BigInteger(1, b).longValue();
					if (l != 0) {
						printMsg(isn, "INTEGER", elementIndex, Long.toString(l), att, index, secondIndex, gei, bw);
						setValue(field.getName(), l, parent, list);
						addData = true;
					}
				}
			} else if (fieldLength == 5 || fieldLength == 6 || fieldLength == 7 || fieldLength == 8) {
				try {
					if (logger.isDebugEnabled()) logger.debug("DEBUG: DECIMAL:ISN = " + Integer.toString(isn));
					if (!allZero(b)) {
						// Five to eight bytes are kept as the decimal string of the unsigned
						// value, since eight unsigned bytes can exceed a signed long.
						String s = new BigInteger(1,b).toString();
						printMsg(isn, "INTEGER/DECIMAL", elementIndex, s, att, index, secondIndex, gei, bw);
						setValue(field.getName(), s, parent, list);
						addData = true;
					}
				} catch (Exception ex) {
					// A conversion failure writes BINARY:CRASHED to the element and stores
					// nothing; the bytes were already consumed, so decoding continues in step.
					printMsg(isn, "INTEGER/DECIMAL", elementIndex, "BINARY:CRASHED", att, index, secondIndex, gei, bw);
					if (logger.isDebugEnabled()) logger.debug(buf.dumpBuf("DEBUG: BINARY:ISN = " + Integer.toString(isn), 48));
				}
			} else {
				if (logger.isDebugEnabled()) logger.debug("DEBUG: BINARY_STRING:ISN = " + Integer.toString(isn));
				if(!allZero(b)) {
					// Longer fields are stored as upper-case hex bytes, each followed by a space,
					// so two bytes give six characters.
					StringBuilder thisLine = new StringBuilder();
					for (int s = 0; s < fieldLength; s++) {
						thisLine.append(String.format("%02X ", b[s]));
					}
					String binaryStr = thisLine.toString();
					printMsg(isn, "BINARY", elementIndex, binaryStr, att, index, secondIndex, gei, bw);
					setValue(field.getName(), binaryStr, parent, list);
					addData = true;
				}
			}
			break;

		case 0x03: 	/*Packed***********************************************************/
		case 0x04: 	/* Unpacked*************************************************/
			b = buf.getByteArray(fieldLength);
			if (logger.isDebugEnabled()) logger.debug("DEBUG: Packed or Unpacked Decimal, isn=" + Integer.toString(isn));
			type = null;
			bigInteger = null;
			// Format 0x03 is packed decimal and 0x04 unpacked; a null or zero result stores
			// nothing.
			if(field.getFieldFormat() == 0x3) {
				type = "PACK";
				bigInteger = PackedDecimal.parseBig(b);
			} else {
				type = "UNPACK";
				bigInteger = UnpackedDecimal.parse(b);
			}
			if (readOnly || bigInteger == null) {	break; 	}

			if (BigInteger.ZERO.compareTo(bigInteger) == 0) {	break; 	/* Since the number is 00000 or 00000000000000*/	}

			// adjustDecimal inserts the decimal point according to the field precision.
			String sDecimal = adjustDecimal(bigInteger, field);

			printMsg(isn, type, elementIndex, sDecimal, att, index, secondIndex, gei, bw);

			// With a precision the value is stored as a double parsed from that text, so 12345 at
			// precision 2 becomes 123.45.
			if (field.getPrecision() > 0) {
				double v = Double.parseDouble(sDecimal);
				setValue(field.getName(), v, parent, list);
				addData = true;
			} else {
				// Without a precision the Java type follows the metadata length of the field:
				// below 5 a Short, below 10 an Integer, below 19 a Long, otherwise the BigInteger
				// itself, so length 7 gives an Integer. A field missing from the metadata is
				// written to the element but not stored.
				if(metadata.getAllFields().containsKey(field.getName())) {
					MetadataField mField = metadata.getAllFields().get(field.getName());
					int fLength = mField.getLength();
					//set value accordingly
					if(fLength < 5) {
						setValue(field.getName(), bigInteger.shortValue(), parent, list);
					} else if(fLength < 10) {
						setValue(field.getName(), bigInteger.intValue(), parent, list);
					} else if(fLength < 19) {
						setValue(field.getName(), bigInteger.longValue(), parent, list);
					} else {
						setValue(field.getName(), bigInteger, parent, list);
					}
					addData = true;
				}
			}
			break;

		case 0x05: 	/*Short float point********************************************************/
			b = buf.getByteArray(fieldLength);
			if (!readOnly) {
				// Short float uses IBM hexadecimal floating point: a sign bit, a 7-bit exponent
				// biased by 64 and a 24-bit mantissa, giving sign * 16^(exp-6) * mantissa. Bytes
				// 41 10 00 00 give exponent 1 and mantissa 0x100000, so 16^-5 * 1048576 = 1.0.
				int mant = ((b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff));
				// A zero mantissa is stored as 0.0 rather than skipped.
				if(mant == 0) {
					f = 0;
				} else {
					// Bit 0x80 shifted right by 6 is 2 or 0; subtracting 1 and negating yields -1
					// for a set sign bit and 1 otherwise.
					int sgn = -(((b[0] & 0x80) >> 6) - 1);
					int exp =   (b[0] & 0x7F) - 64;
					f = (float) (sgn * Math.pow(16,exp-6) * mant);
				}
				String fValue = Float.toString(f);
				if (logger.isDebugEnabled()) logger.debug("DEBUG: Short float point, "  + fValue);
				printMsg(isn, "SHORTFLOATPOINT", elementIndex, fValue, att, index, secondIndex, gei, bw);
				setValue(field.getName(), f, parent, list);
				addData = true;
			}
			break;

		case 0x06:	 /*Long float point**************************************************/
			b = buf.getByteArray(fieldLength);
			if (readOnly || allZero(b)) {	break;	}

			// Long float uses the same layout with a 56-bit mantissa, giving sign * 16^(exp-14) *
			// mantissa. Bytes 41 10 00 00 00 00 00 00 give mantissa 2^52 and 16^-13 = 2^-52, so
			// the value is 1.0.
			long bits = ByteBuffer.wrap(b).getLong();
			int sgn = (bits>>63) == 0 ? 1 : -1;
			int exp = (b[0] & 0x7F) -64;
			long lmant = (bits & 0xFFFFFFFFFFFFFFL);
			d = (sgn * Math.pow(16,exp-14) * lmant);
			String dValue = Double.toString(d);
			if (logger.isDebugEnabled()) logger.debug("DEBUG: Long float point, "  + dValue);
			printMsg(isn, "LONGFLOATPOINT", elementIndex, dValue, att, index, secondIndex, gei, bw);
			setValue(field.getName(), d, parent, list);
			addData = true;
			break;

		case 0x10: /*Date (independent of format in field definition table)**********/
			b = buf.getByteArray(fieldLength);

			if (logger.isDebugEnabled()) logger.debug("DEBUG: Date:ISN = " + Integer.toString(isn));
			// Formats 0x10, 0x20, 0x40, 0x80 and 0x82 consume their bytes and log an error,
			// storing no value.
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot support Date, field format: " + field.getFieldFormat()));
			break;

		case 0x13: /*Date format yyyymmdd**************************************/
			b = buf.getByteArray(fieldLength);

			if (logger.isDebugEnabled()) logger.debug("DEBUG: DATE:ISN = " + Integer.toString(isn));
			// The last four bits are ignored in the zero test because packed values keep their
			// sign there, so a packed zero such as 00 00 0C stores nothing.
			if (!readOnly && !allZeroButLast4Bits(b)) {
				l = -1;
				Date date = null;
				String date_string = null;
				try {
					//Julian day number calculation
					l = PackedDecimal.parse(b);
					// The packed number is a day count that is offset and then split into year,
					// month and day by the usual integer day-number to Gregorian date conversion,
					// where each division truncates.
					int j = (int)l + 1721426 - 365 + 32044;
					int bb = (4*j+3) / 146097;
					int c = j - (146097*bb)/4;
					int dd = (4*c+3)/1461;
					int e = c - (1461*dd)/4;
					int m = (5*e+2)/153;
					int day = e- ((153*m+2)/5) + 1;
					int month = m+3-12*(m/10);
					int year = bb*100 + dd - 4800 + m/10;
					date_string = String.format("%04d/%02d/%02d", year, month, day);

					// The formatted text is parsed back into a Date; if packed decoding or parsing
					// fails, date stays null and no value is stored.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
					date = formatter.parse(date_string);
				}
				catch (Exception e) {
					//date stays null
				}

				printMsg(isn, "DATE", elementIndex, date_string, att, index, secondIndex, gei, bw);
				if (date != null) {
					setValue(field.getName(), date, parent, list);
					addData = true;
				}
			}
			break;

		case 0x20: /*Time format hhmmss*/
			b = buf.getByteArray(fieldLength);

			if (logger.isDebugEnabled()) logger.debug("DEBUG: TIME:ISN = " + Integer.toString(isn));
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot support time, field format: " + field.getFieldFormat()));
			break;

		case 0x23: /* time 7 byte*************************************************/
			b = buf.getByteArray(fieldLength);
			if (logger.isDebugEnabled()) logger.debug("DEBUG: TIME(7bytes):ISN = " + Integer.toString(isn));
			if (!readOnly && !allZeroButLast4Bits(b)) {
				l = PackedDecimal.parse(b);
				// adaTime7 turns the packed value into date-time text, and the formatter below
				// reads that text back into a Date.
				printMsg(isn, "TIME7BYTES", elementIndex, adaTime7(b), att, index, secondIndex, gei, bw);

				DateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss:SSS");
				setValue(field.getName(), format.parse(adaTime7(b)), parent, list);
				addData = true;
			}
			break;

		case 0x40: /*Wide character format*******************************************/
			b = buf.getByteArray(fieldLength);

			if (logger.isDebugEnabled()) logger.debug("DEBUG: Wide character format:ISN = " + Integer.toString(isn));
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot support Wide character format, field format: " + field.getFieldFormat()));
			break;

		case 0x41: /*Binary, fixed length, rightpadded with zeros*/
		case 0x42: /*Binary, fixed length, rightpadded with blanks*/
			b = buf.getByteArray(fieldLength);

			// Formats 0x41 and 0x42 are stored as upper-case hex without separators; a field made
			// only of zero bytes is skipped.
			if (readOnly) {	break; }

			if (logger.isDebugEnabled()) logger.debug("DEBUG: BINARY_STRING:ISN = " + Integer.toString(isn));
			StringBuilder thisLine = new StringBuilder();
			boolean skipThis = true;

			for (int s = 0; s < fieldLength; s++) {
				if(b[s] != 0x00) {
					skipThis = false;
				}
				thisLine.append(String.format("%02X", b[s]));
			}
			if (skipThis) {	break; }

			String binaryStr = thisLine.toString();
			printMsg(isn, "BINARY", elementIndex, binaryStr, att, index, secondIndex, gei, bw);
			setValue(field.getName(), binaryStr, parent, list);
			addData = true;
			break;

		case 0x80: /* Singed (used with URBGFFBN; default)********************/
			b = buf.getByteArray(fieldLength);
			if (logger.isDebugEnabled()) logger.debug("DEBUG: Singed (used with URBGFFBN):ISN = " + Integer.toString(isn));
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot support Singed (used with URBGFFBN), field format: " + field.getFieldFormat()));
			break;

		case 0x82: /*binary singed*/
			b = buf.getByteArray(fieldLength);
			if (logger.isDebugEnabled()) logger.debug("DEBUG: Binary Signed (used with URBGFFBN):ISN = " + Integer.toString(isn));
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot support Binary Signed (used with URBGFFBN), field format: " + field.getFieldFormat()));
			break;

		default:
			BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Unknown field format: " + field.getFieldFormat()));
			break;
		} /************************************************************************/

		return addData;
	}

	/**
	 * Inserts a decimal point precision digits from the right by copying the digits in reverse and
	 * then reversing the result. 12345 at precision 2 gives 123.45 and 45 at precision 2 gives
	 * 0.45. 5 at precision 3 runs out of digits, so zeros and .0 are added to give 0.005. A
	 * leading minus is removed first and put back at the end.
	 */
	private String adjustDecimal(BigInteger bigInt, BinaryField field) {
		String sTemp = bigInt.toString();
        int pre = field.getPrecision();
        StringBuilder sb = new StringBuilder();

        if(pre == 0){
        	return sTemp;
        } else {
            boolean negative = false;
        	if(sTemp.startsWith("-")) {
        		sTemp = sTemp.substring(1);
        		negative = true;
        	}

        	for (int i = sTemp.length()-1; i >= 0; i--) {
        		sb.append(sTemp.charAt(i));
        		// pre reaches 0 exactly once; later decrements go negative and add no second
        		// point.
        		if(--pre == 0) {
        			sb.append('.');
        			// If the point lands before the first digit, a 0 is put in front of it.
        			if(i == 0) {
        				sb.append('0');
        			}
        		}
        	}

        	// Only runs when the number has fewer digits than the precision.
        	while (pre > 0) {
        		sb.append('0');
        		if (--pre == 0) {
        			sb.append(".0");
        			break;
        		}
        	}

        	if (negative) {
        		sb.append("-");
        	}
        	return sb.reverse().toString();
        }
    }

	/**
	 * Appends to list when one is given, ignoring name, and otherwise puts name and value into
	 * parent; either way it sets dataSet for the PE readers.
	 */
	private void setValue(String name, Object value, AdabasObject parent, ArrayList<Object> list) {
		if (list == null) {
			parent.putValue(name, value);
		} else {
			list.add(value);
		}
		dataSet = true;
	}
	/**
	 * Writes one F element per decoded value when a writer is given. ei and ai are always written,
	 * then the attribute text, then ix and ix2 only when above 0 and gei only when not 0. A MU
	 * value at element 3 with index 2 therefore gets ei, ai, att and ix.
	 */
	private void printMsg(int isn, String type, int elementIndex, String ai, String key, int index, int secondIndex, int gei, BufferedWriter bw) throws Exception {

		if (logger.isDebugEnabled()) logger.debug("DEBUG: type is " + type + ", elementIndex="+elementIndex + ", ai=" + ai);

		if (type.equals("UNUSEDPE") || type.equals("UNUSED/PEHOLDER") || type.equals("UNUSED")) {
			return; 			//unused fields are not written
		}
		if (type.equals("STRING")) {
			// Only string values are XML-escaped before being placed inside the quotes.
			ai = JMSMessage.xmlEscapeText(ai);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("    <F ei='" + elementIndex + "' ai='" + ai + "'");
		if (key != null) {
			sb.append(key);
		}
		if (index > 0) {
			sb.append(" ix='").append(index).append("'");
		}
		if (secondIndex > 0) {
			sb.append(" ix2='").append(secondIndex).append("'");
		}
		if (gei != 0) {
			sb.append(" gei='").append(gei).append("'");
		}
		sb.append("/>");
		if (logger.isDebugEnabled()) logger.debug("DEBUG: xMl: " + sb.toString());

		if (bw != null) {
			bw.write(sb.toString()); bw.newLine();
		}
	}

	/**
	 * True when every byte is zero, and also for an empty array; the debug line lists the bytes in
	 * hex.
	 */
	private boolean allZero (byte[] bs) {
		boolean skipThis = true;
		for (byte b: bs) {
			if(b != 0x00) {
				skipThis = false;
				break;
			}
		}
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("DEBUG: allZero return ").append(skipThis?"true":"false");
			sb.append(", buffer is ");

			for (byte b: bs) {
				sb.append(String.format("%02X", b));
			}
			logger.debug(sb.toString());
		}
		return skipThis;
	}

	/**
	 * Like allZero, but the low four bits of the last byte are masked off, so 00 00 0C counts as
	 * zero while 00 01 0C does not.
	 */
	private boolean allZeroButLast4Bits (byte[] bs) {
		boolean skipThis = true;
		int i;
		for (i = 0; i < bs.length; i++) {
			int iValue;
			if (i == bs.length -1 ) {
				iValue = (0xF0 & bs[i]);
			} else {
				iValue = bs[i];
			}
			if(iValue != 0x00) {
				skipThis = false;
				break;
			}
		}
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("DEBUG: allZero return ").append(skipThis?"true":"false");
			sb.append(", buffer is ");

			for (byte b: bs) {
				sb.append(String.format("%02X", b));
			}
			logger.debug(sb.toString());
		}
		return skipThis;
	}

	/**
	 * Splits the packed value by repeated modulo and division into the last digit, then seconds,
	 * minutes, hours and finally whole days, which j8 turns into a date. The last digit is
	 * followed by 00 to fill the three millisecond digits. 12345 gives digit 5, 34 seconds, 20
	 * minutes, 0 hours and 0 days, so 0000/01/02-00:20:34:500.
	 */
	private String adaTime7(byte[] b) throws Exception {
		long l = PackedDecimal.parse(b);

		long microsec = l % 10;

		long tmp = l / 10;
		long sec = tmp % 60;

		tmp = tmp / 60;
		long min = tmp % 60;

		tmp = tmp / 60;
		long hour = tmp % 24;

		tmp = tmp / 24;

		StringBuilder sb = new StringBuilder();
		sb.append(j8(tmp)).append('-').append(String.format("%02d", hour)).append(':');
		sb.append(String.format("%02d", min)).append(':');
		sb.append(String.format("%02d", sec)).append(':').append(microsec).append("00");
		return sb.toString();
	}

	/**
	 * Adds the day count to 2 January of year 0 on the calendar of LocalDate and formats the
	 * result as yyyy/MM/dd: 0 gives 0000/01/02 and 30 gives 0000/02/01.
	 */
	private String j8(long amount) {
		LocalDate l = LocalDate.of(0, 1,  2);	/*  InternalJulian  */
		LocalDate l3 = l.plusDays(amount);

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%04d", l3.getYear())).append('/');
		sb.append(String.format("%02d", l3.getMonthValue())).append('/');
		sb.append(String.format("%02d", l3.getDayOfMonth()));
		return sb.toString();
	}
	/**
	 * Returns the wrapper filled by decodeOneRecord during construction.
	 */
	public AdabasObjectWrapper getAdabasObject() {
		return adabasObject;
	}
	/**
	 * Update type copied from the URBR at the start of the constructor.
	 */
	public char getUpdateType() {
		return updateType;
	}
}
