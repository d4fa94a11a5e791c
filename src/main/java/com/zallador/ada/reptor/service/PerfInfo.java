/*
 * Collects backend timing for one unit of work. Callers set a start time, add JDBC execution and
 * JDBC backend durations as they occur, and set the end time last. Setting the end time derives
 * the JDBC, total and remaining ART times and passes the ART time to the attached
 * DatabaseMetricsConfig. The initial-state time object is only stored and returned here.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.sqlclt.BufferExecute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PerfInfo {
	private final static Logger logger = LogManager.getLogger(PerfInfo.class);
	/**
	 * All times are in whatever unit the caller passes; they start at 0, and the accumulators keep
	 * growing for the life of the instance.
	 */
	private long backendStartTime = 0;
	private long jdbcExecuteSQLTime = 0;
	private long jdbcBakendTime = 0;
	private long backendEndTime = 0;
	private long backendJDBCTime = 0;
	private long backendARTTime = 0;
	private long backendTotalTime = 0;
	
	private DatabaseMetricsConfig dbMetrics; 
	private BufferExecute.InitialStateTime initialStateTime;
	
	public long getBackEndStartTime() {
		return backendStartTime;
	}

	public void setBackendStartTime(long backendStartTime) {
		this.backendStartTime = backendStartTime;
	}

	public long getJdbcExecuteSQLTime() {
		return jdbcExecuteSQLTime;
	}

	public BufferExecute.InitialStateTime getInitialStateTime() {
		return initialStateTime;
	}

	public void setInitialStateTime(BufferExecute.InitialStateTime initialStateTime) {
		this.initialStateTime = initialStateTime;
	}

	/**
	 * Adds to the running total, so durations of several statements in one unit of work sum up.
	 */
	public void incJdbcExecuteSQLTime(long jdbcExecuteSQLTime) {
		this.jdbcExecuteSQLTime += jdbcExecuteSQLTime;
	}

	public long getJdbcBakendTime() {
		return jdbcBakendTime;
	}

	public void incJdbcBakendTime(long jdbcBakendTime) {
		this.jdbcBakendTime += jdbcBakendTime;
	}

	public long getBackendEndTime() {
		return backendEndTime;
	}

	/**
	 * Must come after the start time and all inc calls, because the derived values are computed
	 * only here. For example, start 1000, end 1500, SQL 120 and backend 80 give JDBC 200, total
	 * 500 and ART 300.
	 */
	public void setBackendEndTime(long backendEndTime) {
		this.backendEndTime = backendEndTime;
		this.backendJDBCTime = this.jdbcExecuteSQLTime + this.jdbcBakendTime;
		this.backendTotalTime = this.backendEndTime - this.backendStartTime;
		this.backendARTTime = this.backendTotalTime - this.backendJDBCTime;
		// Without a metrics config, the derived values are only kept in this object.
		if(this.dbMetrics != null){
			dbMetrics.setARTExecMs(this.backendARTTime);
			// Written at error level, so the line is printed even when debug output is off.
			if(this.dbMetrics.printArtTime){
				// print ART execution time
				logger.error(getBackendTime());
			}
		}

	}

	private String getBackendTime() {
		StringBuilder sb = new StringBuilder();
		// An end time of 0 means setBackendEndTime has not run, or was given 0.
		if(this.backendEndTime == 0) {
			sb.append("Backend: Time is not completed.");
		} else {
			sb.append("Backend: ART Time: " + this.backendARTTime  + ", JDBC Time: " + this.backendJDBCTime + ", Total Time: " + this.backendTotalTime);
		}
		return  sb.toString();
			
	}

	public DatabaseMetricsConfig getDbMetrics() {
		return dbMetrics;
	}

	public void setDbMetrics(DatabaseMetricsConfig dbMetrics) {
		this.dbMetrics = dbMetrics;
	}

}
