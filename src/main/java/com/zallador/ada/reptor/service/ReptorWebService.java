package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.sqlclt.PerformanceInfo;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class ReptorWebService
 * 
 * <p>
 * Provides the application support for sending data to the WebService Target.
 *
 */
public class ReptorWebService {

	/**
	 * The Constant logger.
	 */
	private static final Logger logger = LogManager.getLogger(ReptorWebService.class);

	/**
	 * The class to maintain the performance information for this thread.
	 */
	private PerformanceInfo perf = null;

	/**
	 * The SQL data structure for this WebService table.
	 */
	private ReptorSQLData sqlData = null;

	/**
	 * Instantiates a new reptor WebService.
	 *
	 * @param data the WebService SQL data object
	 */
	public ReptorWebService(ReptorSQLData data) {

		sqlData = data;
		// The passed data object is changed to point back at this instance, so the two objects
		// refer to each other.
		sqlData.sqlWebService = this;
		perf = new PerformanceInfo();
	}

	/**
	 * Verifies if WebService connectivity is currently good.
	 *
	 * @param sb the error message buffer
	 * @return always true
	 */
	public static boolean isWebServiceOK(StringBuilder sb) {

		// No connectivity check is made and sb is never written, so callers always get true with
		// an unchanged buffer.
		boolean bReturn = true;

		return bReturn;
	}

	/**
	 * Count statements in a transaction, skipping "#" entries.
	 *
	 * @param statements the statements
	 * @return the number of statements
	 */
	private int countStatements(String statements[][]) {

		int size = 0;
		String[] strs = null;

		if (statements != null) {
			for (int i = 0; i < statements.length; i++) {
				strs = statements[i];
				if (strs != null) {
					for (int j = 0; j < strs.length; j++) {
						// Only entries exactly equal to "#" are skipped and null rows are ignored;
						// e.g. {{"a","#"},{"b"}} counts 2.
						if (strs[j].compareTo("#") != 0) {
							size++;
						}
					}
				}
			}
		}

		return size;
	}

	/**
	 * Execute event transaction statements on the WebService interface. Outputs performance info and returns if the
	 * operation was a success.
	 *
	 * @param statements the transaction statements (split by record)
	 * @param batch the batch flag (not used)
	 * @param batchCount the batch count (not used)
	 * @return the application result object
	 * @throws Exception the exception
	 * @see {@link ReptorDBResult}
	 */
	public ReptorDBResult executeStatement(String[][] statements, boolean batch, int batchCount) throws Exception {

		ReptorDBResult rs = new ReptorDBResult();
		long d1 = System.currentTimeMillis();

		perf.setLastRecordDate(d1);
		try {

			ARFWSInvoker webService = new ARFWSInvoker();
			boolean failed = false;
			if (statements != null) {
				for (int group = 0; group < statements.length; group++) {
					String s = null;

					// Process each statement as an event
					for (int i = 0; i < statements[group].length; i++) {
						// Each statement goes out in its own send. The result message is "SUCCESS"
						// only when every send returned "true", otherwise the text returned by the
						// latest failing send.
						s = webService.soapSend(statements[group][i], sqlData.wsUrl);
						if (s.equals("true")) {
							if (!failed) {
								rs.setMsg("SUCCESS");
							}
						} else {	
							failed = true;
							rs.setMsg(s);
						}
					}
				}
			}

		} catch (Exception ex) {
			throw ex;

		} finally {

			// Runs even when a send throws, so timing is recorded for failed transactions too. The
			// count covers all statements passed in, not only those actually sent.
			long d2 = System.currentTimeMillis();
			int size = countStatements(statements);
			perf.gotTransaction(size, d1, d2);

			// Output performance message
			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(Define.newLine);
				sb.append("STATS: WebService Commands: ").append(size);
				sb.append(", Time: ").append(d2 - d1);
				sb.append(Define.newLine);
				logger.debug(sb.toString());
			}
		}

		return rs;
	}

	/**
	 * Do C5 (Shadow) processing on the WebService connection.
	 *
	 * @param list of C5 objects
	 * @return the application result object
	 * @throws Exception the exception
	 */
	public ReptorDBResult executeC5(ArrayList<C5> list) throws Exception {

		ReptorDBResult rs = new ReptorDBResult();
		StringBuilder sb = null;

		// list must not be null. An empty list returns "SUCCESS" without sending anything.
		int size = list.size();
		rs.setMsg("SUCCESS");
		if (size <= 0) {
			return rs;
		}

		C5[] c5s = new C5[size];
		list.toArray(c5s);
		for (int i = 0; i < size; i++) {

			sb = new StringBuilder();
			String op = c5s[i].getOp();
			String dbid = c5s[i].getDBID();
			String fnr = c5s[i].getFNR();
			// The value logged as ISN comes from the C5 State attribute.
			String isn = c5s[i].getState();
			String sub = c5s[i].getSub();
			String file = c5s[i].getFile();
			String value = c5s[i].getValue();

			sb.append("Op = ").append(op);
			sb.append(", DBID = ").append(dbid);
			sb.append(", FNR = ").append(fnr);
			sb.append(", ISN = ").append(isn);
			sb.append(", Sub = ").append(sub);
			sb.append(", File = ").append(file);

			// Names are converted after the raw values have been added to the log text. The log
			// shows the original names, while the DROP request uses the converted ones.
			sub = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase, sub);
			file = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase, file);
			if (value != null && value.length() > 0) {
				sb.append(", Value = ").append(value);
			}

			// Check the C5 operation
			logger.debug(sb.toString());
			if (op.compareTo("INIT") == 0) {
				StringBuilder msg = new StringBuilder("Receiving INIT Message: ");
				msg.append(sb);
				logger.debug(msg.toString());
				// INIT only changes the result message and sends nothing. A later DROP does not
				// reset it.
				rs.setMsg("C5INIT");

			} else if (op.compareTo("DROP") == 0) {
				StringBuilder msg = new StringBuilder("Receiving DROP Message: ");
				msg.append(sb);
				logger.debug(msg.toString());
				
				String[] cmds = new String[1];
				StringBuilder sbx = new StringBuilder();
				
				sbx.append("<sn0:drop><tablename>");
				if (sqlData.isPrefixSubName()) {
					logger.debug("Webservice Drop Request Prefixing on");
					// With prefixing on, the table name becomes sub_file; e.g. sub "emp" and file
					// "data" give "emp_data".
					sbx.append(sub).append("_");
				} else {
					logger.debug("Webservice Drop Request Prefixing off");
				}
				
				sbx.append(file);
				sbx.append("</tablename></sn0:drop>");

				logger.debug("Webservice Request: " + sbx.toString());
				cmds[0] = sbx.toString();
				String[][] wsCmds = new String[1][];
				wsCmds[0] = cmds;
				// The send result is not copied into rs. An exception here propagates and stops
				// the remaining C5 entries.
				executeStatement(wsCmds, false, 0);
				logger.debug("Webservice Complete: " + sbx.toString());

			} else if (op.compareTo("REFR") == 0) {
				StringBuilder msg = new StringBuilder("Receiving REFR Message (Unsupported): ");
				msg.append(sb);
				logger.debug(msg.toString());
				
			} else {
				// Unknown operations are logged and skipped. The result message is left as it was.
				logger.error(MessageManager.getMessage("Urbsmg.Rcvunknown"));
			}
		}
		
		return rs;
	}
}
