/*
 * Runs the broker connector end to end and on its own, with broker queues kept as directories in a
 * spool folder named by the entirex.spool property. The first test starts an embedded engine from
 * a configuration file and sends units of work to the ART/BRK/IN service. It polls the spool until
 * the source has taken them, then checks the rows in a local PostgreSQL database and an INIT reply
 * under ART/BRK/OUT. The second test drives ConnectorBrokerRuntime directly through setConfig,
 * startProcessing and init before receive, and checks that rollback leaves the message queued.
 */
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorBrokerRuntimeTest {

	@Rule
	public TemporaryFolder spool = new TemporaryFolder();

	/**
	 * Create event carrying the field metadata from which the BRKT table is built, with ID as the
	 * primary key.
	 */
	private static final String CREATE = "<TransactionPart Sub='' Prefix='N' Part='1' Id=''>"
			+ "<Event File='BRKT' Op='Create' Time='' FNR='21'>"
			+ "<Field name='ID' sn='AA' ei='1' fmt='string' prc='0' len='8' key='pk'/>"
			+ "<Field name='NAME' sn='AB' ei='2' fmt='string' prc='0' len='20'/></Event>"
			+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

	/**
	 * Insert of ISN 1 with a non-ASCII name, showing that the text survives UTF-8 transport and
	 * the database round trip.
	 */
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
		// Set before the broker is used, so queue files land in this test's temporary folder.
		System.setProperty("entirex.spool", spool.getRoot().getPath());
		EmbeddedArt art = null;
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
				Statement st = c.createStatement()) {
			art = EmbeddedArt.start(new File("src/test/resources/replication/broker.xml"));
			// Removes a table left by an earlier run, so the Create event builds BRKT afresh.
			st.execute("DROP TABLE IF EXISTS \"BRKT\"");
			art.awaitEngines();
			Broker broker = new Broker("localhost:1971", "TEST", "TEST", Integer.MAX_VALUE);
			broker.logon();
			UnitofWork uow = new UnitofWork(new BrokerService(broker, "ART/BRK/IN"));
			// Each message is the seven-character ART241M tag followed by the transaction XML in
			// UTF-8; commit releases both as one unit of work.
			uow.send(new BrokerMessage(("ART241M" + CREATE).getBytes(StandardCharsets.UTF_8)));
			uow.send(new BrokerMessage(("ART241M" + INSERT).getBytes(StandardCharsets.UTF_8)));
			uow.commit();
			File in = new File(spool.getRoot(), "localhost:1971/ART/BRK/IN");
			// Polls up to 150 times at 100 ms, about 15 seconds, until the source has emptied the
			// service queue.
			for (int i = 0; i < 150 && in.list().length > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, in.list().length);
			try (ResultSet rs = st.executeQuery("SELECT \"NAME\" FROM \"BRKT\" WHERE \"ID\" = 'B1'")) {
				assertTrue(rs.next());
				// trim lets the value come back padded to the 20-character field length.
				assertEquals("M\u00dcLLER", rs.getString(1).trim());
			}
			// an ART241X block (code page 4091, UTF-8) longer than one broker message comes as 32767 bytes and the rest
			StringBuilder inserts = new StringBuilder();
			for (int i = 0; i < 150; i++) {
				inserts.append(INSERT.replace("B1", "X" + i).replace("M\u00dcLLER", "MILLER"));
			}
			byte[] payload = inserts.toString().getBytes(StandardCharsets.UTF_8);
			// Block header of 15 bytes: the 7-byte ART241X tag, then code page 4091 and the
			// payload length as big-endian ints, ahead of the UTF-8 payload.
			byte[] block = ByteBuffer.allocate(15 + payload.length).put("ART241X".getBytes(StandardCharsets.US_ASCII))
					.putInt(4091).putInt(payload.length).put(payload).array();
			uow = new UnitofWork(new BrokerService(broker, "ART/BRK/IN"));
			// Split at 32767 bytes: the first message carries the header and the start of the
			// payload, the second the rest, both in one unit of work.
			uow.send(new BrokerMessage(Arrays.copyOf(block, 32767)));
			uow.send(new BrokerMessage(Arrays.copyOfRange(block, 32767, block.length)));
			uow.commit();
			for (int i = 0; i < 150 && in.list().length > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, in.list().length);
			try (ResultSet rs = st.executeQuery("SELECT count(*) FROM \"BRKT\" WHERE \"NAME\" = 'MILLER'")) {
				assertTrue(rs.next());
				// All 150 inserts from the split block are applied, so the source joined both
				// messages before parsing.
				assertEquals(150, rs.getInt(1));
			}
			// a C5 INIT transaction is answered with an initial-state reply unit of work under EtbServiceOut
			uow = new UnitofWork(new BrokerService(broker, "ART/BRK/IN"));
			uow.send(new BrokerMessage(("ART241M" + INIT).getBytes(StandardCharsets.UTF_8)));
			uow.commit();
			File out = new File(spool.getRoot(), "localhost:1971/ART/BRK/OUT");
			// list returns null while the OUT directory does not exist yet, so both cases mean
			// that no reply has arrived.
			for (int i = 0; i < 150 && (out.list() == null || out.list().length == 0); i++) {
				Thread.sleep(100);
			}
			assertEquals(0, in.list().length);
			String[] replies = out.list();
			assertEquals(1, replies.length);
			// Each reply unit is a directory whose first message is the file named 1.
			byte[] reply = Files.readAllBytes(new File(out, replies[0] + "/1").toPath());
			assertEquals("URBH", new String(reply, 0, 4, StandardCharsets.US_ASCII));
		} finally {
			// Closes even when an assertion fails, then clears the property so other tests do not
			// share the spool.
			stop(art);
			System.clearProperty("entirex.spool");
		}
	}

	// Bounded, so that a source thread that never returns from a receive fails the test instead of hanging the JVM.
	private static void stop(EmbeddedArt art) throws Exception {
		// Runs close on a daemon thread, which cannot keep the JVM alive; get throws a
		// TimeoutException after 60 seconds and so fails the test.
		FutureTask<Void> close = new FutureTask<>(() -> {
			if (art != null) art.close();
			return null;
		});
		Thread thread = new Thread(close);
		thread.setDaemon(true);
		thread.start();
		close.get(60, TimeUnit.SECONDS);
	}

	// A backout in single conversation mode puts the unit of work back, and the source receives no more.
	@Test
	public void singleConversationRollbackPutsUnitOfWorkBack() throws Exception {
		System.setProperty("entirex.spool", spool.getRoot().getPath());
		ConnectorBrokerRuntime runtime = new ConnectorBrokerRuntime();
		ConnectorBrokerConfig config = new ConnectorBrokerConfig("EtbTest");
		config.CtxDescription = "EtbTest";
		config.EtbId = "localhost:1971";
		// $USERNAME resolves to the upper-cased user.name, as the spool path built below shows.
		config.EtbServiceIn = "$USERNAME/SRV/IN";
		// A one-second wait lets the final receive return null instead of blocking.
		config.EtbWaittime = "1S";
		config.EtbSingleConversationMode = "true";
		try {
			runtime.setConfig(config);
			runtime.startProcessing();
			assertTrue(runtime.init(null, "RECEIVE", false));
			File serviceDir = new File(spool.getRoot(), "localhost:1971/" + System.getProperty("user.name").toUpperCase() + "/SRV/IN");
			// A file in the service directory is a queued message, here the ART241M tag with a
			// short body.
			Files.write(new File(serviceDir, "0001").toPath(), "ART241Monly".getBytes());
			SourceMessage only = runtime.receive();
			assertArrayEquals("ART241Monly".getBytes(), only.getByteMessage());
			assertFalse(only.hasNextMessage());
			// Backing out the received unit must leave file 0001 in the queue, yet the next
			// receive still gets nothing.
			assertTrue(runtime.rollback());
			assertArrayEquals(new String[] { "0001" }, serviceDir.list());
			assertNull(runtime.receive());
		} finally {
			runtime.close();
			System.clearProperty("entirex.spool");
		}
	}
}
