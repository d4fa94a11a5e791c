package com.zallador.ada.reptor.jmx;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Builds an MBeanOperationInfo array one entry at a time. Each add method returns the whole array
 * so far, with entries in call order.
 */
public class JMXAddOperations {
	public static final String CLASS = "JMXAddOperations.";
	public MBeanOperationInfo[] operations = null;
	/**
	 * This one signature array is shared by every operation added. While it is null, each
	 * operation is declared with no parameters.
	 */
	public MBeanParameterInfo[] params = null;
	public int iNextOperation = 0;

	/**
	 * Adds the JMX reset operation to the operations list.
	 * 
	 * @param $description
	 */
	public MBeanOperationInfo[] addReset(final String $description) {

		iNextOperation = getNewOperationsInfo();
		// Every operation added here declares return type "java.lang.String" and impact ACTION.
		operations[iNextOperation] = new MBeanOperationInfo("reset", "reset(): " + $description, params, "java.lang.String",
				MBeanOperationInfo.ACTION);
		return operations;
	}

	/**
	 * Adds the JMX start operation to the operations list.
	 * 
	 * @param $description
	 */
	public MBeanOperationInfo[] addStart(final String $description) {

		iNextOperation = getNewOperationsInfo();
		operations[iNextOperation] = new MBeanOperationInfo("start", "start(): " + $description, params, "java.lang.String",
				MBeanOperationInfo.ACTION);
		return operations;
	}

	/**
	 * Adds the JMX stop operation to the operations list.
	 * 
	 * @param $description
	 */
	public MBeanOperationInfo[] addStop(final String $description) {

		iNextOperation = getNewOperationsInfo();
		operations[iNextOperation] = new MBeanOperationInfo("stop", "stop(): " + $description, params, "java.lang.String",
				MBeanOperationInfo.ACTION);
		return operations;
	}

	/**
	 * Adds the JMX drain operation to the operations list.
	 * 
	 * @param $description
	 */
	public MBeanOperationInfo[] addDrain(final String $description) {

		iNextOperation = getNewOperationsInfo();
		operations[iNextOperation] = new MBeanOperationInfo("drain", "drain(): " + $description, params, "java.lang.String",
				MBeanOperationInfo.ACTION);
		return operations;
	}

	/**
	 * Grows operations by one slot, copies the existing entries, and returns the index of the new
	 * last slot, which stays null until the caller fills it. For example, after three adds the
	 * length is 3, and the next call returns 3 with a length of 4.
	 */
	public int getNewOperationsInfo() {

		MBeanOperationInfo[] newOperations = null;

		if (operations == null) {
			operations = new MBeanOperationInfo[1];
		} else {
			int iSize = operations.length;
			newOperations = new MBeanOperationInfo[iSize + 1];
			for (int i = 0; i < iSize; i++) {
				newOperations[i] = operations[i];
			}
			operations = newOperations;
		}

		return (operations.length - 1);
	}
}
