/*
 * Runs lists of SQL command strings against a JDBC DataSource reached through ArtDataSourceManager
 * and ArtConnectionManager, which are both built from one shared ReptorSQLData. executeStatement
 * is the entry point. It chooses between batch execution, a shortcut that skips the database, one
 * command per call for Teradata DDL, and executeStatementCore. Afterwards it records the elapsed
 * time into PerformanceInfo, PerfInfo and DatabaseMetricsConfig. Each execution path opens its own
 * connection, turns auto-commit off, commits after its commands and rolls back when a command
 * fails, while "#" entries are skipped by the batch path and by the statement count. isDatabaseOK
 * separately probes the database with a one-line query.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.common.ArtException;
import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.config.TableMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.sqlclt.PerformanceInfo;
import com.zallador.ada.reptor.util.Define;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorDatabase {
	private static final Logger logger = LogManager.getLogger(ReptorDatabase.class);
	private static final String newLine = Define.newLine;
	/**
	 * Read once when the class loads, so a later change of the logger level does not switch the
	 * bDebug-guarded messages on or off; batchRun asks the logger directly instead.
	 */
	private static final boolean bDebug = logger.isDebugEnabled();

	private PerformanceInfo oPerf = null;
	private ReptorSQLData oSqlData = null;
	/**
	 * Stays null until getDataMetrics or getDataSource runs, and executeStatement reads this field
	 * directly for bfakeIUD, so the fake path only applies after one of those calls has set it.
	 */
	private DatabaseMetricsConfig oDataMetrics = null;
	private ArtDataSourceManager oDataSourceManager = null;
	private DataSource oDataSource = null;
	private ArtConnectionManager oConnectionManager = null;

	/**
	 * Both managers are built from the same ReptorSQLData, so the data source, the connections and
	 * the metrics here all follow that one configuration object.
	 */
	public ReptorDatabase(ReptorSQLData $sqlData) {

		oSqlData = $sqlData;
		oDataSourceManager = new ArtDataSourceManager(oSqlData);
		oConnectionManager = new ArtConnectionManager(oDataSourceManager, oSqlData);
		oPerf = new PerformanceInfo();
	}

	/**
	 * Fetches metrics from the data source manager only on the first call; a later getDataSource
	 * call replaces this cached value with oSqlData.dbMetrics.
	 */
	public DatabaseMetricsConfig getDataMetrics() {
		if (oDataMetrics == null) {
			oDataMetrics = oDataSourceManager.getDataMetrics();
		}
		return oDataMetrics;
	}

	public DataSource getDataSource() {
		if (oDataSource == null) {
			oDataSource = oDataSourceManager.getDataSource();
		}
		// Runs on every call, not just the first, so the cached metrics follow whatever
		// oSqlData.dbMetrics holds at the time of the call.
		oDataMetrics = oSqlData.dbMetrics;
		return oDataSource;
	}

	/**
	 * Returns true only if a connection is obtained, the probe query runs and the commit succeeds.
	 */
	public boolean isDatabaseOK(StringBuilder sb, int databaseType) {

		boolean bReturn = false;
		Statement stmt = null;
		Connection conn = null;
		DataSource ds = getDataSource();
		String cmd = null;
		StringBuilder sbtemp = new StringBuilder(Define.newLine);
		DatabaseMetricsConfig dsMetrics = null;

		sbtemp.append("FATAL: Can not access database with SQL command \"");

		// Picks a probe query by numeric database type; types 3, 13 and 4 share the same query,
		// and any unlisted type falls back to SELECT 1.
		switch (databaseType) {
		case 3:
		case 13:
			cmd = "select 'validQuery' from dual";
			break;
		case 4:
			cmd = "select 'validQuery' from dual";
			break;
		case 5:
			cmd = "SELECT * FROM SYSIBM.SYSDUMMY1";
			break;
		case 14:
			cmd = "select * from DUMMY";
			break;
		case 15:
			cmd = "select version();";
			break;
		default:
			cmd = "SELECT 1";
		}

		sbtemp.append(cmd).append("\"");

		long d1 = System.currentTimeMillis();

		try {
			// Early returns inside this try leave through the finally block only, so for a missing
			// data source, connection or statement nothing is appended to sb and no backend time
			// is recorded.
			if (ds == null) {
				return bReturn;
			}

			conn = ds.getConnection();
			if (conn == null) {
				if (bDebug) {
					logger.debug("Can not get Connection from DataSource");
				}
				return bReturn;
			}

			dsMetrics = getDataMetrics();
			if (dsMetrics != null) {
				dsMetrics.incConnections();
			}

			// With auto-commit off, the commit below is part of the check: the probe counts as
			// good only once the commit also succeeds.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (stmt == null) {
				if (bDebug) {
					logger.debug("Can not create statement");
				}
				return bReturn;
			}

			stmt.executeQuery(cmd);
			stmt.close();
			stmt = null;

			conn.commit();

			conn.close();
			conn = null;

			bReturn = true;

		} catch (Exception ex) {

			sbtemp.append(ex.getMessage());

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
				stmt = null;
			}

			if (conn != null) {
				// rollbackAndClose leaves conn closed, and clearing the local stops the finally
				// block from closing it a second time.
				rollbackAndClose(conn);
				conn = null;
			}

		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
				stmt = null;
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
				conn = null;
			}
		}

		if (!bReturn && sb != null) {
			sb.append(sbtemp).append(Define.newLine);
		}

		// Time is measured from before the connection request, so a slow pool shows up in the
		// backend time even when the probe itself is quick.
		PerfInfo perfInfo = oSqlData.get_perfInfo();
		if (perfInfo != null) {
			perfInfo.incJdbcBakendTime(System.currentTimeMillis() - d1);
		}

		return bReturn;
	}

	/**
	 * Counts every entry that is not the "#" separator across all groups; for
	 * {{"A","#","B"},{"#"}} the result is 2, and null arrays or groups count as zero.
	 */
	private int countStatements(String[][] statements) {
		int size = 0;
		String[] strs = null;
		if (statements != null) {
			for (int i = 0; i < statements.length; i++) {
				strs = statements[i];
				if (strs != null) {
					for (int j = 0; j < strs.length; j++) {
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
	 * Rolls back and closes conn. A failed rollback still closes it; errors are ignored.
	 */
	private static void rollbackAndClose(Connection conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
		}
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Returns true only when the configured type is Teradata and some command starts with Create,
	 * Drop or Alter in exactly that case; the outer loop condition stops scanning once a match is
	 * found.
	 */
	private boolean teradataDDLStatements(String[][] statements) throws Exception {
		boolean bReturn = false;

		if (oSqlData.DB_TYPE != Define.DB_TYPE_TERADATA) {
			return bReturn;
		}

		for (int ii = 0; ii < statements.length && (!bReturn); ii++) {
			String[] s1 = statements[ii];
			for (int jj = 0; jj < s1.length; jj++) {
				if ((s1[jj].startsWith("Create")) || (s1[jj].startsWith("Drop")) || (s1[jj].startsWith("Alter"))) {
					bReturn = true;
					break;
				}
			}
		}

		return bReturn;
	}

	/**
	 * Sends each command through executeStatementCore as its own one-command job, so each gets its
	 * own connection and commit; only the result of the last command is returned, and null when
	 * there are none.
	 */
	private ReptorDBResult executeTeradataStatement(String[][] statements) throws Exception {
		ReptorDBResult dbs = null;

		for (int ii = 0; ii < statements.length; ii++) {
			String[][] s2 = new String[1][];
			for (int jj = 0; jj < statements[ii].length; jj++) {
				String[] s1 = new String[1];
				s1[0] = statements[ii][jj];
				s2[0] = s1;
				dbs = executeStatementCore(s2);
			}
		}
		return dbs;
	}

	/**
	 * Returns SUCCESS without touching the database unless a command that
	 * Define.startWithDMLCommand rejects begins with Select or CURSOR; in that case the whole job
	 * goes through executeStatementCore.
	 */
	private ReptorDBResult fakeSQLCommand(String[][] statements) throws Exception {
		int i;
		int cnt;
		boolean bfakeable = true;
		ReptorDBResult dbs;
		String[] cmds;
		String sel = "NOT SELECT";

		l1: for (i = 0; i < statements.length; i++) {
			cmds = statements[i];
			for (cnt = 0; cnt < cmds.length; cnt++) {
				if (!Define.startWithDMLCommand(cmds[cnt])) {
					// sel keeps its previous value when a command has six characters or fewer,
					// since it is only reassigned for longer commands.
					if (cmds[cnt].length() > "Select".length()) {
						sel = cmds[cnt].substring(0, 6); // SELECT
					}
					if (sel.compareTo("Select") == 0) {
						bfakeable = false;
						break l1;
					} else if (sel.compareTo("CURSOR") == 0) {
						bfakeable = false;
						break l1;
					}
				}
			}
		}

		if (bfakeable) {
			dbs = new ReptorDBResult();
			dbs.setMsg("SUCCESS");
		} else {
			dbs = executeStatementCore(statements);
		}

		return dbs;
	}

	/**
	 * Routes the job, then in the finally block records the elapsed time into the performance
	 * objects even when the job throws.
	 */
	public ReptorDBResult executeStatement(String[][] statements, boolean batch, int batchCount) throws Exception {
		long diff;
		ReptorDBResult dbs = null;

		long d1 = System.currentTimeMillis();
		if (oPerf != null) {
			oPerf.setLastRecordDate(d1);
		}

		// When a test handler is installed, nothing is executed, success is reported and none of
		// the timing below is recorded.
		if (ARTServletSource.testHandler != null) {
			dbs = new ReptorDBResult();
			dbs.setMsg("SUCCESS");
			return dbs;
		}

		try {

			// Teradata DDL takes precedence over batch and fake modes, so a batch containing a
			// Create on Teradata runs one command per connection.
			boolean dbTeradata = teradataDDLStatements(statements);

			if (!dbTeradata) {
				if (batch) {
					dbs = executeStatementBatch(statements, batchCount);
				} else {
					if (oDataMetrics != null && oDataMetrics.bfakeIUD) {
						dbs = fakeSQLCommand(statements);
					} else {
						dbs = executeStatementCore(statements);
					}
				}
			} else {
				dbs = executeTeradataStatement(statements);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			long d2 = System.currentTimeMillis();
			diff = d2 - d1;

			PerfInfo perfInfo = oSqlData.get_perfInfo();
			if (perfInfo != null) {
				perfInfo.incJdbcExecuteSQLTime(diff);
			}

			if (oDataMetrics != null) {
				oDataMetrics.setDbExecMs(diff);
				oDataMetrics.incTransactionTime(diff);
			}

			// PerformanceInfo is told one transaction per call whatever the number of commands;
			// the real count is only computed for the debug line.
			int size = 1;
			if (oPerf != null) {
				oPerf.gotTransaction(size, d1, d2);
			}

			if (bDebug) {
				size = countStatements(statements);

				StringBuilder sb = new StringBuilder();
				sb.append("STATS: SQL Commands: ").append(size);
				if (batch) {
					if (dbs != null) {
						sb.append(", Batch: ").append(dbs.getBatchCount());
					}
				}
				sb.append(", Time: ").append(diff);
				logger.debug(sb.toString());
			}
		}

		return dbs;
	}

	/**
	 * l walks the update counts over the queued commands in the order they were added, so each
	 * count lines up with the command that was added to the batch.
	 */
	private void batchRun(ExecuteInfo executeInfo, String[] cmds) throws Exception {

		// message
		executeInfo.err1 = MessageManager.getMessage("Sqldbs.Nobatch");
		int k, l;

		// If executeBatch throws, the caller's catch block reports it with the err1 just set and
		// then rolls back and closes the connection, so no part of this batch is committed.
		executeInfo.intArray = executeInfo.stmt.executeBatch();

		l = 0;
		for (String cmd : executeInfo.batchCmds) {
			executeInfo.msg.append(newLine).append(cmd);
			if (Define.startWithDMLCommand(cmd)) {
				executeInfo.msg.append("Affect Row: " + executeInfo.intArray[l]);
				executeInfo.msg.append(newLine);
			} else {
				executeInfo.msg.append("Command OK").append(newLine);
			}
			l++;
		}

		if (logger.isDebugEnabled()) {
			executeInfo.msg.append("DEBUG: batch processing ").append(l);
			executeInfo.msg.append(" statment(s)").append(newLine);
			logger.debug(executeInfo.msg.toString());
		}

		// The statement is closed and the commit done before the connection is closed; the fields
		// are nulled so the caller's cleanup does not close them again.
		executeInfo.stmt.close();
		executeInfo.stmt = null;

		executeInfo.conn.commit();
		executeInfo.conn.close();
		executeInfo.conn = null;
	}

	/**
	 * Queues commands on one connection until more than count have been added and a "#" separator
	 * is reached, then runs and commits that batch. For count=2 and {"A","B","C","#","D"}, A, B
	 * and C commit together at the "#", and D runs as a second batch after the loop.
	 */
	private ReptorDBResult executeStatementBatch(String[][] statements, int count) throws Exception {
		int i = 0;
		int j = 0;
		boolean bResult = false;
		ReptorDBResult dbs = new ReptorDBResult();
		String[] cmds = null;
		DataSource ds = getDataSource();
		ExecuteInfo executeInfo = null;
		int totalCmds = 0;
		int totalBatch = 0;
		DatabaseMetricsConfig dsMetrics = null;

		if (ds == null) {
			// fatal error
			dbs.setMsg("FAIL");
			return dbs;
		}

		for (; i < statements.length; i++) {
			cmds = statements[i];
			for (j = 0; j < cmds.length; j++) {

				try {
					// A connection and statement are opened lazily for the first entry after a
					// commit, even when that entry is "#"; totalBatch counts these openings and
					// becomes the batch count in the result.
					if (executeInfo == null) {
						executeInfo = new ExecuteInfo(); // data object

						// one connection for one batch
						executeInfo.err1 = MessageManager.getMessage("Sqldbs.Connecterr", new Object[] { "jdbc/database" });
						// err1 is reassigned before each step so the catch block below can name
						// the step that failed.
						executeInfo.conn = ds.getConnection();
						if (executeInfo.conn == null) {
							// fatal error
							logger.error(executeInfo.err1);
							dbs.setMsg("FAIL");
							return dbs;
						}

						dsMetrics = getDataMetrics();
						if (dsMetrics != null) {
							dsMetrics.incConnections();
						}

						// set Error command
						executeInfo.msg = new StringBuilder(MessageManager.getMessage("Sqldbs.Errorcommand"));
						executeInfo.err = new StringBuilder(MessageManager.getMessage("Sqldbs.Errorcommand"));

						// message
						executeInfo.err1 = MessageManager.getMessage("Sqldbs.Nocommit");
						executeInfo.conn.setAutoCommit(false);

						// message
						executeInfo.err1 = MessageManager.getMessage("Sqldbs.Nostatement");
						executeInfo.startCmds = j;

						executeInfo.stmt = executeInfo.conn.createStatement();
						if (executeInfo.stmt == null) {
							// fatal error
							logger.error(MessageManager.getMessage("Sqldbs.Statementerr"));
							dbs.setMsg("FAIL");
							return dbs; // end
						} // if (stmt == null)

						totalBatch++;

					} // if (executeInfo == null)

					// check if command has "SELECT" or "CURSOR"
					if (cmds[j].length() > 6) {
						// check select, if it has, end process
						String sel = cmds[j].substring(0, 6); // SELECT
						// Only the six-character prefix is compared, case-sensitive, and only for
						// commands longer than six characters; a match rolls back everything
						// queued on this connection and ends the job with FAIL.
						if (sel.compareTo("Select") == 0 || sel.compareTo("CURSOR") == 0) {

							// generate error: can not batch SELECT or CURSOR
							logger.error(MessageManager.getMessage("Sqldbs.Nobatch"));
							try {
								executeInfo.stmt.close();
							} catch (SQLException e) {
							}
							rollbackAndClose(executeInfo.conn);
							dbs.setMsg("FAIL");
							return dbs; // end
						}
					} // if (cmds[j].length() > 6)

					// add batch
					executeInfo.err1 = MessageManager.getMessage("Sqldbs.Nobatch");

					// The "#" separator is never sent to the database; it only marks a point where
					// the batch may be flushed.
					if (cmds[j].compareTo("#") != 0) {
						executeInfo.stmt.addBatch(cmds[j]);
						executeInfo.batchCmds.add(cmds[j]);

						totalCmds++;
						executeInfo.countCmds++;
						executeInfo.lastCmds = j;

					}

					// Flushing only happens on a separator, so a group with more than count
					// commands still runs as a whole; clearing executeInfo makes the next entry
					// open a fresh connection.
					if (executeInfo.countCmds > count && cmds[j].compareTo("#") == 0) {
						// run batch and commit
						batchRun(executeInfo, cmds);
						executeInfo = null;
					}

				} catch (Exception ex) {

					// Builds the error text from err1, the exception and the collected command
					// log, rolls back only the open batch and rethrows, so batches already
					// committed earlier stay committed.
					if (executeInfo.err1 != null) {
						executeInfo.err.append(executeInfo.err1);
					}
					executeInfo.err.append("ERROR: ").append(ex.getMessage());
					executeInfo.err.append(newLine);
					executeInfo.err.append(executeInfo.msg);

					if (executeInfo.stmt != null) {
						try {
							executeInfo.stmt.close();
						} catch (SQLException e) {
						}
						executeInfo.stmt = null;
					}

					if (executeInfo.conn != null) {
						rollbackAndClose(executeInfo.conn);
					}

					executeInfo.conn = null;
					executeInfo = null;

					throw ex;
				}

			} // j
		} // i

		// Whatever is still queued after the last entry runs here; when nothing is pending,
		// including an empty job, success is reported without another database call.
		if (executeInfo != null && executeInfo.conn != null) {
			try {
				batchRun(executeInfo, cmds);
				executeInfo = null;
				bResult = true;
			} catch (Exception ex) {

				if (executeInfo.err1 != null) {
					executeInfo.err.append(executeInfo.err1);
				}
				executeInfo.err.append("ERROR: ").append(ex.getMessage());
				executeInfo.err.append(newLine);
				executeInfo.err.append(executeInfo.msg);

				if (executeInfo.stmt != null) {
					try {
						executeInfo.stmt.close();
					} catch (SQLException e) {
					}
					executeInfo.stmt = null;
				}

				if (executeInfo.conn != null) {
					rollbackAndClose(executeInfo.conn);
				}

				executeInfo.conn = null;
				executeInfo = null;
				throw ex;

			} finally {
				if (executeInfo != null) {
					if (executeInfo.stmt != null) {
						try {
							executeInfo.stmt.close();
						} catch (SQLException e) {
							throw e;
						}
						executeInfo.stmt = null;
					}
					if (executeInfo.conn != null) {
						try {
							executeInfo.conn.close();
						} catch (SQLException e) {
							throw e;
						}
						executeInfo.conn = null;
					}

					executeInfo = null;
				}
			}

		} else {
			bResult = true;
		}

		if (bDebug) {
			logger.debug("BATCH: processing " + totalCmds + " statement(s)");
		}

		dbs.setBatchCount(totalBatch);
		if (bResult) {
			dbs.setMsg("SUCCESS");
		} else {
			dbs.setMsg("FAIL");
		}
		return dbs;
	}

	/**
	 * Runs every command of every group on one connection from oConnectionManager and commits once
	 * at the end, returning first-column values of SELECTs as a list. With errorContinue off, the
	 * first failure rolls back, closes the connection and throws an ArtException; with it on, the
	 * failure is logged, the transaction is rolled back and the remaining commands keep going.
	 */
	private ReptorDBResult executeStatementCore(String[][] statements) throws Exception {
		Statement stmt = null;
		Connection conn = null;
		String sReturn = "FAIL";
		String err1 = null;
		ReptorDBResult dbs = new ReptorDBResult();
		int totalCmds = 0;
		String msgLine = MessageManager.getMessage("Sqldbs.Errorcommand");
		boolean isDMLCommand = false;

		try {
			int i = 0;
			int cnt = 0;
			String[] cmds = null;
			StringBuilder msg = new StringBuilder();
			StringBuilder err = new StringBuilder(MessageManager.getMessage("Sqldbs.Errorcommand"));

			try {
				err1 = MessageManager.getMessage("Sqldbs.Connectfail", new Object[] { oSqlData.resName });
				conn = oConnectionManager.getConnection();
				if (conn == null) {
					logger.error(MessageManager.getMessage("Sqldbs.Connectfail", new Object[] { oSqlData.resName }));
					dbs.setMsg(sReturn);
					return dbs;
				}

				// Auto-commit is turned off only when it is on, so the commands below commit or
				// roll back together.
				if (conn.getAutoCommit()) {
					conn.setAutoCommit(false);
				}

				DatabaseMetricsConfig dsMetrics = getDataMetrics();
				if (dsMetrics != null) {
					dsMetrics.incConnections();
				}

				err1 = MessageManager.getMessage("Sqldbs.Statementerr");
				stmt = conn.createStatement();
				if (stmt == null) {
					logger.error(MessageManager.getMessage("Sqldbs.Statementerr"));
					dbs.setMsg(sReturn);
					return dbs;
				}

				// err1 is cleared before the loop so that command failures are reported through
				// err alone, not with a connection or statement message.
				err1 = null;

				for (i = 0; i < statements.length; i++) {
					cmds = statements[i]; // one job
					for (cnt = 0; cnt < cmds.length; cnt++) {
						// start time for the per-table metrics
						Long t1 = System.currentTimeMillis();
						// t1 is taken before this try, so the per-table timing below also covers a
						// command that failed.
						try {

							int effectRows = 0;
							String name;
							String cursorName;
							String sel = "NOT SELECT";
							boolean isSelect = false;
							boolean isCursor = false;

							// check select, if it has, end process
							if (cmds[cnt].length() > "Select".length()) {
								sel = cmds[cnt].substring(0, 6); // SELECT
							}
							// Commands are classified by their first six characters,
							// case-sensitive: "Select" runs as a query, "CURSOR" marks a
							// three-entry group, and anything else, including "#", goes to
							// executeUpdate.
							if (sel.compareTo("Select") == 0) {
								isSelect = true;
							} else if (sel.compareTo("CURSOR") == 0) {
								isCursor = true;
							}

							totalCmds++;

							if (bDebug) {
								logger.debug("DEBUG: Execute Statement # " + totalCmds + ": " + cmds[cnt].toString());
							}

							if (isSelect) {
								ResultSet rs = stmt.executeQuery(cmds[cnt]);
								if (dsMetrics != null) {
									dsMetrics.incStatements();
								}
								msg.append(newLine).append(cmds[cnt]);
								dbs.setSelect(isSelect);

								int rowCount = 1;
								ArrayList<String> list = new ArrayList<>();

								try {
									while (rs.next()) {
										// Only the first column of each row is kept, both in the
										// returned list and in the msg log.
										name = rs.getString(1);
										list.add(name);

										msg.append("row ").append(rowCount).append(": ");
										msg.append(name).append(newLine);
										rowCount++;
									}
									rs.close();
									isSelect = false;

								} catch (Exception ex) {
									throw ex;
								}
								dbs.setList(list);
							} else if (isCursor) {
								// A CURSOR entry consumes the next two entries. The query at cnt+1
								// runs under the cursor name "ART" plus totalCmds (e.g. "ART4" for
								// the fourth command), and the text at cnt+2 gets that name
								// appended and runs as a prepared statement only if the query
								// returned a row. cnt ends on the last consumed entry, so the loop
								// resumes after the group.
								cnt++;
								cursorName = "ART" + totalCmds;
								stmt.setCursorName(cursorName);

								ResultSet rs = stmt.executeQuery(cmds[cnt]);
								if (dsMetrics != null) {
									dsMetrics.incStatements();
								}
								msg.append(newLine).append(cmds[cnt]);
								if (bDebug) {
									logger.debug("DEBUG: Execute CURSOR Statement, cursor name: '" + cursorName + ",: " + cmds[cnt].toString());
								}
								PreparedStatement stmt2 = null;
								try {
									cnt++;
									StringBuilder sbtemp = new StringBuilder(cmds[cnt]);

									sbtemp.append(cursorName).append(newLine);

									if (bDebug) {
										logger.debug("DEBUG: Execute CURSOR Statment, " + cnt + "," + sbtemp.toString());
									}

									stmt2 = conn.prepareStatement(sbtemp.toString());

									if (rs.next()) {
										stmt2.execute();
										if (dsMetrics != null) {
											dsMetrics.incStatements();
										}
										effectRows = stmt2.getUpdateCount();
										msg.append(newLine).append(sbtemp.toString());
										if (Define.startWithDMLCommand(cmds[cnt])) {
											msg.append("Affect Row: " + effectRows);
											msg.append(newLine);
										} else {
											msg.append("Command OK").append(newLine);
										}

									} else {
										msg.append("WARNING: Can not validate row.");
									}
									rs.close();
									stmt2.close();
									isCursor = false;
								} catch (Exception ex) {
									if (stmt2 != null) {
										try {
											stmt2.close();
										} catch (SQLException e1) {
										}
									}
									throw ex;
								}

							} else {

								isDMLCommand = Define.startWithDMLCommand(cmds[cnt]);

								msg.append(newLine).append(cmds[cnt]);

								effectRows = stmt.executeUpdate(cmds[cnt]);
								if (dsMetrics != null) {
									dsMetrics.incStatements();
								}
								if (bDebug) {
									logger.debug("DEBUG: Execute Statement # " + totalCmds + " Completed; Affect Rows: " + effectRows);
								}

								// An Update whose count is not exactly 1, such as 0 for a missing
								// row or 2 for a duplicate, is treated as a failure and goes
								// through the error handling below.
								if (effectRows != 1 && cmds[cnt].startsWith("Update")) // UPDATE
								{
									StringBuilder sb2 = new StringBuilder();
									sb2.append("Affected Row should be 1 but it is ");
									sb2.append(effectRows);
									throw new Exception(sb2.toString());
								}

								if (isDMLCommand) {
									msg.append("Affect Row: " + effectRows);
									msg.append(newLine);

								} else {
									msg.append("Command OK").append(newLine);
								}

							}
						} catch (Exception e) {
							ArtException Artex = new ArtException(e);

							err.append(" ").append(totalCmds).append("(th) commands failed");
							err.append(newLine).append(cmds[cnt]).append(newLine);
							err.append("ERROR: ").append(" Message: ").append(e.getMessage());
							err.append(newLine);

							// errorContinue decides whether one bad command ends the whole job.
							if (!oSqlData.getErrorContinue()) {
								if (stmt != null) {
									try {
										stmt.close();
									} catch (SQLException e1) {
									}
									stmt = null;
								}

								if (conn != null) {
									try {
										conn.rollback();
									} catch (SQLException e1) {
									}
									try {
										oConnectionManager.closeConnection(conn);
									} catch (SQLException e1) {
									}
									conn = null;
								}
								throw Artex;
							} else {
								logger.error(MessageManager.getMessage("Sqldbs.CommandFailed", new Object[] { cmds[cnt] }));
								logger.error(MessageManager.getMessage("Sqldbs.CommandReason", new Object[] { e.getMessage() }));
								logger.error(MessageManager.getMessage("Sqldbs.Errorcontinue"));
								err = new StringBuilder(MessageManager.getMessage("Sqldbs.Errorcommand"));// Reset err stringbuilder
								// With auto-commit off, this rollback also discards every earlier
								// uncommitted command on the connection; later commands start a
								// new transaction that is committed at the end.
								if (conn != null) {
									try {
										conn.rollback();
									} catch (SQLException ex) {
										logger.error("DEBUG: got exception on roll back of error on errorContinue");
									}
								}
							}
						}
						// Records per-table timing from the command text split on spaces: Insert
						// and Delete take the third token, Update the second, each minus its first
						// and last characters, so "Update [T] set x=1" gives T. Any error here is
						// caught so a metrics problem does not fail the command.
						try {
							Long t2 = System.currentTimeMillis();
							String targetName = oSqlData.sTransTarget;
							TableMetricsConfig metric = null;
							String[] commands = cmds[cnt].split(" ");
							switch (commands[0]) {
							case "Insert":
							case "Delete":
								metric = ReptorSQLData.getTableMetric(targetName, commands[2].substring(1, commands[2].length() - 1));
								if (commands[0].equals("Insert"))
									metric.setInsertDbExecMs(t2 - t1);
								else
									metric.setDeleteDbExecMs(t2 - t1);
								break;
							case "Update":
								metric = ReptorSQLData.getTableMetric(targetName, commands[1].substring(1, commands[1].length() - 1));
								metric.setUpdateDbExecMs(t2 - t1);
								break;
							default:
								break;
							}
							;
						} catch (Exception e) {
						}

					} // cnt

				} // i

				stmt.close();
				stmt = null;

				conn.commit();
				if (dsMetrics != null) {
					dsMetrics.incCommits();
				}

				oConnectionManager.closeConnection(conn);
				conn = null;

			} catch (Exception e) {
				// An ArtException comes from a command failure with errorContinue off; its stack
				// goes to the error log and it is marked as printed, while other failures log
				// their stack only at info level.
				if (e instanceof ArtException) {
					if (err1 != null) {
						err.append(err1);
					}
					logger.error(err.toString());
					logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(e) }));
					((ArtException) e).setStackPrinted(true);
				} else {
					if (err1 != null) {
						err.append(err1);
					}
					logger.error(err.toString());
					if (logger.isInfoEnabled()) {
						logger.info(Define.stackTraceToString(e));
					}
				}

				if (msg != null && msg.length() > msgLine.length()) {
					logger.info(MessageManager.getMessage("Sqldbs.Rollback"));
					logger.info(MessageManager.getMessage("Sqldbs.Commands", new Object[] { msg }));
				}

				dbs.setMsg(sReturn);

				throw e;

			} // try

			sReturn = "SUCCESS";
			dbs.setMsg(sReturn);
			return dbs;

		} catch (Exception e) {
			dbs.setMsg(sReturn);
			throw e;
		} finally {

			// Closes whatever the paths above left open; a failure to close either one is rethrown
			// from here.
			if (bDebug && stmt != null && conn != null) {
				logger.debug("DBCore: Stmt: " + stmt + " Conn: " + conn);
			}

			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException e) {
					throw e;
				}
			}

			if (conn != null) {
				try {
					oConnectionManager.closeConnection(conn);
					conn = null;
				} catch (SQLException e) {
					throw e;
				}
			}

		}
	}

	/**
	 * Holds the state of one open batch: its connection and statement, the queued command texts,
	 * and the progress and error text built while it runs; a new instance is made per connection.
	 */
	private class ExecuteInfo {
		StringBuilder msg = null;
		StringBuilder err = null;
		String err1 = null;
		/**
		 * countCmds counts only the non-"#" commands queued in this batch and drives the flush
		 * test; startCmds and lastCmds record positions within the current group.
		 */
		int countCmds = 0;
		int startCmds = 0;
		int lastCmds = 0;
		Connection conn = null;
		int[] intArray = null;
		Statement stmt = null;
		ArrayList<String> batchCmds = new ArrayList<>();

		public ExecuteInfo() {

		}
	}

	/**
	 * The same value serves as the target key for ReptorSQLData.getTableMetric in the per-table
	 * timing.
	 */
	public String getTransactionTarget() {
		return oSqlData.sTransTarget;
	}

}
