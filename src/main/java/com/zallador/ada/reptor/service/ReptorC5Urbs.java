/*
 * Handles replication control messages: C5 entries drop or empty target tables for a subscription
 * file, LODS entries are only logged, and URBS status entries track initial-state runs and
 * heartbeats. Each instance is bound to one ReptorSQLData, registers itself on it, and runs SQL
 * through its own ReptorDatabase via runDB. Initial-state records live in a static Hashtable
 * shared by all instances and keyed by source, target, DBID and FNR. An INIT status creates or
 * reuses a record and may start a LoaderCore. The matching CMPL reads the record's start time,
 * removes it, stops its loader and persists the start and end timestamps. Heartbeat statuses
 * update a per-destination HeartbeatConfig that is cached in a static map and sent on every
 * heartbeat.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.HeartbeatConfig;
import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.jaxb.LODS;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.URBS;
import com.zallador.ada.reptor.loader.BinaryLoader;
import com.zallador.ada.reptor.loader.LoaderCore;
import com.zallador.ada.reptor.loader.SqlLoader;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.rdbms.DbInfo;
import com.zallador.ada.reptor.util.AdaTimestamp;
import com.zallador.ada.reptor.util.CacheFileUtil;
import com.zallador.ada.reptor.util.Define;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to process C5, LODS and URBS format messages.
 */
public class ReptorC5Urbs {
	
	private static final Logger logger = LogManager.getLogger(ReptorC5Urbs.class);
	/**
	 * Static, so heartbeat state accumulates per destination across every instance; entries are
	 * created lazily by getHeartbeatConfig and never removed here.
	 */
	private static HashMap<String, HeartbeatConfig> heartbeatMap = new HashMap<String, HeartbeatConfig>();
	static final String newLine = Define.newLine;

	/**
	 * Static and shared by all instances, so the static getIState and getLoader can find records
	 * created by any instance; keys have the form "Source: s Target: t Dbid: d Fnr: f".
	 */
	private static Hashtable<String, IState> iStates = new Hashtable<String, IState>();
	/**
	 * Count of initial states seen starting and not yet completed: INIT adds one, CMPL subtracts
	 * one but never lets it drop below zero.
	 */
	public static int nActiveIS = 0;

	/**
	 * Most recently started loader; startLoader replaces it, and CMPL reassigns it from the
	 * completing IState so that stopLoader acts on that file's loader.
	 */
	private LoaderCore loader;
	/**
	 * Info class for repdbs
	 */
	private DbInfo dbInfo;
	// Database type
	private int DB_TYPE;
	/**
	 * Millisecond wall-clock times; on CMPL istateStart is reset to 0 and refilled from the IState
	 * record, so 0 means the start is unknown.
	 */
	private long istateStart;
	private long istateEnd;
	private ReptorSQLData sqlData;
	private ReptorDatabase oDataBase;
	private boolean useStreaming;
	/**
	 * Guards extra debug logging; the constructor sets it to false.
	 */
	private boolean localDebug;
	/**
	 * Parses the ISO-style strings that getDate builds; the 'Z' in the pattern is only literal
	 * text, which is why the constructor sets the zone to UTC.
	 */
	private SimpleDateFormat utcTimeFormat;

