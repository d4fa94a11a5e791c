package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ArtConnectionManager.
 * Manages the database connection. This class will manage to reuse or create new database
 * connection for {@link ReptorSQLData} object.
 */
public class ArtConnectionManager {
	/**
	 * bDebug is never set true here, so these debug lines only run if it is changed in code.
	 */
	private static final Logger logger = LogManager.getLogger(ArtConnectionManager.class);

	/**
	 * oDataSourceManager connection data source manager.
	 */
	private ArtDataSourceManager oDataSourceManager = null;
	/**
	 * oDataSource connection data source.
	 */
	private DataSource oDataSource = null;
	/**
	 * oConnection connection instance.
	 */
	private Connection oConnection = null;
	/**
	 * oSqlData ReptorSQLData instance.
	 */
	private ReptorSQLData oSqlData = null;
	/**
	 * bReuse reuse database connection or not.
	 */
	private boolean bReuse = false;
	
	private boolean bDebug = false;

	/**
	 * {@link ArtConnectionManager} constructor.
	 * {@link ArtDataSourceManager} and {@link ReptorSQLData} instances.
	 *
	 * @param $DataSourceManager the data source manager
	 * @param $SqlData the sql data
	 */

	public ArtConnectionManager(ArtDataSourceManager $DataSourceManager, ReptorSQLData $SqlData) {
		oDataSourceManager = $DataSourceManager;
		oSqlData = $SqlData;
		bReuse = oSqlData.bConnectionReuse;
	}

	/**
	 * Get database connection.
	 *
	 * @return Connection database connection
	 * @throws SQLException the sQL exception
	 */
	public Connection getConnection() throws SQLException {
		
		Connection rConn = null;
		
		if (bDebug) logger.debug("DEBUG: DbConnectionReuse Option = " + bReuse + " Connection: " + oConnection);
		
		// A parked connection is handed out at most once: the field is cleared before returning,
		// so it is not shared again until closeConnection parks it anew.
		if (oConnection!=null) {
			
			rConn = oConnection;
			oConnection = null;
			// dbMetrics must already be set on oSqlData (by ArtDataSourceManager.getDataSource or
			// getDataMetrics), or this throws NullPointerException.
			oSqlData.dbMetrics.incConnectionsReused();
			if (bDebug) logger.debug("DEBUG: Reuse Connection: " + rConn);
			return rConn;

		} else {
			
			DataSource ds = getDataSource();
			
			// With no data source this returns null rather than throwing, so callers must check
			// for null.
			if (ds!=null){
				
				try { 
					rConn = ds.getConnection();
				} catch (SQLException ex) {
					logger.error(MessageManager.getMessage("Sqldbs.Connecterr", new Object[]{ex.getMessage()}));
					throw ex;
				}
			}
		}
		
		if (bDebug) logger.debug("DEBUG: Returning Connection: " + rConn);
		
		return rConn;
	}

	/**
	 * Close database connection.
	 *
	 * @param $conn the conn
	 * @throws SQLException the sQL exception
	 */
	public void closeConnection(Connection $conn) throws SQLException {
		
		if (bDebug) logger.debug("DEBUG: Close Connection, DbConnectionReuse Option = " + bReuse + " Connection: " + $conn);
		
		// A connection is parked only when both the database-level flag and the per-request reuse
		// option allow it; otherwise it is closed.
		if (oSqlData.DBSupport.getReuseConnection()) {

			if (bReuse) {
				oConnection = $conn;
			} else {
				$conn.close();
				oConnection = null;
			}
			
	  } else {
			$conn.close();
			oConnection = null;
		}
		
	}
	
	private DataSource getDataSource() {
		
		// The data source is looked up once per manager; a null result is not kept, so the next
		// call looks it up again.
		if (oDataSource!=null) return oDataSource;
		
		oDataSource = oDataSourceManager.getDataSource();
		
		return oDataSource;
	}

	/**
	 * Checks if is connectionreuse.
	 *
	 * @return true, if is connectionreuse
	 */
	public boolean isConnectionreuse() {
		return bReuse;
	}
	
	/**
	 * Reset old connection.
	 *
	 * @param $conn the conn
	 * @return true, if reset old connection
	 * @throws SQLException the sQL exception
	 */

	public boolean resetOldConnection(Connection $conn) throws SQLException{
		
		// Returns false with reuse off, true with it on; close failures are ignored in both cases.
		if (!bReuse) {
			try {
				if ($conn!=null) $conn.close();
			} catch(Exception ie) {
				
			}
			return false;
		}
		
		// Drops any parked connection even when it is not the one being closed.
		oConnection = null;
		try {
			if ($conn!=null) $conn.close();
		} catch(Exception ie) {
			
		}
		
		return true;
	}

}
