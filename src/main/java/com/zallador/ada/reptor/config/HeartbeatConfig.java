/*
 * Holds the latest heartbeat readings for one destination and exposes them as a read-only dynamic
 * MBean with a reset operation. Callers fill it through the setters. Date setters store
 * preformatted timestamp strings, and numeric values stay as longs that the getters return as
 * decimal strings. send() then emits an AttributeChangeNotification whose user data is a map of
 * every value at that moment. The constructor builds the MBean metadata once, and getMBeanInfo
 * returns it unchanged.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.management.AttributeChangeNotification;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;

public class HeartbeatConfig extends BaseMetricsConfig implements DynamicMBean {

    public final static String CLASS = "HeartbeatConfig.";

    /**
     * Every date setter reuses this one formatter, which gives millisecond-precision text in the
     * JVM default time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public String destination;
    /**
     * Incremented only by incNumberHeartbeats and zeroed by reset. send() also uses it as the
     * notification sequence number.
     */
    public long numberHeartbeats = 0;
    /**
     * Timestamp fields such as this one hold formatted text. They are null until their setter runs
     * and "" after it is given a null Date.
     */
    public String oldestItem;
    public String newestItem;
    /**
     * Queue statistics are kept exactly as the caller supplies them. They are null until set, and
     * reset makes them "0".
     */
    public String numberUows;
    public String numberMessages;
    public String numberBytes;
    public String maxMessages;
    public String maxBytes;
    public String infoTime;
    public String creationTime;
    public String replicatorId;
    public String nucleusId;
    /**
     * Plain long values like this one are only changed through their setters. reset leaves them as
     * they are.
     */
    public long latency;
    public String artTime;
    public long artTimeMilli;
    public String eventId;
    public String destinationType;
    public String writtenToSlog;
    public String readFromSlog;
    public long processingTime;
    public long slogTime;

    /**
     * Millisecond values shown as decimal strings by their getters and as boxed Longs in the
     * notification map.
     */
    public long ctimeMilli;
    public long hbtoMilli;
    public long hbtnMilli;
    public long hbtmMilli;
    public long hsdwMilli;
    public long hsdrMilli;


    /**
     * Only stores the destination and builds the metadata. reset is not called here, so the queue
     * statistics stay null until set.
     */
    public HeartbeatConfig(String destination) {
        this.destination = destination;
        buildDynamicMBeanInfo();
    };


    /**
     * Clears the heartbeat count and queue sizes but keeps timestamps, identifiers, latency and
     * every millisecond value. The MBeanInfo advertises this method as the "reset" operation.
     */
    public void reset() {
        numberHeartbeats = 0;
        numberUows      = "0";
        numberMessages  = "0";
        numberBytes     = "0";
        maxMessages     = "0";
        maxBytes        = "0";
    }

    /**
     * Returned as a string so it matches the java.lang.String type declared for this attribute.
     */
    public String getNumberHeartbeats() { return(Long.toString(numberHeartbeats)); }
    public void incNumberHeartbeats() { numberHeartbeats++; }

    public String getOldestItem()               { return(oldestItem);  }
    /**
     * Formats the date through getDateString, so a null argument stores "" rather than null.
     */
    public void setOldestItem(Date oldestItem)  { this.oldestItem = getDateString(oldestItem); }

    public String getNewestItem()               { return(newestItem);  }
    public void setNewestItem(Date newestItem)  { this.newestItem = getDateString(newestItem); }

    public String getNumberUows()               { return(numberUows); }
    public void setNumberUows(String numberUows){  this.numberUows = numberUows; }

    public String getNumberBytes()               { return(numberBytes); }
    public void setNumberBytes(String numberBytes){  this.numberBytes = numberBytes; }

    public String getMaxMessages()               { return(maxMessages); }
    public void setMaxMessages(String maxMessages){  this.maxMessages = maxMessages; }

    public String getMaxBytes()               { return(maxBytes); }
    public void setMaxBytes(String maxBytes){  this.maxBytes = maxBytes; }

    public String getInfoTime()               { return(infoTime); }
    public void setInfoTime(Date infoTime){  this.infoTime = getDateString(infoTime); }

    public String getReplicatorId()               { return(replicatorId); }
    public void setReplicatorId(String replicatorId){  this.replicatorId = replicatorId; }

    public String getNucleusId()               { return(nucleusId); }
    public void setNucleusId(String nucleusId){  this.nucleusId = nucleusId; }

    public String getNumberMessages()               { return(numberMessages); }
    public void setNumberMessages(String numberMessages){  this.numberMessages = numberMessages; }

    public String getCreationTime()               { return(creationTime); }
    public void setCreationTime(Date creationTime){  this.creationTime = getDateString(creationTime); }

    /**
     * Returns the latency as a decimal string, so a value of 125 reads as "125".
     */
    public String getLatency()               { return(Long.toString(latency)); }
    public void setLatency(long latency){  this.latency = latency; }

    public String getArtTimeMilli()               { return(Long.toString(artTimeMilli)); }
    public void setArtTimeMilli(long artTimeMilli){  this.artTimeMilli = artTimeMilli; }

    public String getCtimeMilli()               { return(Long.toString(ctimeMilli)); }
    public void setCtimeMilli(long ctimeMilli){  this.ctimeMilli = ctimeMilli; }

    public String getHbtoMilli()               { return(Long.toString(hbtoMilli)); }
    public void setHbtoMilli(long hbtoMilli){  this.hbtoMilli = hbtoMilli; }

    public String getHbtnMilli()               { return(Long.toString(hbtnMilli)); }
    public void setHbtnMilli(long hbtnMilli){  this.hbtnMilli = hbtnMilli; }

    public String getHbtmMilli()               { return(Long.toString(hbtmMilli)); }
    public void setHbtmMilli(long hbtmMilli){  this.hbtmMilli = hbtmMilli; }

    public String getHsdrMilli()               { return(Long.toString(hsdrMilli)); }
    public void setHsdrMilli(long hsdrMilli){  this.hsdrMilli = hsdrMilli; }

    public String getHsdwMilli()               { return(Long.toString(hsdwMilli)); }
    public void setHsdwMilli(long hsdwMilli){  this.hsdwMilli = hsdwMilli; }

    public String getArtTime()               { return(artTime); }
    public void setArtTime(Date artTime){  this.artTime = getDateString(artTime); }

    public String getEventId()               { return(eventId); }
    public void setEventId(String eventId){  this.eventId = eventId; }

    public String getDestinationType()               { return(destinationType); }
    public void setDestinationType(String destinationType){  this.destinationType = destinationType; }

    public String getWrittenToSlog()               { return(writtenToSlog); }
    public void setWrittenToSlog(Date writtenToSlog){  this.writtenToSlog = getDateString(writtenToSlog); }

    public String getReadFromSlog()               { return(readFromSlog); }
    public void setReadFromSlog(Date readFromSlog){  this.readFromSlog = getDateString(readFromSlog); }

    public String getProcessingTime()               { return(Long.toString(processingTime)); }
    public void setProcessingTime(long processingTime){  this.processingTime = processingTime; }

    public String getSlogTime()               { return(Long.toString(slogTime)); }
    public void setSlogTime(long slogTime){  this.slogTime = slogTime; }



    /**
     * Builds the notification with source this, sequence number numberHeartbeats, timestamp
     * artTimeMilli, message "newHeartbeat", attribute name destination and the fixed old and new
     * values "1" and "2". After three increments and artTimeMilli 5000, for example, it carries
     * sequence 3 and timestamp 5000. Delivery is left to sendNotification.
     */
    public void send() {
        Notification notification = new AttributeChangeNotification(this,
                                                                    numberHeartbeats,
                                                                    artTimeMilli,
                                                                    "newHeartbeat",
                                                                    destination,
                                                                    "newHeartbeat",
                                                                    "1", "2");
        // Attaches a fresh map built on this call, so later updates to this object do not alter a
        // notification already sent.
        notification.setUserData(getValueMap());
        this.sendNotification(notification);
    }

    /**
     * Puts all 28 data fields under keys equal to their field names. Strings go in as they are,
     * including null and "", and long fields are autoboxed to Long, unlike the getters, which
     * return strings. Because the values are immutable, the map is a snapshot.
     */
    private HashMap<String, Object> getValueMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("destination", destination);
        map.put("destinationType", destinationType);
        map.put("numberHeartbeats", numberHeartbeats);


        map.put("creationTime", creationTime);
        map.put("replicatorId", replicatorId);
        map.put("nucleusId", nucleusId);
        map.put("oldestItem", oldestItem);
        map.put("newestItem", newestItem);
        map.put("numberUows", numberUows);
        map.put("numberMessages", numberMessages);
        map.put("numberBytes", numberBytes);
        map.put("maxMessages", maxMessages);
        map.put("maxBytes", maxBytes);
        map.put("infoTime", infoTime);

        map.put("latency", latency);
        map.put("artTime", artTime);
        map.put("eventId", eventId);
        map.put("writtenToSlog", writtenToSlog);
        map.put("readFromSlog", readFromSlog);
        map.put("processingTime", processingTime);
        map.put("slogTime", slogTime);

        map.put("artTimeMilli", artTimeMilli);

        map.put("ctimeMilli",ctimeMilli );
        map.put("hbtoMilli", hbtoMilli);
        map.put("hbtnMilli", hbtnMilli);
        map.put("hbtmMilli", hbtmMilli);
        map.put("hsdwMilli", hsdwMilli);
        map.put("hsdrMilli", hsdrMilli);

        return map;
    }

    /**
     * Maps null to "" so date fields never hold null once their setter has run.
     */
    private String getDateString(Date date) {
        return(date!=null?format.format(date):"");
    }


    /* DynamicMBean */
    private MBeanInfo dMBeanInfo = null;
    /**
     * One slot, filled by buildDynamicMBeanInfo.
     */
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    /**
     * One slot for the reset operation.
     */
    private MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
    /**
     * Lists the 28 attributes in the same order as getValueMap. Every one is declared as a
     * read-only java.lang.String, even those backed by long fields.
     */
    static private MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("destination", "java.lang.String", "Destination Name.", true, false, false),
        new MBeanAttributeInfo("destinationType", "java.lang.String", "Destination Type.", true, false, false),
        new MBeanAttributeInfo("numberHeartbeats", "java.lang.String", "Total Number of Heartsbeats.", true, false, false),
        new MBeanAttributeInfo("creationTime", "java.lang.String", "Time the URBS was created.", true, false, false),
        new MBeanAttributeInfo("replicatorId", "java.lang.String", "Replicator ID.", true, false, false),
        new MBeanAttributeInfo("nucleusId", "java.lang.String", "Nucleus ID.", true, false, false),
        new MBeanAttributeInfo("oldestItem", "java.lang.String", "Timestamp when oldest item was created that is in messaging queue.",
                true, false, false),
        new MBeanAttributeInfo("newestItem", "java.lang.String", "Timestamp when newest item was created that is in messaging queue.",
                true, false, false),
        new MBeanAttributeInfo("numberUows", "java.lang.String", "Current number of UOWs on queue.", true, false, false),
        new MBeanAttributeInfo("numberMessages", "java.lang.String", "Current number of messages on queue.", true, false, false),
        new MBeanAttributeInfo("numberBytes", "java.lang.String", "Current number of bytes on queue.", true, false, false),
        new MBeanAttributeInfo("maxMessages", "java.lang.String", "Max. value of messages in one UOW.", true, false, false),
        new MBeanAttributeInfo("maxBytes", "java.lang.String", "Max. value of bytes in one UOW.", true, false, false),
        new MBeanAttributeInfo("infoTime", "java.lang.String", "Timestamp when ETB info obtained.", true, false, false),
        new MBeanAttributeInfo("latency", "java.lang.String", "Heartbeat Latency.", true, false, false),
        new MBeanAttributeInfo("artTime", "java.lang.String", "Time when message arrives at ART.", true, false, false),
        new MBeanAttributeInfo("eventId", "java.lang.String", "Event Identification.", true, false, false),
        new MBeanAttributeInfo("writtenToSlog", "java.lang.String", "Timestamp when heartbeat was written to SLOG.", true, false, false),
        new MBeanAttributeInfo("readFromSlog", "java.lang.String", "Timestamp when heartbeat was read from SLOG.", true, false, false),
        new MBeanAttributeInfo("processingTime", "java.lang.String", "Heartbeat processing time.", true, false, false),
        new MBeanAttributeInfo("slogTime", "java.lang.String", "Time on SLOG.", true, false, false),
        new MBeanAttributeInfo("artTimeMilli", "java.lang.String", "artTime in milliseconds.", true, false, false),
        new MBeanAttributeInfo("ctimeMilli", "java.lang.String", "CTime time in milliseconds.", true, false, false),
        new MBeanAttributeInfo("hbtoMilli", "java.lang.String", "HBTO time in milliseconds.", true, false, false),
        new MBeanAttributeInfo("hbtnMilli", "java.lang.String", "HBTN time in milliseconds.", true, false, false),
        new MBeanAttributeInfo("hbtmMilli", "java.lang.String", "HBTM time in milliseconds.", true, false, false),
        new MBeanAttributeInfo("hsdwMilli", "java.lang.String", "HSDW time in milliseconds.", true, false, false),
        new MBeanAttributeInfo("hsdrMilli", "java.lang.String", "HSDR time in milliseconds.", true, false, false)
    };
    private String dClassName = getClass().getName();
    private String dDescription = "Heartbeats.";

    /**
     * This class declares one public constructor, so constructors[0] is HeartbeatConfig(String).
     * The parameter signature comes from that Constructor object, not from the description text.
     */
    private void buildDynamicMBeanInfo() {
        Constructor<?>[] constructors = this.getClass().getConstructors();
        dConstructors[0] = new MBeanConstructorInfo(
            "Stats(): Constructs a Stats Mbean object", constructors[0]
        );
        // MBeanOperationInfo treats a null parameter array as empty, which declares reset with no
        // arguments.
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
     * Returns the metadata built in the constructor; it is never rebuilt.
     */
    @Override
    public MBeanInfo getMBeanInfo() {
      return dMBeanInfo;
    }
}
