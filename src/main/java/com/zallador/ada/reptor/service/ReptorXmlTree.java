package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.AliasAttribute;
import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.LODS;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.jaxb.URBS;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ReptorXmlTree
 * 
 * <p>
 * Provides support for dumping an XML tree of transaction parts as text for debugging.
 *
 */
public class ReptorXmlTree {

	/**
	 * The Constant logger.
	 */
	private static final Logger logger = LogManager.getLogger(ReptorXmlTree.class);

	/**
	 * The tran parts.
	 */
	TransactionPart[] tranparts = null;

	/** The Constant newLine. */
	private static final String newLine = Define.newLine;

	/**
	 * Append name value.
	 *
	 * @param sb the string builder
	 * @param name the name
	 * @param value the value
	 * @return true, if successful
	 */
	public static boolean appendNameValue(StringBuilder sb, String name, String value) {
		boolean b = false;

		// If name or value is null, nothing is appended and false is returned, so the attribute is
		// left out of the dump.
		if (!(name == null) && !(value == null)) {
			sb.append(" ").append(name).append("='");
			// Values without a single quote are appended as they are, since they cannot close the
			// quoted attribute early.
			if (value.indexOf('\'') == -1) {
				sb.append(value);

			} else {
				int len = value.length();
				for (int l = 0; l < len; l++) {
					char c = value.charAt(l);
					if (c == '\'') {
						// Each single quote is replaced by "&quot" with no trailing semicolon;
						// e.g. O'Neil becomes O&quotNeil.
						sb.append("&quot");

					} else {
						sb.append(c);
					}
				}
			}
			sb.append("'");
			b = true;
		}

		return b;
	}

	/**
	 * Dump transaction part header.
	 *
	 * @param sb the string builder
	 * @param trans the transaction part
	 * @return true, if successful
	 */
	public static boolean dumpTransactionPartHeader(StringBuilder sb, TransactionPart trans) {

		if (sb == null) {
			return false;
		}
		if (trans == null) {
			return false;
		}
		sb.append("<TransactionPart");
		appendNameValue(sb, "Part", trans.getPart());
		appendNameValue(sb, "Id", trans.getId());
		appendNameValue(sb, "Sub", trans.getSub());
		appendNameValue(sb, "Origin", trans.getOrigin());
		appendNameValue(sb, "Prefix", trans.getPrefix());
		// The element is left open here. dumpTransactionPartEnd writes the matching close tag
		// after the events and trailers.
		sb.append(">").append(newLine);

		return true;
	}

	/**
	 * Dump transaction part end.
	 *
	 * @param sb the string builder
	 * @return true, if successful
	 */
	public static boolean dumpTransactionPartEnd(StringBuilder sb) {

		if (sb == null) {
			return false;
		}
		// No newline follows the close tag, unlike the other end methods. The next part's "Input
		// XML Message:" label continues on the same line.
		sb.append("</TransactionPart>");

		return true;
	}

	/**
	 * Dump event end.
	 *
	 * @param sb the string builder
	 * @return true, if successful
	 */
	public static boolean dumpEventEnd(StringBuilder sb) {

		if (sb == null) {
			return false;
		}
		sb.append("  </Event>").append(newLine);

		return true;
	}

	/**
	 * Dump event header.
	 *
	 * @param sb the string builder
	 * @param event the event
	 * @return true, if successful
	 */
	public static boolean dumpEventHeader(StringBuilder sb, Event event) {

		if (sb == null) {
			return false;
		}
		if (event == null) {
			return false;
		}

		sb.append("  <Event");
		appendNameValue(sb, "Row", event.getRow());
		appendNameValue(sb, "File", event.getFile());
		appendNameValue(sb, "ISN", event.getISN());
		appendNameValue(sb, "Op", event.getOp());
		appendNameValue(sb, "time", event.getTime());
		appendNameValue(sb, "FNR", event.getFNR());
		appendNameValue(sb, "Resend", event.getResend());
		appendNameValue(sb, "fi", event.getFi());
		sb.append(">").append(newLine);

		return true;
	}

	/**
	 * Dump event.
	 *
	 * @param sb the string builder
	 * @param event the event
	 * @return true, if successful
	 */
	public static boolean dumpEvent(StringBuilder sb, Event event) {

		if (sb == null) {
			return false;
		}
		if (event == null) {
			return false;
		}

		StringBuilder sEvent = new StringBuilder();
		dumpEventHeader(sEvent, event);
		sb.append(sEvent.toString());

		StringBuilder sField = new StringBuilder();
		// Fields and aliases are turned into arrays, and the array dumpers skip null entries. All
		// fields are written before all aliases, inside one Event element.
		FieldAttribute[] fields = event.getField().toArray(new FieldAttribute[0]);
		dumpFieldAttribute(sField, fields);
		sb.append(sField.toString());

		StringBuilder sAlias = new StringBuilder();
		AliasAttribute[] aliass = event.getAlias().toArray(new AliasAttribute[0]);
		dumpAliasAttribute(sAlias, aliass);
		sb.append(sAlias.toString());

		dumpEventEnd(sb);

		return true;
	}

