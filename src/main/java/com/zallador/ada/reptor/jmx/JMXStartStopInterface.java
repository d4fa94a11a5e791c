/*
 * Declares paired start and stop operations, each with a flag to query and reset.
 */
package com.zallador.ada.reptor.jmx;

public interface JMXStartStopInterface {

	abstract boolean obtainOperationStart();
	abstract void resetOperationStart();
	abstract String start() throws Exception;
	abstract boolean obtainOperationStop();
	abstract void resetOperationStop();
	abstract String stop() throws Exception;
}
