/*
 * Reacts to JMX notifications on the MBean that JMXEventProcessor registers it with: each message
 * is printed, and one starting with the ART1109I prefix makes it look up and start the configured
 * message source MBean.
 */
package com.zallador.ada.reptor.jmx;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class JMXEventListener implements NotificationListener {

	public JMXEventProcessor oProcess = null;

	public JMXEventListener(final JMXEventProcessor $processor) {
		oProcess = $processor;
	}

	@Override
	public void handleNotification(final Notification $notification,
			final Object $object) {

		ObjectName oObject = null;
		String sMsgSource = oProcess.oOptions.getMsgSource();
		String sMessage = $notification.getMessage();
		System.out.println("Notification Message : " + sMessage);

		if (sMessage.startsWith("ART1109I: ")) {
			System.out.println("Starting Source: " + sMsgSource);

			try {
				// A failure is only printed, so later notifications are still handled.
				oObject = oProcess.getSourceObjectName(sMsgSource);
				oProcess.startSource(oObject);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("Mbean Object: " + oObject);
		}

	}
}
