package com.zallador.ada.reptor.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;
import com.zallador.ada.reptor.config.ConnectorBrokerConfig;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.entirex.aci.Broker;
import com.zallador.entirex.aci.BrokerMessage;
import com.zallador.entirex.aci.BrokerService;
import com.zallador.entirex.aci.UnitofWork;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorBrokerRuntimeTest {

	@Rule
	public TemporaryFolder spool = new TemporaryFolder();

	private static final String CREATE = "<TransactionPart Sub='' Prefix='N' Part='1' Id=''>"
			+ "<Event File='BRKT' Op='Create' Time='' FNR='21'>"
			+ "<Field name='ID' sn='AA' ei='1' fmt='string' prc='0' len='8' key='pk'/>"
			+ "<Field name='NAME' sn='AB' ei='2' fmt='string' prc='0' len='20'/></Event>"
			+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

	private static final String INSERT = "<TransactionPart Sub='' Prefix='N' Part='1' Id=''>"
			+ "<Event File='BRKT' Op='Insert' ISN='1' FNR='21'>"
			+ "<Field name='ID' ai='B1' fmt='string' len='8' key='pk'/>"
			+ "<Field name='NAME' ai='M\u00dcLLER' fmt='string' len='20'/></Event>"
			+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

	private static final String INIT = "<TransactionPart Sub='' Prefix='N' Part='1' Id=''>"
			+ "<C5 Op='INIT' DBID='12' FNR='21' State='IS1' Sub='' File='BRKT'/>"
			+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

	// A unit of work sent as UrbInstEtb does reaches PostgreSQL through the engine and is gone after the commit.
	@Test
	public void unitOfWorkIsAppliedAndCommitted() throws Exception {
		System.setProperty("entirex.spool", spool.getRoot().getPath());
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
				Statement st = c.createStatement();
				EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/broker.xml"))) {
			st.execute("DROP TABLE IF EXISTS \"BRKT\"");
			art.awaitEngines();
			Broker broker = new Broker("localhost:1971", "TEST", "TEST", Integer.MAX_VALUE);
			broker.logon();
			UnitofWork uow = new UnitofWork(new BrokerService(broker, "ART/BRK/IN"));
			uow.send(new BrokerMessage(("ART241M" + CREATE).getBytes(StandardCharsets.UTF_8)));
			uow.send(new BrokerMessage(("ART241M" + INSERT).getBytes(StandardCharsets.UTF_8)));
			uow.commit();
			File in = new File(spool.getRoot(), "localhost:1971/ART/BRK/IN");
			for (int i = 0; i < 150 && in.list().length > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, in.list().length);
			try (ResultSet rs = st.executeQuery("SELECT \"NAME\" FROM \"BRKT\" WHERE \"ID\" = 'B1'")) {
				assertTrue(rs.next());
				assertEquals("M\u00dcLLER", rs.getString(1).trim());
			}
			// a C5 INIT transaction is answered with an initial-state reply unit of work under EtbServiceOut
			uow = new UnitofWork(new BrokerService(broker, "ART/BRK/IN"));
			uow.send(new BrokerMessage(("ART241M" + INIT).getBytes(StandardCharsets.UTF_8)));
			uow.commit();
			File out = new File(spool.getRoot(), "localhost:1971/ART/BRK/OUT");
			for (int i = 0; i < 150 && (out.list() == null || out.list().length == 0); i++) {
				Thread.sleep(100);
			}
			assertEquals(0, in.list().length);
			String[] replies = out.list();
			assertEquals(1, replies.length);
			byte[] reply = Files.readAllBytes(new File(out, replies[0] + "/1").toPath());
			assertEquals("URBH", new String(reply, 0, 4, StandardCharsets.US_ASCII));
		} finally {
			System.clearProperty("entirex.spool");
		}
	}

	// A backout in single conversation mode puts the unit of work back, and the source receives no more.
	@Test
	public void singleConversationRollbackPutsUnitOfWorkBack() throws Exception {
		System.setProperty("entirex.spool", spool.getRoot().getPath());
		ConnectorBrokerRuntime runtime = new ConnectorBrokerRuntime();
		ConnectorBrokerConfig config = new ConnectorBrokerConfig("EtbTest");
		config.CtxDescription = "EtbTest";
		config.EtbId = "localhost:1971";
		config.EtbServiceIn = "$USERNAME/SRV/IN";
		config.EtbWaittime = "1S";
		config.EtbSingleConversationMode = "true";
		try {
			runtime.setConfig(config);
			runtime.startProcessing();
			assertTrue(runtime.init(null, "RECEIVE", false));
			File serviceDir = new File(spool.getRoot(), "localhost:1971/" + System.getProperty("user.name").toUpperCase() + "/SRV/IN");
			Files.write(new File(serviceDir, "0001").toPath(), "ART241Monly".getBytes());
			SourceMessage only = runtime.receive();
			assertArrayEquals("ART241Monly".getBytes(), only.getByteMessage());
			assertFalse(only.hasNextMessage());
			assertTrue(runtime.rollback());
			assertArrayEquals(new String[] { "0001" }, serviceDir.list());
			assertNull(runtime.receive());
		} finally {
			runtime.close();
			System.clearProperty("entirex.spool");
		}
	}
}
