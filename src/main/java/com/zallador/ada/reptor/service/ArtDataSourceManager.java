/*
 * Looks up a JNDI DataSource for one ReptorSQLData, caches it with a DatabaseMetricsConfig in two
 * static tables keyed by resource name, and copies the pool's connection settings back into that
 * ReptorSQLData. The constructor fixes the key once. getDataSource then serves later calls for the
 * same key from the cache, so all instances sharing a key share one DataSource and one metrics
 * object. getDataMetrics only reads the metrics table, so it finds an entry only after a
 * getDataSource call for that key has succeeded.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.common.physics.StringFx;
import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * The Class ArtDataSourceManager.
 * Manages the connection data source. This class is also used by 
 * {@link ArtConnectionManager} class.
 *
 */
public class ArtDataSourceManager {
	private static final Logger logger = LogManager.getLogger(ArtDataSourceManager.class);
	/**
	 * Shared by all instances and never cleared here; a name is added only after a lookup
	 * succeeds, so a failed lookup is tried again on the next call.
	 */
	private static Hashtable<String, DataSource> oTabDs = new Hashtable<String, DataSource>();
	private static Hashtable<String, DatabaseMetricsConfig> oTabDm = new Hashtable<String, DatabaseMetricsConfig>();
	private ReptorSQLData oSqlData;
	private String sDsName;

	/**
	 * Instantiates a new art data source manager.
	 *
	 * @param $SqlData 	ReptorSQLData stores all data (connection) information 
	 */
	public ArtDataSourceManager(ReptorSQLData $SqlData) {

		oSqlData = $SqlData;

		// A resName of "orders" gives the key "/jdbc/orders"; a null ReptorSQLData or null resName
		// gives "jdbc/database".
		if (oSqlData != null && oSqlData.resName != null) {
			sDsName = "/jdbc/" + oSqlData.resName;
		} else {
			sDsName = "jdbc/database";
		}
	}

	/**
	 * Gets the data source for the ReptorSQlData oSqlData attribute.
	 *
	 * @return DataSource -  data source
	 */
	public DataSource getDataSource() {

		DataSource ds = null;

		if (oTabDs.containsKey(sDsName)) {
			
			ds = oTabDs.get(sDsName);
			
			// Only a BasicDataSource exposes its settings, so any other pool type is returned from
			// the cache without touching oSqlData; unlike the lookup path below, this branch
			// leaves oSqlData.dbMetrics as it is, and getDataMetrics is what sets it.
			if (ds instanceof BasicDataSource) {
				
				String 		tmpPassword=null;
				BasicDataSource 	bds = (BasicDataSource) ds;
				
				oSqlData.setUserName(bds.getUsername());
				
				tmpPassword = bds.getPassword();
				// When StringFx accepts the stored password, the purified value is written back to
				// the pool, so the pool and oSqlData end up holding the same password.
				if (StringFx.isStringFx(tmpPassword)) {
					tmpPassword = StringFx.purify(tmpPassword);
					bds.setPassword(tmpPassword);
				}
				oSqlData.setPassword(tmpPassword);
				oSqlData.setDbUrl(bds.getUrl());
				oSqlData.setJdbcHostName(bds.getUrl());
				oSqlData.setJdbcPortNumber(bds.getUrl());
				oSqlData.setJdbcInstanceName(bds.getUrl());
				
				if (logger.isDebugEnabled()) {
					StringBuilder _sb = new StringBuilder();
					_sb.append("DEBUG: Returning Cached DataSource : ").append(Define.newLine);
					_sb.append("    user name : ").append(bds.getUsername()).append(Define.newLine);
					_sb.append("    DB URL    : ").append(bds.getUrl()).append(Define.newLine);
					_sb.append("    Driver Cla: ").append(bds.getDriverClassName()).append(Define.newLine);
					logger.debug(_sb.toString());
				}
			}
			
			return ds;
		}
		
		String url = null;
		String dcl = null;
		String usr = null;
		String psw = null;

		try {
			Context ctx = new InitialContext();

			Context ctxenv = (Context) ctx.lookup("java:comp/env");

			if (ctxenv == null) {
				logger.error(MessageManager.getMessage("Sqldbs.Nocontext"));
				return ds;
			}

			// The key is resolved relative to java:comp/env, so "/jdbc/orders" is looked up inside
			// that context.
			ds = (DataSource) ctxenv.lookup(sDsName);

			if (ds == null) {
				logger.error(MessageManager.getMessage("Sqldbs.Noconn"));
				return ds;
			}
			
			if (ds instanceof BasicDataSource) {
				
				BasicDataSource 	bds = (BasicDataSource) ds;
				
				String 		tmpPassword=null;
				
				url = bds.getUrl();
				dcl = bds.getDriverClassName();
				usr = bds.getUsername();
				
				tmpPassword = bds.getPassword();
				
				if (StringFx.isStringFx(tmpPassword)) {
					psw = StringFx.purify(tmpPassword);
					bds.setPassword(psw);
				} else {
					psw = tmpPassword;
				}

				if (logger.isDebugEnabled()) {
					StringBuilder _sb = new StringBuilder();
					_sb.append("DEBUG: Returning lookup DataSource : ").append(Define.newLine);
					_sb.append("    user name : ").append(bds.getUsername())
							.append(Define.newLine);
					_sb.append("    DB URL    : ").append(bds.getUrl()).append(Define.newLine);
					_sb.append("    Driver Cla: ").append(bds.getDriverClassName())
							.append(Define.newLine);
					logger.debug(_sb.toString());
				}
			}
			
			// A DataSource of another pool type is cached too, but its url, driver class, user and
			// password stay null and are stored as null in the metrics and in oSqlData.
			oTabDs.put(sDsName, ds);

			DatabaseMetricsConfig  dbMetrics = new DatabaseMetricsConfig();
			dbMetrics.registerMetrics(dbMetrics, sDsName);
			dbMetrics.setDbDriverClass(dcl);
			dbMetrics.setDbUrl(url);
			dbMetrics.setDbUserName(usr);
			
			oSqlData.setUserName(usr);
			oSqlData.setPassword(psw);
			
			oSqlData.setDbUrl(url);
			oSqlData.setJdbcHostName(url);
			oSqlData.setJdbcPortNumber(url);
			oSqlData.setJdbcInstanceName(url);
			
			oTabDm.put(sDsName, dbMetrics);
			
			oSqlData.dbMetrics = dbMetrics;

		} catch (Exception ex) {
			// Any lookup or cast failure is logged and turns into a null result, with nothing
			// cached.
			logger.error(Define.stackTraceToString(ex));
			logger.error(MessageManager.getMessage("Sqldbs.Noconn"));
			ds = null;
		}

		return ds;
	}

	/**
	 * Gets the data metrics.
	 *
	 * @return the data metrics
	 */
	public DatabaseMetricsConfig getDataMetrics() {

		DatabaseMetricsConfig dsMetrics = null;
		
		if (oTabDm.containsKey(sDsName)) {
			dsMetrics = oTabDm.get(sDsName); 
		}
		
		// Overwrites oSqlData.dbMetrics even when no entry exists, leaving it null in that case.
		oSqlData.dbMetrics = dsMetrics;
		
		return dsMetrics;
	}

}