	/**
	 * Binds this handler to the given data object, which must not be null, and stores itself back
	 * as data.sqlC5Urbs; the defaults assigned first are overwritten by the values taken from
	 * data.
	 */
	public ReptorC5Urbs(ReptorSQLData data) {
		loader = null;
		dbInfo = null;
		DB_TYPE = 0;
		istateStart = 0;
		istateEnd = 0;
		sqlData = null;
		oDataBase = null;
		useStreaming = false;
		localDebug = false;
		utcTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sqlData = data;
		sqlData.sqlC5Urbs = this;
		DB_TYPE = sqlData.getDbType();
		dbInfo = sqlData.dbInfo;
		oDataBase = new ReptorDatabase(sqlData);
		useStreaming = sqlData.bISLoaderStream;
		// Without this the literal 'Z' would be ignored and parsed times would be read in the
		// JVM's local zone, shifting every heartbeat latency.
		utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Wraps the single command into the command-list-of-lists shape that executeStatement expects,
	 * with batching off, and returns its result unchanged; exceptions propagate to the caller.
	 */
	public ReptorDBResult runDB(String cmd) throws Exception {
		boolean batch = false;
		int batchCount = 0;
		String[] cmds = { cmd };
		String[][] cmdss = { cmds };
		ReptorDBResult dbs = null;
		// run database command
		dbs = oDataBase.executeStatement(cmdss, batch, batchCount);
		// return database command results
		return dbs;
	}

	// test if database command results exist
	public boolean runDBIfExist(String cmd) throws Exception {
		// Returns true only when the result list is non-null and has at least one row, which is
		// how the system-table lookups below test whether a table exists.
		boolean bResult = false;
		ReptorDBResult dbs = runDB(cmd);
		ArrayList<String> list = dbs.getList();
		int size = 0;
		if ((list != null) && (list.size() > 0))
			size = list.size();
		if (size > 0)
			bResult = true;
		return bResult;
	}

	/**
	 * Builds the table name as sub_file when prefixing is enabled (sub "emp" with file "data"
	 * gives "emp_data"), then drops every matching table the create helper lists. Returns
	 * "FAILRETRY" only when nothing is found and the database check also fails; otherwise returns
	 * "SUCCESS".
	 */
	private String createVirtualDrop(String sub, String file) throws Exception {
		String sReturn = "SUCCESS";
		StringBuilder sbt = new StringBuilder();
		if (sqlData.isPrefixSubName())
			sbt.append(sub).append("_");
		sbt.append(file);
		String table = sbt.toString();
		// Each virtual drop runs under a fresh artificial transaction id.
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
		// get list of all tables
		ArrayList<String> list = sqlData.sqlDataCreate.dropAllTables(table);
		// An empty list means either the table is really absent or the database is down; probing
		// the database separates a harmless miss (SUCCESS) from a case the caller should retry.
		if ((list == null) || (list.size() == 0)) {
			logger.info(MessageManager.getMessage("Sqldbs.TableNotFound",new Object[]{table}));
			boolean bActive = oDataBase.isDatabaseOK(null, DB_TYPE);
			logger.info(MessageManager.getMessage("Proces.Test",new Object[]{Boolean.valueOf(bActive)}));
			if (localDebug)
				logger.debug("DEBUG: Table does not exist.");
			if (!bActive)
				sReturn = "FAILRETRY";
			return sReturn;
		}
		int size = list.size();
		String[] names = new String[size];
		list.toArray(names);
		// trim names if neccessary;
		if (DB_TYPE == Define.DB_TYPE_TERADATA)
			names = ReptorSQLDataUtil.trimArray(names);
		// drop all name found
		StringBuilder sb ;
		for (int i = 0; i < size; i++) {
			// Each name is rechecked against the system tables so that a name already gone is
			// skipped instead of making the DROP fail; dbInfo.deleteTable keeps the cached
			// metadata in step with the database.
			if (runDBIfExist(sqlData.sqlDataCreate.selectSystemTable(names[i]).toString())) {
				sb = new StringBuilder();
				sb.append("Drop").append(" TABLE ");
				sb = sqlData.sqlDataUtil.appendName(sb, names[i]);
				sb.append(sqlData.forceDelete).append(sqlData.end);
				runDB(sb.toString());
				// update the indexes in dbInfo;
				dbInfo.deleteTable(names[i]);

			}

		}
		return sReturn;
	}

	/**
	 * Empties rather than drops: it lists the tables matching sub_file and takes the shortest name
	 * as the base table, so for "emp_data" and "emp_data_mu" the base is "emp_data". On Sybase ASE
	 * and Teradata the reference-row statements run first, then a single DELETE empties the base
	 * table. If nothing matches, it returns without doing anything.
	 */
	private void createVirtualRefresh(String sub, String file) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringBuilder sbt = new StringBuilder();
		if (sqlData.isPrefixSubName())
			sbt.append(sub).append("_");
		sbt.append(file);
		String table = sbt.toString();
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
		sb.append(sqlData.sqlDataCreate.selectSystemTableLike(table)).append(sqlData.end);
		// get list of table names
		ReptorDBResult dbs = runDB(sb.toString());
		ArrayList<String> list = dbs.getList();
		if ((list == null) || (list.size() == 0)) {
			if (localDebug)
				logger.debug("Table does not exist.");
			return;
		}
		int size = list.size();
		String[] names = new String[size];
		list.toArray(names);
		// trim names if neccessary;
		if (DB_TYPE == Define.DB_TYPE_TERADATA)
			names = ReptorSQLDataUtil.trimArray(names);
		// find smallest name
		int iBaseTableIndex = 0;
		// Starting value for the shortest-name search; if every name had 1000 or more characters,
		// index 0 would remain the base table.
		int iSmallLen = 1000;
		for (int i = 0; i < size; i++) {
			if (names[i].length() < iSmallLen) {
				iBaseTableIndex = i;
				iSmallLen = names[i].length();

			}

		}
		String baseTableName = names[iBaseTableIndex];
		// verify base table exists;
		if (runDBIfExist(sqlData.sqlDataCreate.selectSystemTable(baseTableName).toString())) {
			sb = new StringBuilder();
			// Only Sybase ASE and Teradata get the extra reference-row deletes; every other
			// database type goes straight to the base-table DELETE. The statements returned by
			// deleteReferenceRow are run as given, with only the terminator appended.
			switch (DB_TYPE) {
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
				ArrayList<String> list0 = sqlData.sqlDataCreate.deleteReferenceRow(baseTableName, null, null);
				if (list0 != null) {
					int sizeList = list0.size();
					String[] nameList = new String[sizeList];
					list0.toArray(nameList);
					// trim names if neccessary;
					if (DB_TYPE == Define.DB_TYPE_TERADATA)
						nameList = ReptorSQLDataUtil.trimArray(nameList);
					for (int k = 0; k < nameList.length; k++) {
						StringBuilder sb0 = new StringBuilder();
						sb0.append(nameList[k]).append(sqlData.end);
						// execute
						if (localDebug) {
							StringBuilder sb2 = new StringBuilder();
							sb2.append("DEBUG: ").append(sb0.toString());
							logger.debug(sb2.toString());
						}
						dbs = runDB(sb0.toString());
					}
				}
				break;
			}
			sb.append("Delete").append(" FROM ");
			sb = sqlData.sqlDataUtil.appendName(sb, baseTableName);
			sb.append(sqlData.end);
			// apply one delete to cover all tables
			dbs = runDB(sb.toString());
		}
	}

