/*
 * Counts JMS operations for one connection and exposes the counts and connection names as a
 * read-only dynamic MBean with a reset operation. Callers bump the counters with the inc methods.
 * The getters return counts as decimal strings, and the request count is recomputed as the sum of
 * the other five each time it is read. The constructor sets all values to their starting state and
 * then builds the metadata.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

public class JMSMetricsConfig extends BaseMetricsConfig implements DynamicMBean {

    public final static String CLASS = "DatabaseMetricsConfig.";


    public String JMSProdiver;
    public String JMSFactory;
    public String JMSConnection;
    public String JMSDestination;
    /**
     * Each getJMSNumRequests call overwrites this with the sum of the other five counters. Its
     * value is that last sum plus any incJMSNumRequests calls made since then.
     */
    public long JMSNumRequests;
    public long JMSNumCreates;
    public long JMSNumInserts;
    public long JMSNumUpdates;
    public long JMSNumDeletes;
    public long JMSNumDrops;


    /**
     * The assignments repeat Java's default field values. buildDynamicMBeanInfo runs last, after
     * the field initializers have created its arrays.
     */
    public JMSMetricsConfig() {
        super();

        this.JMSProdiver = null;
        this.JMSFactory = null;
        this.JMSConnection = null;
        this.JMSDestination = null;
        this.JMSNumRequests = 0;
        this.JMSNumCreates = 0;
        this.JMSNumInserts = 0;
        this.JMSNumUpdates = 0;
        this.JMSNumDeletes = 0;
        this.JMSNumDrops = 0;

        buildDynamicMBeanInfo();
    };


    /**
     * Zeroes all six counters but keeps the provider, factory, connection and destination strings.
     */
    public void reset() {
        JMSNumRequests = 0;
        JMSNumCreates = 0;
        JMSNumInserts = 0;
        JMSNumUpdates = 0;
        JMSNumDeletes = 0;
        JMSNumDrops = 0;

    }



    public String getJMSProdiver()               { return(JMSProdiver); }
    public void setJMSProdiver(String value)   { JMSProdiver = value; }

    public String getJMSFactory()               { return(JMSFactory); }
    public void setJMSFactory(String value)   { JMSFactory = value; }

    public String getJMSConnection()               { return(JMSConnection); }
    public void setJMSConnection(String value)   { JMSConnection = value; }

    public String getJMSDestination()               { return(JMSDestination); }
    public void setJMSDestination(String value)   { JMSDestination = value; }

    /**
     * Sums creates, inserts, updates, deletes and drops and stores the total before returning it.
     * For example, 2, 5, 1, 0 and 3 give "11". A long sum past Long.MAX_VALUE wraps to a negative
     * number.
     */
    public String getJMSNumRequests()             {
        long lRequests = 0;
            lRequests = JMSNumCreates + JMSNumInserts + JMSNumUpdates + JMSNumDeletes + JMSNumDrops;
            JMSNumRequests = lRequests;

        return(Long.toString(JMSNumRequests));
    }
    /**
     * The next getJMSNumRequests call replaces this increment with the recomputed sum.
     */
    public void incJMSNumRequests()             { JMSNumRequests++; }

    public String getJMSNumCreates()               { return(Long.toString(JMSNumCreates)); }
    public void incJMSNumCreates()               { JMSNumCreates++; }

    public String getJMSNumInserts()               { return(Long.toString(JMSNumInserts)); }
    public void incJMSNumInserts()               { JMSNumInserts++; }

    public String getJMSNumUpdates()               { return(Long.toString(JMSNumUpdates)); }
    public void incJMSNumUpdates()               { JMSNumUpdates++; }

    public String getJMSNumDeletes()               { return(Long.toString(JMSNumDeletes)); }
    public void incJMSNumDeletes()               { JMSNumDeletes++; }

    public String getJMSNumDrops()               {  return(Long.toString(JMSNumDrops)); }
    public void incJMSNumDrops()               { JMSNumDrops++; }



    /* DynamicMBean */
    private MBeanInfo dMBeanInfo = null;
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
    /**
     * Nine read-only String attributes; JMSNumRequests is not among them. The descriptions keep
     * their trailing spaces.
     */
    static private MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("JMSProdiver", "java.lang.String", "Provider Url.        ", true, false, false),
        new MBeanAttributeInfo("JMSFactory", "java.lang.String", "Provider Factory.    ", true, false, false),
        new MBeanAttributeInfo("JMSConnection", "java.lang.String", "Connection Name.     ", true, false, false),
        new MBeanAttributeInfo("JMSDestination", "java.lang.String", "Destination Name.    ", true, false, false),
        new MBeanAttributeInfo("JMSNumCreates", "java.lang.String", "Number of Creates.   ", true, false, false),
        new MBeanAttributeInfo("JMSNumInserts", "java.lang.String", "Number of Inserts.   ", true, false, false),
        new MBeanAttributeInfo("JMSNumUpdates", "java.lang.String", "Number of Updates.   ", true, false, false),
        new MBeanAttributeInfo("JMSNumDeletes", "java.lang.String", "Number of Deletes.   ", true, false, false),
        new MBeanAttributeInfo("JMSNumDrops", "java.lang.String", "Number of Drops.     ", true, false, false),
    };
    private String dClassName = getClass().getName();
    private String dDescription = "JMS Metrics.";

    /**
     * The only public constructor is the no-arg one, so constructors[0] always refers to it. The
     * null params array declares reset with no arguments.
     */
    private void buildDynamicMBeanInfo() {
        Constructor<?>[] constructors = this.getClass().getConstructors();
        dConstructors[0] = new MBeanConstructorInfo(
            "Stats(): Constructs a Stats Mbean object", constructors[0]
        );
        MBeanParameterInfo[] params = null;
        dOperations[0] = new MBeanOperationInfo(
            "reset", "reset(): reset counters", params, "void", MBeanOperationInfo.ACTION
        );
        dMBeanInfo = new MBeanInfo(
            dClassName, dDescription, xAttributes, dConstructors, dOperations,
            new MBeanNotificationInfo[0]
        );
    }

    /**
     * Returns the metadata built once in the constructor.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
      return dMBeanInfo;
    }


}
