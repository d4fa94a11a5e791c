package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.jmx.JMXObjectName;
import com.zallador.ada.reptor.loader.LoaderCore;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to deploy a BaseResourceConfig instance in JNDI.
 */
public class BaseResourceFactory {

    /**
     * Shared by every factory instance; holds each registered bean under its cleaned JMX entry
     * name so printAllMetrics can list it later.
     */
    private final static Logger logger = LogManager.getLogger(BaseResourceFactory.class);

    /**
     * A later bean with the same entry name replaces the earlier one here, just as it replaces it
     * in the MBean server.
     */
    private static Hashtable<String, Object> htMetrics = new Hashtable<String, Object>();

    /**
     * Apply the Reference parameters to the bean through its setters and,
     * for a DynamicMBean, register the bean with the platform MBean server.
     *
     * @param $in the Reference holding the configuration values.
     * @param $out the Object to receive the converted Reference. Its class dictates which
     * of the Config subclasses will be used.
     * @return The configured bean.
     * @throws NamingException Exception if any.
     */
    public Object getObjectResource(Object $in, Object $out) throws NamingException {

        // The setters run on the given object itself, and the same object is returned, so callers
        // may cast the result back to the type they passed in.
        Object bean = $out;
        String desc = null;
        Reference ref = (Reference) $in;
        Enumeration<?> addrs = ref.getAll();
        while (addrs.hasMoreElements()) {
            RefAddr addr = (RefAddr) addrs.nextElement();
            String addrType = addr.getType();
            // Each address content is cast to String outside the try below, so a content of
            // another type ends the whole method.
            String value = (String) addr.getContent();
            Class<? extends Object> beanClass = bean.getClass();
            Method[] methods = beanClass.getMethods();
            int nMethods = methods.length;
            for (int i = 0; i < nMethods; i++) {
                String mName = methods[i].getName();
                // The setter is found by a case-insensitive name match, e.g. address type "etbid"
                // calls setEtbId. Any error text a validating setter returns is ignored here.
                if (mName.equalsIgnoreCase("set" + addrType)) {
                    Object[] args = new Object[1];
                    args[0] = value;
                    try {
                        // If this call throws, the error is logged and the search goes on to the
                        // next method with a matching name.
                        methods[i].invoke(bean, args);
                        // The description is captured only when its setter succeeded. It becomes
                        // the MBean entry name.
                        if (addrType.equalsIgnoreCase("Description")) {
                            desc = value;
                        }
                        // Only the first matching setter that succeeds is applied for each
                        // address.
                        break;
                    } catch (Exception ex) {
                        logger.error(MessageManager.getMessage("System.Stack",
                                new Object[] { Define.stackTraceToString(ex) }));
                    }
                }
            }
        }
        if (bean instanceof DynamicMBean) {
            MBeanServer mbs = null;
            mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName objname = null;
            // The category prefix groups entries by role, e.g. a broker bean with Description
            // "Broker1" becomes "/source/Broker1". Without a Description address, desc is null and
            // the concatenation yields "/source/null".
            if ((bean instanceof ConnectorBrokerConfig) || (bean instanceof ConnectorMqseriesConfig)
                    || (bean instanceof ConnectorFileConfig) || (bean instanceof ConnectorBrokerGlobalConfig)
                    || (bean instanceof ConnectorMqseriesGlobalConfig)) {
                desc = "/source/" + desc;
            }
            if (bean instanceof EngineCommonConfig) {
                desc = "/engine/" + desc;
            }
            if ((bean instanceof DatabaseResourceConfig) || (bean instanceof WebServiceResourceConfig)
                    || (bean instanceof JMSResourceConfig) || (bean instanceof GenericResourceConfig)) {
                desc = "/target/" + desc;
            }
            if (bean instanceof WebdavResourceConfig) {
                desc = "/webdav/" + desc;
            }
            if (bean instanceof FilterResourceConfig) {
                desc = "/filter/" + desc;
            }
            // The cleaned name is both the JMX Entry key and the htMetrics key.
            desc = JMXObjectName.getValidObjectName(desc);
            try {
                objname = new ObjectName("ZallaDor:Product=AdabasReplicator,Version=V37"
                        + ",Resource=Configurations,Entry="+ desc);
                // Unregistering first lets a redeploy under the same name replace the old bean;
                // registerMBean would otherwise throw InstanceAlreadyExistsException.
                if (mbs.isRegistered(objname)) {
                    mbs.unregisterMBean(objname);
                }
                mbs.registerMBean(bean, objname);

                /*
                 * Keep a reference to the MBean for printAllMetrics.
                 */
                try {
                    // This runs only after registration succeeded, so a bean that failed to
                    // register is never printed.
                    htMetrics.put(desc, bean);
                } catch (Exception ex) {
                    logger.error(MessageManager.getMessage("System.Stack",
                            new Object[] { Define.stackTraceToString(ex) }));
                }
            } catch (Exception ex) {
                // Registration failures are only logged; the configured bean is still returned.
                logger.error(MessageManager.getMessage("System.Stack",
                        new Object[] { Define.stackTraceToString(ex) }));
            }
        }
        return bean;
    }

