/*
 * Finds the HTTP port of the server this code runs in by scanning every MBean on the platform
 * MBean server for type=Connector entries and reading their protocol and port attributes.
 */
package com.zallador.ada.reptor.jmx;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXServerConfiguration {
	// Controls the logging in this class.
    final private static Logger logger = LogManager
            .getLogger(JMXServerConfiguration.class);


    /**
     * Discover the HTTP Port used by the Server.
     * 
     * @return the HTTP port, or null if none was found
     */
    public String getHttpPort() {

        String sPort = null;
        MBeanServer oMbs = null;

        oMbs = ManagementFactory.getPlatformMBeanServer();
        // A null name and null query match every registered MBean.
        Set<ObjectName> ons = oMbs.queryNames(null, null);
        Iterator<ObjectName> i = ons.iterator();

        while (i.hasNext()) {
            ObjectName name = i.next();
            String type = name.getKeyProperty("type");
            if (type != null && type.equalsIgnoreCase("Connector")) {
                try {
                    Object protocol = oMbs.getAttribute(name, "protocol");
                    Object port = oMbs.getAttribute(name, "port");
                    // With several HTTP connectors the last one visited wins, and set iteration
                    // order is not defined; null is returned when none matches.
                    if (protocol.toString().startsWith("HTTP")) {
                        logger.info(MessageManager.getMessage("Srvlet.Port",
                                new Object[] { protocol.toString(),
                                        port.toString() }));
                        sPort = port.toString();
                    }
                } catch (Exception ex) {
                    logger.error(MessageManager.getMessage("System.Stack",
                            new Object[] { Define.stackTraceToString(ex) }));
                }
            }
        }

        return sPort;
    }

}