	/**
	 * Dump alias attribute.
	 *
	 * @param sb the string builder
	 * @param aliass the aliass object
	 * @return true, if successful
	 */
	public static boolean dumpAliasAttribute(StringBuilder sb, AliasAttribute[] aliass) {

		if (sb == null) {
			return false;
		}
		if (aliass == null) {
			return false;
		}

		// Dump all XML alias information
		for (int aIndex = 0; aIndex < aliass.length; aIndex++) {
			AliasAttribute f = aliass[aIndex];
			if (f != null) {
				StringBuilder sField = new StringBuilder();
				dumpAliasAttribute(sField, f);
				sb.append(sField);
			}
		}

		return true;
	}

	/**
	 * Dump alias attribute.
	 *
	 * @param sb the string builder
	 * @param f the alias object
	 * @return true, if successful
	 */
	public static boolean dumpAliasAttribute(StringBuilder sb, AliasAttribute f) {

		if (sb == null) {
			return false;
		}
		if (f == null) {
			return false;
		}

		sb.append("    <Alias");
		appendNameValue(sb, "name", f.getName());
		appendNameValue(sb, "sn", f.getSn());
		appendNameValue(sb, "ei", f.getEi());
		sb.append(" />").append(newLine);

		return true;
	}

	/**
	 * Dump field attribute.
	 *
	 * @param sb the string builder
	 * @param f the field object
	 * @return true, if successful
	 */
	public static boolean dumpFieldAttribute(StringBuilder sb, FieldAttribute f) {

		if (sb == null) {
			return false;
		}
		if (f == null) {
			return false;
		}

		// A field that has ei but neither ai nor fmt is written with the Alias tag. It still
		// carries the full Field attribute list, and unset attributes are left out.
		if (f.getAi() == null && f.getEi() != null && f.getFmt() == null) {
			sb.append("    <Alias");

		} else {
			sb.append("    <Field");
		}
		appendNameValue(sb, "name", f.getName());
		appendNameValue(sb, "sn", f.getSn());
		appendNameValue(sb, "ai", f.getAi());
		appendNameValue(sb, "bi", f.getBi());
		appendNameValue(sb, "ix", f.getIx());
		appendNameValue(sb, "fmt", f.getFmt());
		appendNameValue(sb, "len", f.getLen());
		appendNameValue(sb, "prc", f.getPrc());
		appendNameValue(sb, "att", f.getAtt());
		appendNameValue(sb, "key", f.getKey());
		appendNameValue(sb, "gname", f.getGname());
		appendNameValue(sb, "ei", f.getEi());
		appendNameValue(sb, "ix2", f.getIx2());
		sb.append(" />").append(newLine);

		return true;
	}

	/**
	 * Dump field attribute.
	 *
	 * @param sb the string builder
	 * @param fields the fields
	 * @return true, if successful
	 */
	public static boolean dumpFieldAttribute(StringBuilder sb, FieldAttribute[] fields) {

		if (sb == null) {
			return false;
		}
		if (fields == null) {
			return false;
		}

		// Dump all XML field information
		for (int aIndex = 0; aIndex < fields.length; aIndex++) {
			FieldAttribute f = fields[aIndex];
			if (f != null) {
				StringBuilder sField = new StringBuilder();
				dumpFieldAttribute(sField, f);
				sb.append(sField);
			}
		}

		return true;
	}

	/**
	 * Dump transaction end.
	 *
	 * @param sb the string builder
	 * @param transend the transaction end object
	 * @return true, if successful
	 */
	public static boolean dumpTransactionEnd(StringBuilder sb, TransactionEnd transend) {

		if (sb == null) {
			return false;
		}
		if (transend == null) {
			return false;
		}
		sb.append("  <TransactionEnd");
		appendNameValue(sb, "RowCount", transend.getRowCount());
		appendNameValue(sb, "Committed", transend.getCommitted());
		appendNameValue(sb, "Sent", transend.getSent());
		appendNameValue(sb, "Version", transend.getVersion());
		appendNameValue(sb, "DBID", transend.getDBID());
		sb.append(" />").append(newLine);

		return true;
	}

	/**
	 * Dump lods.
	 *
	 * @param sb the string builder
	 * @param lods the lods object
	 * @return true, if successful
	 */
	public static boolean dumpLods(StringBuilder sb, LODS lods) {

		if (sb == null) {
			return false;
		}
		if (lods == null) {
			return false;
		}
		sb.append("  <LODS");
		appendNameValue(sb, "Op", lods.getOp());
		appendNameValue(sb, "DBID", lods.getDBID());
		appendNameValue(sb, "FNR", lods.getFNR());
		appendNameValue(sb, "Sub", lods.getSub());
		sb.append(" />").append(newLine);

		return true;
	}