	// execute C5 message
	public String executeC5(ArrayList<C5> list) throws Exception {
		// Processes the entries in order. The result comes from the last entry that sets it: INIT
		// sets "C5INIT", and DROP sets createVirtualDrop's result, while REFR and unknown ops
		// leave it as it was. For example, a DROP that returns FAILRETRY followed by a REFR
		// returns FAILRETRY. Database exceptions propagate.
		String sReturn = "SUCCESS";
		int size = list.size();
		if (size <= 0)
			return sReturn;
		C5[] c5s = new C5[size];
		list.toArray(c5s);
		C5 c5;
		for (int i = 0; i < size; i++) {
			StringBuilder sb = new StringBuilder();
			c5 = c5s[i];
			String op = c5.getOp();
			String dbid = c5.getDBID();
			String fnr = c5.getFNR();
			String sub = c5.getSub();
			String file = c5.getFile();
			String value = c5.getValue();
			// The log text is built before sub and file are converted, so messages show the names
			// as received.
			sb.append("Source = ").append(sqlData.sTransSource);
			sb.append(", Target = ").append(sqlData.sTransTarget);
			sb.append(", Op = ").append(op);
			sb.append(", DBID = ").append(dbid);
			sb.append(", FNR = ").append(fnr);
			sb.append(", File = ").append(file);
			// convert sub and file to lower case and hyphen conversion if
			// requested
			sub = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase, sub);
			file = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase, file);

