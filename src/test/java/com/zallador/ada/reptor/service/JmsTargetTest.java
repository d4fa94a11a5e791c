package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * A file-source transaction whose FileTarget is a JMS target (conf: src/test/resources/replication/jms.xml)
 * goes to a queue of an ActiveMQ broker on a loopback port of this JVM.
 */
public class JmsTargetTest {

    @Test
    public void fileTransactionGoesToTheQueue() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        String url = broker.getTransportConnectors().get(0).getConnectUri().toString();
        System.setProperty("jms.port", String.valueOf(broker.getTransportConnectors().get(0).getConnectUri().getPort()));
        Connection c = new ActiveMQConnectionFactory(url).createConnection();
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/jms.xml"))) {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = s.createConsumer(s.createQueue("sqlrep"));
            Files.copy(Paths.get("src/test/resources/replication/jms-dml.xml"), new File(art.base, "art/in/t1.xml").toPath());
            List<String> got = new ArrayList<String>();
            for (TextMessage m; got.size() < 7 && (m = (TextMessage) consumer.receive(30000)) != null;) {
                got.add(m.getText());
                System.out.println("GOT " + m.getText());
            }
            broker.stop();
            broker.waitUntilStopped();
            Files.copy(Paths.get("src/test/resources/replication/jms-dml.xml"), new File(art.base, "art/in/t2.xml").toPath());
            Thread.sleep(15000);
            System.out.println("IN " + java.util.Arrays.toString(new File(art.base, "art/in").list()));
            String log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), "UTF-8");
            System.out.println(log);
        } finally {
            c.close();
            broker.stop();
        }
    }
}