	/**
	 * Dump C 5.
	 *
	 * @param sb the string builder
	 * @param c5 the C5 object
	 * @return true, if successful
	 */
	public static boolean dumpC5(StringBuilder sb, C5 c5) {

		if (sb == null) {
			return false;
		}
		if (c5 == null) {
			return false;
		}
		sb.append("  <C5");
		appendNameValue(sb, "Op", c5.getOp());
		appendNameValue(sb, "DBID", c5.getDBID());
		appendNameValue(sb, "FNR", c5.getFNR());
		appendNameValue(sb, "State", c5.getState());
		appendNameValue(sb, "Sub", c5.getSub());
		appendNameValue(sb, "File", c5.getFile());
		appendNameValue(sb, "Value", c5.getValue());
		sb.append(" />").append(newLine);

		return true;

	}

	/**
	 * Dump urbs.
	 *
	 * @param sb the string builder
	 * @param urbs the URBS object
	 * @return true, if successful
	 */
	public static boolean dumpUrbs(StringBuilder sb, URBS urbs) {

		if (sb == null) {
			return false;
		}
		if (urbs == null) {
			return false;
		}
		sb.append("  <URBS");
		appendNameValue(sb, "Op", urbs.getOp());
		appendNameValue(sb, "DBID", urbs.getDBID());
		appendNameValue(sb, "FNR", urbs.getFNR());
		appendNameValue(sb, "Time", urbs.getTime());
		appendNameValue(sb, "Type", urbs.getType());
		appendNameValue(sb, "Status", urbs.getStatus());
		appendNameValue(sb, "Response", urbs.getResponse());
		appendNameValue(sb, "Code", urbs.getCode());
		appendNameValue(sb, "Error", urbs.getError());
		appendNameValue(sb, "Init", urbs.getInit());
		appendNameValue(sb, "Sub", urbs.getSub());
		appendNameValue(sb, "Dest", urbs.getDest());
		appendNameValue(sb, "Seq", urbs.getSeq());
		sb.append(" />").append(newLine);

		return true;
	}

	/**
	 * Dump a single transaction part.
	 *
	 * @param sb the string builder
	 * @param trans the transaction part info
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	public static boolean dumpSingleTransactionPart(StringBuilder sb, TransactionPart trans) throws Exception {

		// A null part appends nothing, but true is still returned.
		if (trans != null) {

			// Output order is fixed: header, events, TransactionEnd, C5, LODS, URBS, then the
			// close tag.
			Event[] es = trans.getEvent().toArray(new Event[0]);
			C5 c5 = trans.getC5();
			URBS urbs = trans.getURBS();
			LODS lods = trans.getLODS();
			TransactionEnd transend = trans.getTransactionEnd();

			// Dump in the transaction part information
			StringBuilder sTrans = new StringBuilder();
			dumpTransactionPartHeader(sTrans, trans);
			sb.append(sTrans);

			// Dump all XML event information
			if (es != null) {
				for (int bIndex = 0; bIndex < es.length; bIndex++) {
					Event event = es[bIndex];
					StringBuilder sEvent = new StringBuilder();
					dumpEvent(sEvent, event);
					sb.append(sEvent);
				}
			}

			// Dump all transaction end information
			if (transend != null) {
				StringBuilder stransEnd = new StringBuilder();
				dumpTransactionEnd(stransEnd, transend);
				sb.append(stransEnd);
			}

			// Dump all C5 information
			if (c5 != null) {
				StringBuilder sC5 = new StringBuilder();
				dumpC5(sC5, c5);
				sb.append(sC5);
			}

			// Dump all LODS information
			if (lods != null) {
				StringBuilder sLods = new StringBuilder();
				dumpLods(sLods, lods);
				sb.append(sLods);
			}

			// Dump all URBS information
			if (urbs != null) {
				StringBuilder sUrbs = new StringBuilder();
				dumpUrbs(sUrbs, urbs);
				sb.append(sUrbs);
			}

			// Finish up the transaction part
			dumpTransactionPartEnd(sb);
		}

		return true;
	}

	/**
	 * Dumps all transaction objects in an array to the debug log.
	 *
	 * @param transs the array of transactions
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	public boolean dumpTransactionPart(TransactionPart[] transs) throws Exception {

		// Stays false only when the input array is null. Every other path that returns sets it to
		// true.
		boolean bReturn = false;
		StringBuilder sb = new StringBuilder();

		try {
			if (transs == null) {
				// The empty-input message is built only when debug logging is on.
				if (logger.isDebugEnabled()) {
					sb.append("DEBUG: Empty Input XML Message");
					logger.debug(sb.toString());
				}

				return bReturn;
			}

			// All parts go into one buffer, each preceded by its own label, and the buffer is
			// logged once at the end.
			for (int iIndex = 0; iIndex < transs.length; iIndex++) {
				TransactionPart trans = transs[iIndex];

				// Dump each part of the transaction
				sb.append("Input XML Message: ");
				sb.append(newLine);
				// Each part's result is overwritten here and replaced by true after the loop.
				bReturn = dumpSingleTransactionPart(sb, trans);
			}
			bReturn = true;

			// Output the XML tree information if required
			if (logger.isDebugEnabled()) {
				logger.debug(sb.toString());
			}

		} catch (Exception cause) {
			// The cause and stack trace are logged before the exception is rethrown to the caller.
			logger.error(MessageManager.getMessage("System.Cause", new Object[] { cause.getMessage() }));
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(cause) }));
			throw cause;
		} 

		return bReturn;
	}
}
