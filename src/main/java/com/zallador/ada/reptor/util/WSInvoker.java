/*
 * Receives one transaction part as XML text, unmarshals it with JAXB, hands it to ReptorProcess
 * and returns that result, or FAIL. When the transaction end carries committed and sent
 * timestamps, it also measures three latency spans around processing. It adds these, with message
 * size and count, to a metric per source, target and subscription. The metrics live in a static
 * map shared by all instances, while the unmarshaller, date format and XML factory belong to each
 * instance.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.config.LatencyMetricsConfig;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.PerfInfo;
import com.zallador.ada.reptor.service.ReptorProcess;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Define invoker service for SOAPless message flow

public class WSInvoker {
	private static final Logger logger = LogManager.getLogger(WSInvoker.class);
	/**
	 * Keyed by source.target.subscription; an entry is created once and kept for the life of the
	 * class.
	 */
	private static HashMap<String, LatencyMetricsConfig> latencyMetric = new HashMap<String, LatencyMetricsConfig>();
	
	private Unmarshaller unmarshaller;
	private SimpleDateFormat utcTimeFormat;
	private XMLInputFactory xmlInputFactory;
	
	public WSInvoker() throws Exception {
		// Matches the layout that getMilliFromString rebuilds, read as UTC once the zone is set
		// below.
		utcTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		
		try {
	        JAXBContext jaxbContext = JAXBContext.newInstance (TransactionPart.class );
	        unmarshaller = jaxbContext.createUnmarshaller();
		} catch (JAXBException e) {
			logger.error( MessageManager.getMessage("System.Stack", Define.stackTraceToString(e)));
			throw e;
		}
        
        utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // no DTDs or external entities in incoming messages
        xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}
	
	public String noSoapSend(String noAlias) {
		TransactionPart transactionPart;
		
		try {
			// The text is encoded as UTF-8 bytes and read through the restricted factory, so its
			// reader settings apply before JAXB sees the content.
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream( noAlias.getBytes(StandardCharsets.UTF_8) ));
			transactionPart = (TransactionPart) unmarshaller.unmarshal(reader);
		} catch (JAXBException | XMLStreamException e) {
			e.printStackTrace();
			return "FAIL";
		}
		
		if (transactionPart != null) {
			ReptorProcess reptor = null;
			String msg = null;
			PerfInfo perfInfo = null;
			String source = null;
			String target = null;
			String subscription = null;
			long tCommit = 0;
			long tArtStart = 0;
			long tArtEnd = 0;
			long tSent = 0;
			TransactionEnd transactionEnd = transactionPart.getTransactionEnd();
			String commit = null;
			String sent = null;
			
			if(transactionEnd != null) {
				commit = transactionEnd.getCommitted();
				sent = transactionEnd .getSent();
				// Timing starts only when both timestamps are present and non-empty; the same test
				// is repeated after processing to decide whether to record metrics.
				if (commit != null && sent != null && !commit.isEmpty() && !sent.isEmpty()) {
					tCommit = getMilliFromString(commit);
					tSent = getMilliFromString(sent);
					tArtStart = System.currentTimeMillis();
				}
			}

			try {
				perfInfo = new PerfInfo();
				perfInfo.setBackendStartTime(System.currentTimeMillis());
				reptor = new ReptorProcess();
				msg = reptor.processData(new TransactionPart[]{transactionPart}, perfInfo);
				perfInfo.setBackendEndTime(System.currentTimeMillis());
				// Source, target and subscription are copied out before the reference is cleared,
				// because the metric lookup below needs them.
				source = transactionPart.getSource();
				target = transactionPart.getTarget();
				subscription = transactionPart.getSub();
				transactionPart = null;
				
			} catch (Exception cause) {
				logger.error( MessageManager.getMessage("System.Cause", cause.getMessage()) );
				logger.error( MessageManager.getMessage("System.Stack", Define.stackTraceToString(cause)) );
				return "FAIL";
			}
			
			// Replicator latency is sent minus committed, middleware latency is arrival minus
			// sent, and target adapter latency is processing end minus arrival. Example: committed
			// 09:46:58.952 and sent 09:46:59.002 give 50 ms, and arrival at 09:46:59.010 gives 8
			// ms.
			if(transactionEnd != null && commit != null && sent != null && !commit.isEmpty() && !sent.isEmpty()) {
				tArtEnd = System.currentTimeMillis();
				
				LatencyMetricsConfig metric = getLatencyMetric(source, target, subscription);
				metric.incLatencyReplicator(tSent - tCommit);
				metric.incLatencyMiddleware(tArtStart - tSent);
				metric.incLatencyTargetAdapter(tArtEnd - tArtStart);
				// Counts characters of the XML string, not encoded bytes.
				metric.incMessageSize(noAlias.length());
				metric.incNumberMessages();
			}
			return msg;
		} else {
			return "FAIL";
		}
	}
	
	//
	// get milliseconds from a date-time-string
	//
	protected long getMilliFromString(String value)
	{
		// eg 2014-06-25T09:46:58.952Z
		long tempTime;
		
		try {
			// Values shorter than 23 characters give 0.
			if (value == null || value.length() <= 22)
				return 0;
			
			// Characters are taken from fixed positions and the separators are put back, so only
			// three fractional digits are kept; e.g. 2014-06-25T09:46:58.952123Z parses as
			// 2014-06-25T09:46:58.952Z.
			String utc = value.substring(0, 4) + // year
						 "-" +
						 value.substring(5, 7) + // month
						 "-" +
					 	 value.substring(8, 10) + // day
						 "T" +
						 value.substring(11, 13) + // hours
						 ":" +
						 value.substring(14, 16) + // minutes
						 ":" +
						 value.substring(17, 19) + // seconds
						 "." +
						 value.substring(20, 23) + // millis
						 "Z" ;
			
			tempTime = utcTimeFormat.parse(utc).getTime();
		} catch (ParseException e){
			// ignore -> return 0
			tempTime = 0;
		}
		
		return tempTime;
	}
	
	/**
	 * A combination seen for the first time gets a new metric, registered under /latency/ plus the
	 * key and cached, so each combination is registered once.
	 */
	private static LatencyMetricsConfig getLatencyMetric(String source, String target, String subscription) {
		String name = source + "." + target + "." + subscription;
		
		if (!latencyMetric.containsKey(name)) {
			LatencyMetricsConfig metric = new LatencyMetricsConfig(source, target, subscription);
			metric.registerMetrics(metric, "/latency/" + name);
			latencyMetric.put(name, metric);
		}
		return latencyMetric.get(name);
	}
}