			if ((value != null) && (value.length() > 0))
				sb.append(", Value = ").append(value);
			if (op.compareTo("INIT") == 0) {
				logger.info(MessageManager.getMessage("Urbsmg.Receive",new Object[]{"INIT", sb.toString()}));
				sReturn = "C5INIT";
			} else if (op.compareTo("DROP") == 0) {
				sReturn = createVirtualDrop(sub, file);
				logger.info(MessageManager.getMessage("Urbsmg.Receive",new Object[]{"DROP", sb.toString()}));
			} else if (op.compareTo("REFR") == 0) {
				createVirtualRefresh(sub, file);
				logger.info(MessageManager.getMessage("Urbsmg.Receive",new Object[]{"REFR", sb.toString()}));
			} else {
				logger.info(MessageManager.getMessage("Urbsmg.Receive",new Object[]{"Unknown", sb.toString()}));
			}
		}
		return sReturn;
	}

	// execute LODS message
	public String executeLODS(ArrayList<LODS> list, String source, String target) {
		// No database work is done: each entry is logged as a received LODS with the given source
		// and target, or as an error for any other op, and the method always returns "SUCCESS".
		String sReturn = "SUCCESS";
		int size = list.size();
		if (size <= 0)
			return sReturn;
		LODS[] lodss = new LODS[size];
		list.toArray(lodss);
		LODS lods;
		for (int i = 0; i < size; i++) {
			StringBuilder sb = new StringBuilder();
			lods = lodss[i];
			String op = lods.getOp();
			String dbid = lods.getDBID();
			String fnr = lods.getFNR();
			String sub = lods.getSub();
			sb.append("Op = ").append(op);
			sb.append(", DBID = ").append(dbid);
			sb.append(", FNR = ").append(fnr);
			sb.append(", Sub = ").append(sub);
			sb.append(ReptorC5Urbs.newLine);
			if (op.compareTo("LODS") == 0) {
				logger.info(MessageManager.getMessage("Urbsmg.Rcvlods",new Object[]{source, target}));
			} else {
				logger.error(MessageManager.getMessage("Urbsmg.Rcvunknown"));
			}
		}
		return sReturn;
	}

	/**
	 * Builds a "Op = x, DBID = y, ..." summary for error logs that includes only non-empty fields;
	 * when Op is empty, the text starts with ", ".
	 */
	private String printUrbsData(URBS urbs) {
		StringBuilder sb = new StringBuilder();
		String field = urbs.getOp();
		if ((field != null) && (field.length() > 0))
			sb.append("Op = ").append(field);
		field = urbs.getDBID();
		if ((field != null) && (field.length() > 0))
			sb.append(", DBID = ").append(field);
		field = urbs.getFNR();
		if ((field != null) && (field.length() > 0))
			sb.append(", FNR = ").append(field);
		field = urbs.getTime();
		if ((field != null) && (field.length() > 0))
			sb.append(", Time = ").append(field);
		field = urbs.getType();
		if ((field != null) && (field.length() > 0))
			sb.append(", Type = ").append(field);
		field = urbs.getStatus();
		if ((field != null) && (field.length() > 0))
			sb.append(", Status = ").append(field);
		field = urbs.getResponse();
		if ((field != null) && (field.length() > 0))
			sb.append(", Response = ").append(field);
		field = urbs.getCode();
		if ((field != null) && (field.length() > 0))
			sb.append(", Code = ").append(field);
		field = urbs.getError();
		if ((field != null) && (field.length() > 0))
			sb.append(", Error = ").append(field);
		field = urbs.getInit();
		if ((field != null) && (field.length() > 0))
			sb.append(", Init = ").append(field);
		field = urbs.getSub();
		if ((field != null) && (field.length() > 0))
			sb.append(", Sub = ").append(field);
		field = urbs.getDest();
		if ((field != null) && (field.length() > 0))
			sb.append(", Dest = ").append(field);
		field = urbs.getSeq();
		if ((field != null) && (field.length() > 0))
			sb.append(", Seq = ").append(field);
		return sb.toString();
	}

	/* update initial state time stamp */
	private void updateInitialStateTimeStamp(String status, URBS urbs, TransactionEnd transEnd) {
		ReptorSQLData.InitialStateTime initialStateTime = sqlData.initialStateTime;

		String commit = transEnd.getCommitted();
		String sent = transEnd.getSent();
		String urbsTime = urbs.getTime();

		// prefer commit time, then URBS time, then sent time
		if (status.equals("INIT")) {
			if (commit != null && commit.length() > 0) {
				initialStateTime.start = commit;
			}
			else if (urbsTime != null && urbsTime.length() > 0) {
				initialStateTime.start = urbsTime;
			}
			else if (sent != null && sent.length() > 0) {
				initialStateTime.start = sent;
			}
			if (logger.isDebugEnabled())
				logger.debug("DEBUG 1238: (updateInitialStateTimeStamp) save starting IS time :" + initialStateTime.start);
		}
		else if (status.equals("CMPL")) {
			if (commit != null && commit.length() > 0) {
				initialStateTime.end = commit;
			}
			else if (urbsTime != null && urbsTime.length() > 0) {
				initialStateTime.end = urbsTime;
			}
			else if (sent != null && sent.length() > 0) {
				initialStateTime.end = sent;
			}

			if (logger.isDebugEnabled())
				logger.debug("DEBUG 1238: (updateInitialStateTimeStamp) save ending IS time :" + initialStateTime.end);
			saveInitialStateTimestamp(initialStateTime);
		}
	}

	/* save initial state time stamp */
	private boolean saveInitialStateTimestamp(ReptorSQLData.InitialStateTime ist) {
		boolean complete = false;

		if (logger.isDebugEnabled())
			logger.debug("DEBUG 1238: calling saveInitialStateTimestamp");

		if (ist != null) {
			if (logger.isDebugEnabled())
				logger.debug("DEBUG 1238: start time " + ist.start
						+ ", end time " + ist.end
						+ ", file name " +  ist.fileName);

			if (ist.start != null && ist.start.length() > 0 &&
					ist.end != null && ist.end.length() > 0 &&
					ist.fileName != null && ist.fileName.length() > 0) {
				AdaTimestamp adaTimestamp= CacheFileUtil.getAdaTimestamp();
				if (adaTimestamp != null) {
					adaTimestamp.save(ist.fileName, ist.start, ist.end);
				}
				ist.fileName= null;
				ist.end= null;
				ist.start= null;
			}
		}
		complete= true;
		return complete;
	}

	// execute URBS message
	public String executeUrbs(ArrayList<URBS> list, String source, String target, TransactionEnd transEnd) {
		// Only entries with op "Status" are acted on; their status code selects the branch, and
		// most codes just log a message. The method returns "SUCCESS" in every case, and failures
		// inside CMPL are logged rather than thrown.
		String sReturn = "SUCCESS";
		boolean genericTarget;

		int size = list.size();

		if (size <= 0)
			return sReturn;
		URBS[] urbss = new URBS[size];
		list.toArray(urbss);
		URBS urb;

		for (int i = 0; i < size; i++) {
			urb = urbss[i];
			String op = urb.getOp();
			String status = urb.getStatus();
			String iState = urb.getInit();
			String iDbid = urb.getDBID();
			String iFnr = urb.getFNR();
			// Unlike the iStates map key, this log key also carries the initial-state name; CMPL
			// appends the elapsed time to it.
			String iKey = "Source: " + sqlData.sTransSource + " Target: " + sqlData.sTransTarget + " Dbid: " + iDbid
					+ " Fnr: " + iFnr + " Istate: " + iState;
			// A generic target never starts or stops a loader, and on CMPL it also changes when
			// the completion message is logged.
			genericTarget = (sqlData.DB_TYPE == Define.DB_TYPE_GENERIC);
			if (op.compareTo("Status") == 0) {
				switch (status) {
					case "INIT": {
						logger.info(MessageManager.getMessage("Urbsmg.ISstart",new Object[]{iKey}));
						nActiveIS = nActiveIS + 1;
						// An existing record for the same file is reused, so a repeated INIT keeps
						// the first record, its name and its loader.
						IState is = getIState(iDbid, iFnr, sqlData.sTransSource, sqlData.sTransTarget);
						if (is == null)
							is = putIState(iDbid, iFnr, sqlData.sTransSource, sqlData.sTransTarget, iState);
						// The start time is stored on the record so that CMPL can compute the
						// duration for this file even if another file's INIT has changed
						// istateStart in the meantime.
						istateStart = System.currentTimeMillis();
						is.isStart= istateStart;
						is.isRunning = true;

						if ((sqlData.bISLoader) && (!genericTarget)) {
							logger.info(MessageManager.getMessage("Sqlldr.ISstart"));
							boolean testMode = true;
							// The new loader is attached to the record so that getLoader and the
							// matching CMPL can find it later; if startLoader fails, the loader
							// field still holds its previous value and that value is attached.
							startLoader(testMode, useStreaming, is);
							// link loader to iState
							is.isLoader = loader;
						}
						updateInitialStateTimeStamp(status, urb, transEnd);
						break;
					}
					case "CMPL": {
						// A binary loader registered under "source>target>dbid>fnr" is polled
						// every 500 ms until its process count reaches zero, then removed from the
						// registry and started with this file's record; any exception is logged
						// and the CMPL handling continues.
						boolean binaryLoader= false;
						try {
							//== Binary loaded table
							String identifier= sqlData.sTransSource + ">" + sqlData.sTransTarget + ">" +
									iDbid + ">" + iFnr;

							BinaryLoader loader= BinaryLoader.getObject(identifier);
							if (logger.isDebugEnabled())
								logger.debug("DEBUG: binary loader identifier: " + identifier +
										", loader pointer: " + loader);
							if (loader != null) {
								while (loader.getProcessCnt() > 0) {
									if (logger.isDebugEnabled())
										logger.debug("DEBUG: loader process count great than zero, so wait ...");
									Thread.sleep(500);
								}
								IState is = getIState(iDbid, iFnr, sqlData.sTransSource, sqlData.sTransTarget);
								BinaryLoader.removeLoader(identifier);
								if (logger.isDebugEnabled())
									logger.debug("DEBUG: remove previous binary loader " + identifier +
											" and starting new binary loader with is " + is +
											", iKey " + iKey + ", identifier " + identifier);
								loader.startLoader(is, iKey, identifier);
								if (logger.isDebugEnabled())
									logger.debug("DEBUG: binary loader started");
								binaryLoader= true;
							}
						}
						catch (Exception e) {
							logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(e)}));
						}

						// Elapsed time example: start 1,000,000 ms and end 1,012,345 ms give 12345
						// ms, divided by 1000 and formatted as "12.345" seconds.
						istateStart = 0;
						istateEnd = System.currentTimeMillis();
						IState is= null;
						is= getIState(iDbid, iFnr, sqlData.sTransSource, sqlData.sTransTarget);
						if (is != null) {
							istateStart= is.isStart;
							is.isEnd= istateEnd;
						}

						// A zero start means no record was found or the start was never stamped;
						// the record is removed only when the duration is known.
						if (istateStart > 0) {
							NumberFormat formatter = new DecimalFormat("###,###,###,###.000");
							double fIs = istateEnd - istateStart;
							fIs = fIs / 1000.0;
							String sIstime = formatter.format(fIs);
							iKey = iKey + " Time: " + sIstime + " Seconds";

							is= removeIState(iDbid, iFnr, sqlData.sTransSource, sqlData.sTransTarget);
							if (logger.isDebugEnabled()) {
								if (is != null)
									logger.debug("DEBUG: removed " + is.isName + " iState");
							}
							else
								logger.debug("DEBUG: Did not remove sKey for " +
										sqlData.sTransSource + " " + sqlData.sTransTarget + " " +
										iDbid + " " + iFnr);
						}
						else {
							iKey = iKey + " (Unable to determine time)";
						}

						// Decremented only while positive, so an unmatched CMPL cannot make the
						// count negative.
						if (nActiveIS > 0) {
							nActiveIS = nActiveIS - 1;
						}
						if ((sqlData.bISLoader) && (!genericTarget)) {
							if (localDebug)
								logger.debug("DEBUG: InitialState Complete in Loader Mode");

							//== Stop the associated loader if any
							loader= null;
							if (is != null) {
								loader= is.isLoader;
								is.isLoader= null;
							}
							stopLoader();
							if (is != null) {
								is.isRunning= false;
							}
						}

						// if there is binary loader, delay printing 'complete' when complete actually
						if (!binaryLoader || (binaryLoader && genericTarget))
							logger.info(MessageManager.getMessage("Urbsmg.IScomplete",new Object[]{iKey}));

						updateInitialStateTimeStamp(status, urb, transEnd);
						break;
					}
					case "ERRO":
						logger.info(MessageManager.getMessage("Urbsmg.ISreject"));
						break;
					case "SUBS":
						logger.info(MessageManager.getMessage("Urbsmg.Substatus"));
						break;
					case "STRT":
						logger.info(MessageManager.getMessage("Urbsmg.Repstart",new Object[]{sqlData.sTransSource}));
						break;
					case "REST":
						logger.info(MessageManager.getMessage("Urbsmg.Represtart"));
						break;
					case "TERM":
						logger.info(MessageManager.getMessage("Urbsmg.Repterm",new Object[]{sqlData.sTransSource}));
						break;
					case "DEAC":
						logger.info(MessageManager.getMessage("Urbsmg.Repdeac"));
						break;
					case "REAC":
						logger.info(MessageManager.getMessage("Urbsmg.Repreac"));
						break;
					case "TRSP":
						logger.info(MessageManager.getMessage("Urbsmg.Repprior"));
						break;
					case "LOST":
						logger.info(MessageManager.getMessage("Urbsmg.Replost"));
						break;
					case "RPLS":
						logger.info(MessageManager.getMessage("Urbsmg.Reprplst"));
						break;
					case "RPLE":
						logger.info(MessageManager.getMessage("Urbsmg.Reprplend"));
						break;
					case "REFR":
						logger.info(MessageManager.getMessage("Urbsmg.Reprefresh"));
						break;
					case "UPDS":
						logger.info(MessageManager.getMessage("Urbsmg.Replupdst"));
						break;
					case "UPDE":
						logger.info(MessageManager.getMessage("Urbsmg.Replupdend"));
						break;
					case "LODE":
						logger.info(MessageManager.getMessage("Urbsmg.Reploadend",new Object[]{source, target}));
						break;
					case "AUTI":
						logger.info(MessageManager.getMessage("Urbsmg.RepUtility"));
						break;
					case "C5DA":
						logger.info(MessageManager.getMessage("Urbsmg.c5da"));
						break;
					case "SAVS":
						logger.info(MessageManager.getMessage("Urbsmg.savs"));
						break;
					case "SAVE":
						logger.info(MessageManager.getMessage("Urbsmg.save"));
						break;
					case "RESS":
						logger.info(MessageManager.getMessage("Urbsmg.ress"));
						break;
					case "RESE":
						logger.info(MessageManager.getMessage("Urbsmg.rese"));
						break;
					case "CLOS":
						logger.info(MessageManager.getMessage("Urbsmg.clos"));
						break;
					case "OPEN":
						logger.info(MessageManager.getMessage("Urbsmg.open"));
						break;
					case "ASEC":
						logger.info(MessageManager.getMessage("Urbsmg.asec"));
						break;
					case "SLON":
						logger.info(MessageManager.getMessage("Urbsmg.slon"));
						break;
					case "SLOF":
						logger.info(MessageManager.getMessage("Urbsmg.slof"));
						break;
					case "SLDO":
						logger.info(MessageManager.getMessage("Urbsmg.sldo"));
						break;
					case "SLDF":
						logger.info(MessageManager.getMessage("Urbsmg.sldf"));
						break;
					case "SLDS":
						logger.info(MessageManager.getMessage("Urbsmg.slds"));
						break;
					case "SLDR":
						logger.info(MessageManager.getMessage("Urbsmg.sldr"));
						break;
					case "SLDD":
						logger.info(MessageManager.getMessage("Urbsmg.sldd"));
						break;
					case "DFUL":
						logger.info(MessageManager.getMessage("Urbsmg.dful"));
						break;
					case "DERR":
						logger.info(MessageManager.getMessage("Urbsmg.derr"));
						break;
					case "DBCO":
						logger.info(MessageManager.getMessage("Urbsmg.dbco"));
						break;
					case "DBDI":
						logger.info(MessageManager.getMessage("Urbsmg.dbdi"));
						break;
					case "DBNP":
						logger.info(MessageManager.getMessage("Urbsmg.dbnp"));
						break;
					case "DCMP":
						logger.info(MessageManager.getMessage("Urbsmg.dcmp"));
						break;
					case "REFG":
						logger.info(MessageManager.getMessage("Urbsmg.refg"));
						break;
					case "IQOP":
						logger.info(MessageManager.getMessage("Urbsmg.iqop"));
						break;
					case "IQCL":
						logger.info(MessageManager.getMessage("Urbsmg.iqcl"));
						break;
					// Per-destination metrics: for example, a creation time of t and arrival at t
					// + 1250 ms give a latency of 1250 ms. Any timestamp that getDate cannot read
					// leaves its millisecond field at 0.
					case "HRBT": {
						HeartbeatConfig heartbeat = getHeartbeatConfig(urbss[i].getDest());
						heartbeat.incNumberHeartbeats();
						// set heartbeat creation time
						Date cTime = getDate(urbss[i].getCTime());
						heartbeat.setCreationTime(cTime);
						heartbeat.setReplicatorId(urbss[i].getRpId());
						heartbeat.setNucleusId(urbss[i].getRpNid());
						// set oldest and newest log entries
						Date hbto = getDate(urbss[i].getHBTO());
						Date hbtn = getDate(urbss[i].getHBTN());
						heartbeat.setOldestItem(hbto);
						heartbeat.setNewestItem(hbtn);
						if (hbto != null) {
							heartbeat.setHbtoMilli(hbto.getTime());
						} else {
							heartbeat.setHbtoMilli(0);
						}
						if (hbtn != null) {
							heartbeat.setHbtnMilli(hbtn.getTime());
						} else {
							heartbeat.setHbtnMilli(0);
						}
						// set number of unit of work's (UOW)
						heartbeat.setNumberUows(urbss[i].getHBCU());
						// set buffer and number messages
						heartbeat.setNumberMessages(urbss[i].getHBCM());
						heartbeat.setNumberBytes(urbss[i].getHBCB());
						heartbeat.setMaxMessages(urbss[i].getHBXM());
						heartbeat.setMaxBytes(urbss[i].getHBXB());
						// set message time
						Date hbtm = getDate(urbss[i].getHBTM());
						heartbeat.setInfoTime(hbtm);
						// compute artificial event id and latency
						if (cTime != null) {
							Date now = new Date();
							heartbeat.setLatency(now.getTime() - cTime.getTime());
							heartbeat.setArtTime(now);
							heartbeat.setArtTimeMilli(now.getTime());
							// The event id is built by string concatenation of destination,
							// creation millis and heartbeat count; destination "D" with creation
							// 5000 ms and count 3 gives "D50003".
							heartbeat.setEventId(urbss[i].getDest() + cTime.getTime() + heartbeat.numberHeartbeats);
							heartbeat.setCtimeMilli(cTime.getTime());
							if (hbtm != null) {
								// Processing time is the message time minus the creation time, and
								// it is set to 0 when the message time is missing.
								heartbeat.setProcessingTime(hbtm.getTime() - cTime.getTime());
								heartbeat.setHbtmMilli(hbtm.getTime());
							} else {
								heartbeat.setProcessingTime(0);
							}
						} else {
							heartbeat.setEventId(urbss[i].getDest() + heartbeat.numberHeartbeats);
							heartbeat.setCtimeMilli(0);
						}
						// set time Written and read for SLOG
						Date hsdw = getDate(urbss[i].getHSDW());
						Date hsdr = getDate(urbss[i].getHSDR());
						heartbeat.setWrittenToSlog(hsdw);
						heartbeat.setReadFromSlog(hsdr);
						// The SLOG transit time is computed only when both the written and read
						// times parse; otherwise all three values are zeroed, so stale values from
						// a previous heartbeat do not remain.
						if (hsdw != null && hsdr != null) {
							heartbeat.setSlogTime(hsdr.getTime() - hsdw.getTime());
							heartbeat.setHsdrMilli(hsdr.getTime());
							heartbeat.setHsdwMilli(hsdw.getTime());
						} else {
							heartbeat.setSlogTime(0);
							heartbeat.setHsdrMilli(0);
							heartbeat.setHsdwMilli(0);
						}
						// set destination type
						heartbeat.setDestinationType(urbss[i].getDTyp());
						// broadcast heartbeat metric
						heartbeat.send();
						break;
					}
					case "RSTA":
						logger.info(MessageManager.getMessage("Urbsmg.rsta"));
						break;
					case "SLTN":
						logger.info(MessageManager.getMessage("Urbsmg.sltn"));
						break;
					case "SLTI":
						logger.info(MessageManager.getMessage("Urbsmg.slti"));
						break;
					// Unrecognised status codes are logged as errors together with every non-empty
					// field of the entry.
					default:
						logger.error(MessageManager.getMessage("Urbsmg.Reperrmsg",new Object[]{printUrbsData(urbss[i])}));
						break;
				}
			} else
				logger.error(MessageManager.getMessage("Urbsmg.Reperropp",new Object[]{printUrbsData(urbss[i])}));

		}
		return sReturn;
	}

	/**
	 * Rebuilds "yyyy-MM-ddTHH:mm:ss.SSSZ" from fixed character positions 0-3, 5-6, 8-9, 11-12,
	 * 14-15, 17-18 and 20-22; the characters between them are ignored and anything past index 22
	 * is dropped. Null, strings shorter than 23 characters and unparseable text all return null.
	 */
	private Date getDate(String value) {
		try {
			if (value == null || value.length() <= 22) {
				return null;
			}
			// convert NonStop date to UTC standard
			StringBuilder utc = new StringBuilder();
			utc.append(value.substring(0, 4));
			utc.append("-");
			utc.append(value.substring(5, 7));
			utc.append("-");
			utc.append(value.substring(8, 10));
			utc.append("T");
			utc.append(value.substring(11, 13));
			utc.append(":");
			utc.append(value.substring(14, 16));
			utc.append(":");
			utc.append(value.substring(17, 19));
			utc.append(".");
			utc.append(value.substring(20, 23));
			utc.append("Z");
			return utcTimeFormat.parse(utc.toString());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Creates a config and registers its metrics under "/heartbeat/<destination>" once per
	 * destination; later calls return the same object, so heartbeat counts keep growing across
	 * messages.
	 */
	private static HeartbeatConfig getHeartbeatConfig(String destination) {
		if (!heartbeatMap.containsKey(destination)) {
			HeartbeatConfig heartbeat = new HeartbeatConfig(destination);
			heartbeat.registerMetrics(heartbeat, "/heartbeat/" + destination);
			heartbeatMap.put(destination, heartbeat);
		}
		return heartbeatMap.get(destination);
	}

	// /////////////////////////////////////////////
	// loader methods
	// /////////////////////////////////////////////
	public boolean startLoader(boolean testMode, boolean useStreaming, IState iState) {
		// Creates a new LoaderCore and marks the timestamp type LOADER_INIT before returning true;
		// on any exception it logs the stack trace, returns false and leaves the loader field
		// unchanged.
		boolean bReturn = false;
		// create a loader
		try {
			if (localDebug)
				logger.debug("DEBUG: Create Loader Core Class");
			loader = new LoaderCore(testMode, useStreaming, sqlData, iState);
			sqlData.lastTrandactionTimeStampType = ReptorSQLData.TimeStampType.LOADER_INIT;
			bReturn = true;
			if (localDebug)
				logger.debug("DEBUG: Loader Core Created");
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
		}
		return bReturn;
	}

	/**
	 * Closes the SQL loader to flush it, then waits for the loader's XSLT thread until that thread
	 * is null or dead. The loader field itself is not cleared.
	 */
	public void stopLoader() {
		if (loader != null) {
			SqlLoader ld = loader.getSqlLoader(true);
			// flush database
			ld.closeIt();
			if (localDebug)
				logger.debug("DEBUG: end of stopLoader()");
			// wait for the loader thread to finish
			try {
				while (true) {
					if (localDebug)
						logger.debug("Debug: Waiting for Loader to Complete");
					Thread lThread = loader.getXsltThread();
					// test for null ...
					if (lThread == null)
						break;
					// wait until dead;
					if (lThread.isAlive()) {
						// A 2-second timed join, so the loop rechecks the thread repeatedly
						// instead of blocking in one unbounded join.
						lThread.join(2 * 1000);
						continue;

					} else {
						break;
					}
				}
			} catch (Exception ex) {
				Define.stackTraceToString(ex);
				return;
			}
		}
		// Reached when there is no loader or once the loader thread has finished; an exception
		// while waiting returns first.
		sqlData.lastTrandactionTimeStampType = ReptorSQLData.TimeStampType.LOADER_CMPL;
	}

	/**
	 * method: getIState
	 * 
	 * @param dbid,
	 *            String
	 * @param fnr,
	 *            String
	 * @param source,String
	 * @param target,String
	 * @returns iState object found or null
	 */
	public static IState getIState(String dbid, String fnr, String source, String target) {
		// This key format must match the one in putIState and removeIState exactly, or lookups
		// silently miss.
		String sKey = "Source: " + source + " Target: " + target + " Dbid: " + dbid + " Fnr: " + fnr;
		IState oIs = null;
		oIs = iStates.get(sKey);
		return oIs;
	}

	/**
	 * method: putIstate
	 * 
	 * @param dbid,
	 *            String
	 * @param fnr,
	 *            String
	 * @param source,String
	 * @param target,String
	 * @param iState,String
	 * @returns created iState object
	 */
	public IState putIState(String dbid, String fnr, String source, String target, String iState) {
		// Always creates a new record, replacing any record already stored under the same key;
		// callers check with getIState first when they need to reuse one.
		String sKey = "Source: " + source + " Target: " + target + " Dbid: " + dbid + " Fnr: " + fnr;
		IState oIs = null;
		oIs = new IState();
		iStates.put(sKey, oIs);
		oIs.isKey= sKey;
		oIs.isName = iState;
		return oIs;
	}

	/**
	 * method: removeIState
	 * 
	 * @param dbid,
	 *            String
	 * @param fnr,
	 *            String
	 * @param source,String
	 * @param target,String
	 * @returns reference to removed iState object or null if not found
	 */
	private IState removeIState(String dbid, String fnr, String source, String target) {
		String sKey = "Source: " + source + " Target: " + target + " Dbid: " + dbid + " Fnr: " + fnr;
		IState iState = null;
		// Returns null when no record exists for the key.
		if (iStates.containsKey(sKey)) {
			iState = iStates.remove(sKey);
		}
		return iState;
	}
	/**
	 * method: getLoader
	 * 
	 * @param dbid,
	 *            String
	 * @param fnr,
	 *            String
	 * @param source,String
	 * @param target,String
	 * @returns loader object from iState found or null
	 */
	public static LoaderCore getLoader(String dbid, String fnr, String source, String target) {
		// find iState
		IState oIs = null;
		// Static lookup of the loader attached to a file's initial-state record; returns null when
		// there is no record or no loader attached.
		LoaderCore oLoader = null;
		oIs = getIState(dbid, fnr, source, target);
		if (oIs != null)
			oLoader = oIs.isLoader;
		return oLoader;
	}

	/**
	 * Per-file initial-state record holding the map key, start and end milliseconds, running flag,
	 * attached loader and initial-state name; as an inner class it is created through an instance
	 * in putIState.
	 */
	public class IState {
		public String					isKey;				// Source: " + source + " Target: " + target + " Dbid: " + dbid + " Fnr: " + fnr;
		public long 					isStart;
		public long 					isEnd;
		public boolean				isRunning;
		public int						isCount;
		public LoaderCore 		isLoader;
		public String					isName;

	}
}
