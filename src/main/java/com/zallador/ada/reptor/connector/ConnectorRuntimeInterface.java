package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;

/**
 * Runtime contract: takes a resource configuration, returns the metrics configuration, and reports
 * whether a restart is needed.
 */
public interface ConnectorRuntimeInterface {
	
	/**
	 * this method is used to set the resource configuration
	 * @param config
	 */
	public BaseMetricsConfig setConfig(BaseResourceConfig config);
	
	/**
	 * this method is used to determine if a restart is needed
	 */
	public boolean getRestart();	
}