    /**
     * Print a list of all the registered Mbeans with their attributes and values.
     */
    public static void printAllMetrics() {

        Enumeration<String> mEnum = htMetrics.keys();

        /* Derive the log file name. */
        StringBuffer logFileName = LoaderCore.getDummyDataFilePath();
        // Every call writes to a new timestamped file, e.g. <dummy data
        // path>ArtResource_<now>.log, and all beans go into that one file.
        logFileName.append("ArtResource_").append(Define.nowDateTime());
        logFileName.append(".log");

        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: resource log file name: " + logFileName.toString());
        }

        // An exception here stops the loop, so the remaining beans are not printed.
        try {
            while (mEnum.hasMoreElements()) {
                String key = mEnum.nextElement();
                Object obj = htMetrics.get(key);
                if (obj instanceof DynamicMBean) {
                    DynamicMBean dBean = (DynamicMBean) obj;
                    MBeanInfo info = dBean.getMBeanInfo();
                    MBeanAttributeInfo[] attr = info.getAttributes();
                    printMetrics((DynamicMBean) obj, attr, key, logFileName.toString());
                }
            }
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack",
                    new Object[] { Define.stackTraceToString(ex) }));
        }
    }

    /**
     * Print a single Mbean.
     *
     * @param $metrics The Mbean.
     * @param $attr The Mbean attribute list.
     * @param $key The Mbean registration name.
     * @param logFileName The log file to write the output.
     */
    public static void printMetrics(DynamicMBean $metrics, MBeanAttributeInfo[] $attr, String $key, String logFileName) {

        // Fixed column widths: names are cut or padded to 20 characters and descriptions to 24.
        // For example, "EtbId" is followed by 15 spaces.
        int NAMELEN = 20;
        int DESCLEN = 24;

        StringBuilder sb = new StringBuilder(1012);
        try {
            sb.append(MessageManager.getMessage("Metric.KeyRes")).append(" ").append($key);
            /*
             * Extract the attributes, Names, Descriptions, and Values from the
             * Mbeans. Print them out with suitable truncations and alignment.
             */
            for (int i = 0; i < $attr.length; i++) {
                MBeanAttributeInfo mba = $attr[i];
                String name = mba.getName();
                // The name and description must be non-null. A null throws into the outer catch,
                // and nothing is written for this bean.
                String desc = mba.getDescription();
                sb.append(Define.newLine);
                int slen = name.length();
                if (slen > NAMELEN) {
                    slen = NAMELEN;
                }
                sb.append("Name: " + name.substring(0, slen));
                /* Pad the output with spaces. */
                while (slen < NAMELEN) {
                    sb.append(" ");
                    slen++;
                }

                slen = desc.length();
                if (slen > DESCLEN) {
                    slen = DESCLEN;
                }
                sb.append(" (" + desc.substring(0, slen));
                /* Pad the output with spaces. */
                while (slen < DESCLEN) {
                    sb.append(" ");
                    slen++;
                }
                sb.append(")");
                /*
                 * Get the class and extract the "get" method for each attribute. Invoke
                 * the method to get the attribute value.
                 */
                Class<? extends DynamicMBean> cl = $metrics.getClass();
                Method[] methods = cl.getMethods();
                int nMet = methods.length;
                // Reset for each attribute, so a failed getter prints "Value: null" rather than
                // the previous attribute's value.
                String vs = null;
                for (int iMethod = 0; iMethod < nMet; iMethod++) {
                    String methodName = methods[iMethod].getName();
                    // The getter is matched ignoring case, so attribute EtbTraceLevel pairs with
                    // getEtbTracelevel. If no getter matches, no Value column is written.
                    if (methodName.equalsIgnoreCase("get" + name)) {
                        Object[] args = new Object[0];
                        try {
                            Object value = methods[iMethod].invoke($metrics, args);
                            // A getter result that is not a String throws here; the error is
                            // logged and vs stays null.
                            vs = (String) value;
                        } catch (Exception ex) {
                            logger.error(MessageManager.getMessage("System.Stack",
                                    new Object[] { Define.stackTraceToString(ex) }));
                        }
                        sb.append(" Value: " + vs);
                        // Forces the loop to end after the first matching getter.
                        iMethod = nMet;
                    }
                }
            }
            sb.append(Define.newLine).append(Define.newLine);
            /* Append the output to the log file. */
            if (sb.length() > 4) {
                // Opened in append mode, so each bean adds its block to the shared file.
                try (FileWriter fw = new FileWriter(new File(logFileName), true)) {
                    fw.write(sb.toString());
                }
            }
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack",
                    new Object[] { Define.stackTraceToString(ex) }));
        }
    }

}
