package com.zallador.ada.reptor.jmx;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXEventProcessor {

	public MBeanServerConnection oMbs = null;
	public JMXEventOptions oOptions = new JMXEventOptions();

	/**
	 * Start point for the JMX Client via command line main method
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		System.out.println("ReplicationEventProcessor Started");
		new JMXEventProcessor().perform(args);
		System.out.println("ReplicationEventProcessor Complete");
	}

	/**
	 * Starting point for the JMX Client via command line
	 * 
	 * @param $args
	 */
	public void perform(final String[] $args) {

		processParms($args);

		execute();
	}

	/**
	 * Process any command line arguments
	 * 
	 * @param $args
	 */
	public void processParms(final String[] $args) {

		oOptions.processParms($args);
	}

	/**
	 * Connect to the JMX server, then list the file source MBeans or start
	 * them and listen for their notifications.
	 */
	public void execute() {

		JMXConnector oConn = null;
		boolean bListening = false;
		try {
			JMXServiceURL oUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
					+ oOptions.sHost + ":" + oOptions.sPort + "/jmxrmi");

			oConn = getConnection(oUrl);
			// A null connector means every connection attempt failed, so there is nothing further
			// to do.
			if (oConn == null) {
				return;
			}
			oMbs = oConn.getMBeanServerConnection();

			System.out.println("oConn: " + oConn);

			if (oOptions.sDebug.equalsIgnoreCase("true")) {
				displayDomains(oMbs);
			}

			ObjectName oSources = null;

			// The "*" makes this a property-list pattern. It matches any ZallaDor MBean carrying
			// these three keys, whatever other keys it has. The source name is inserted unchanged,
			// so it must itself be a legal ObjectName value.
			oSources = new ObjectName("ZallaDor:*,Product=AdabasReplicator,Entry=/source/"
					+ oOptions.sFileSource + ",Resource=Metrics");
			Set<ObjectName> oObjects = oMbs.queryNames(oSources, null);

			int iCount = oObjects.size();

			System.out.println("Number of Objects: " + iCount);

			Iterator<ObjectName> oIter = oObjects.iterator();

			while (oIter.hasNext()) {

				ObjectName oObjectName = oIter.next();
				System.out.println("ObjectName: "
						+ oObjectName.getCanonicalName());
				MBeanInfo info = oMbs.getMBeanInfo(oObjectName);

				if (oOptions.sDebug.equalsIgnoreCase("true") || oOptions.bList) {
					displayOperations(info);
					displayAttributes(oMbs, oObjectName);
				}
				
				// List mode returns after displaying the first matching MBean, without starting
				// it.
				if (oOptions.bList) {
					return;
				}

				String sMethod = "start";
				Object sResult = oMbs.invoke(oObjectName, sMethod, null, null);
				System.out.println(sMethod+" Issued: "+sResult);

			    NotificationListener oNotifyListen = new JMXEventListener(this);
			    // The handback "start" is passed back to the listener, which ignores it.
			    oMbs.addNotificationListener(oObjectName, oNotifyListen, null, sMethod);
			    bListening = true;
				
			    try {
			    // Blocks for sWait minutes so notifications can arrive before the next MBean; the
			    // default 10 gives 600000 ms. A non-numeric value or an interrupt skips the wait.
			    int iWait = Integer.parseInt(oOptions.sWait);
			    Thread.sleep(iWait*60*1000);
			    } catch (Exception e) {}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// A connection with a registered listener stays open, so the listener keeps
			// starting the message source after execute returns.
			if (oConn != null && !bListening) {
				try {
					oConn.close();
				} catch (IOException e) {
					// Quiet Consume...
				}
			}
		}

		System.out.println("Done: ");

	}

	/**
	 * Get JMX Connection to the Server
	 * 
	 * @param $url
	 * @return JMXConnector
	 */
	public JMXConnector getConnection(final JMXServiceURL $url) {

		JMXConnector oConnector = null;
		// The retry count counts extra attempts: a count of 1 gives two connects. The interval is
		// in seconds (60 gives 60000 ms), and there is no sleep after the last attempt.
		int iLoop = Integer.parseInt(oOptions.sRetryCount) + 1;
		int iTime = Integer.parseInt(oOptions.sRetryInterval);

		while (oConnector == null && iLoop > 0) {
			iLoop--;
			try {
				oConnector = JMXConnectorFactory.connect($url);
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}

			if (oConnector == null && iLoop > 0) {
				try {
					Thread.sleep(1000 * iTime);
				} catch (Exception e) {
					// Quiet Consume...
				}
			}
		}

		return oConnector;
	}

	/**
	 * Display the Domains from the Server
	 * 
	 * @param $oMbs,
	 *            MBeanServerConnection
	 * @throws IOException
	 */
	public void displayDomains(final MBeanServerConnection $oMbs)
			throws IOException {

		String[] sDomains = $oMbs.getDomains();

		for (String sDomain : sDomains) {
			System.out.println("sDomain: " + sDomain);
		}
	}

	/**
	 * Display the Operations
	 * 
	 * @param $info,
	 *            MBeanInfo
	 */
	public void displayOperations(final MBeanInfo $info) {
		MBeanOperationInfo[] ops = $info.getOperations();

		for (MBeanOperationInfo op : ops) {
			System.out.println("Operation: " + op);
		}

	}

	/**
	 * Display Attributes
	 * 
	 * @param $oMbs,
	 *            MBeanServerConnection
	 * @param $oObjectName,
	 *            ObjectName
	 * @throws Exception
	 */
	public void displayAttributes(final MBeanServerConnection $oMbs,
	        final ObjectName $oObjectName) throws Exception {
	    // Every attribute is printed, but values are fetched only for these names, matched
	    // ignoring case.
	    String[] aAttrs = {"State", "FileTimeStart"};
		MBeanInfo info = $oMbs.getMBeanInfo($oObjectName);
		MBeanAttributeInfo[] attrs = info.getAttributes();

		for (MBeanAttributeInfo attr : attrs) {
			System.out.println("Attribute : " + attr);
			String sAttrName = attr.getName();
			for(int i=0; i<aAttrs.length; i++) {
				if(aAttrs[i].equalsIgnoreCase(sAttrName)) {
					Object value = $oMbs.getAttribute($oObjectName, sAttrName);
					System.out.println("Value : " + value);
				}
			}
		}
	}
	
	/**
	 * Get Source ObjectName
	 * 
	 * @param $source
	 * @return ObjectName
	 * @throws Exception
	 */
	public ObjectName getSourceObjectName(final String $source) throws Exception {

		// Returns null unless exactly one MBean matches, since the array then still holds its
		// initial null element.
		Object[] oArray = new ObjectName[1];
		ObjectName oSources = new ObjectName("ZallaDor:*,Product=AdabasReplicator,Entry=/source/"
				+ $source + ",Resource=Metrics");
		Set<ObjectName> oObjects = oMbs.queryNames(oSources, null);

		int iCount = oObjects.size();

		System.out.println("Number of Objects: " + iCount);
		if(iCount == 1) {
			oArray = oObjects.toArray();
		}
		
		return (ObjectName)oArray[0];
	}
	
	/**
	 * Start the Source
	 * 
	 * @param $source
	 */
	public void startSource(final ObjectName $source) {

		String sMethod = "start";
		
		try {
		// Invokes a no-argument operation. Failures are printed, not thrown.
		Object sResult = oMbs.invoke($source, sMethod, null, null);
		System.out.println(sMethod+" Issued: "+sResult);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
