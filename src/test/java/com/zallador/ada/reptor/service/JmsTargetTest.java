/*
 * Starts an in-memory ActiveMQ broker on a free loopback port, runs the engine from jms.xml, drops
 * a transaction file into the file source and reads the resulting text messages from the queue
 * sqlrep. The test checks the message bodies in order, the JMS metrics and the log. It then stops
 * the broker and confirms that processing one more transaction through ReptorProcess reports FAIL.
 */
package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.JMSMetricsConfig;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * A file-source transaction whose FileTarget is the JMS target of src/test/resources/replication/jms.xml
 * goes to a queue of an ActiveMQ broker on a loopback port of this JVM.
 */
public class JmsTargetTest {

    @Test
    public void fileTransactionIsSentToTheQueueAndFailsWhenTheBrokerIsDown() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system pick a free port. The chosen port is read back from the connector
        // and published as the jms.port property before the engine starts.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        System.setProperty("jms.port", String.valueOf(broker.getTransportConnectors().get(0).getConnectUri().getPort()));
        Connection c = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getConnectUri()).createConnection();
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/jms.xml"))) {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = s.createConsumer(s.createQueue("sqlrep"));
            Files.copy(Paths.get("src/test/resources/replication/jms-dml.xml"), new File(art.base, "art/in/t1.xml").toPath());
            List<String> got = new ArrayList<String>();
            // Reads at most 9 messages, the length of the expected list, waiting up to 30 s for
            // each. A null from receive ends the loop early, so the comparison shows what did
            // arrive.
            for (TextMessage m; got.size() < 9 && (m = (TextMessage) consumer.receive(30000)) != null;) {
                got.add(m.getText());
            }
            // the engine hands each event on as a transaction of its own, each followed by its end message
            String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><artdocument version=\"1\" committed=\"20240101120000\"><method>";
            String et = doc + "ET</method></artdocument>";
            // Values are escaped in the bodies: & becomes &amp;, and a character outside the basic
            // range is written as a numeric character reference.
            assertEquals(Arrays.asList(
                    doc + "insert</method><tableName>STAFF</tableName><fields><field name=\"PERSONNEL-ID\" value=\"P1\"/>"
                            + "<field name=\"ISN\" value=\"1\"/><field name=\"NAME\" value=\"SMITH &amp; SONS\"/></fields></artdocument>", et,
                    doc + "update</method><tableName>STAFF</tableName><fields><field name=\"PERSONNEL-ID\" value=\"P1\" />"
                            + "<field name=\"ISN\" value=\"1\" /><field name=\"NAME\" value=\"JONES &#128512;\" /></fields></artdocument>", et,
                    doc + "delete</method><tableName>STAFF</tableName><fields><field name=\"PERSONNEL-ID\" value=\"P1\" /></fields></artdocument>", et,
                    // a populate first deletes the row by its key, then sends it whole
                    doc + "delete</method><tableName>STAFF</tableName><fields><field name=\"PERSONNEL-ID\" value=\"P2\" /></fields></artdocument>",
                    doc + "update</method><tableName>STAFF</tableName><fields><field name=\"PERSONNEL-ID\" value=\"P2\" />"
                            + "<field name=\"ISN\" value=\"2\" /><field name=\"NAME\" value=\"BROWN\" /></fields></artdocument>", et),
                    got);
            JMSMetricsConfig metrics = (JMSMetricsConfig) BaseMetricsConfig.getMetricsByName("/target/jms1");
            // The counters of the metrics registered as /target/jms1 are compared as one string in
            // the order inserts/updates/deletes.
            assertEquals("2/1/1", metrics.getJMSNumInserts() + "/" + metrics.getJMSNumUpdates() + "/" + metrics.getJMSNumDeletes());
            String log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), "UTF-8");
            assertTrue(log, log.contains("JMS State                : Active"));

            // With the connection closed and the broker fully stopped, a one-event Delete
            // transaction for target jms1 is built by hand and run through
            // ReptorProcess.processData, which must return FAIL.
            c.close();
            broker.stop();
            broker.waitUntilStopped();
            TransactionPart part = new TransactionPart();
            part.setSub("");
            part.setTarget("jms1");
            Event event = new Event();
            event.setOp("Delete");
            event.setFile("STAFF");
            FieldAttribute key = new FieldAttribute();
            key.setName("PERSONNEL-ID");
            key.setBi("P1");
            key.setKey("pk");
            event.getField().add(key);
            part.getEvent().add(event);
            part.setTransactionEnd(new TransactionEnd());
            part.getTransactionEnd().setCommitted("20240101120001");
            assertEquals("FAIL", new ReptorProcess().processData(new TransactionPart[] { part }, new PerfInfo()));
        } finally {
            // Runs even when an assertion fails, so the broker does not outlive the test; closing
            // an already closed JMS connection does nothing.
            c.close();
            broker.stop();
        }
    }
}
