package com.zallador.ada.reptor.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.config.ConnectorBrokerConfig;
import com.zallador.ada.reptor.source.SourceMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorBrokerRuntimeTest {

	@Rule
	public TemporaryFolder spool = new TemporaryFolder();

	private ConnectorBrokerRuntime runtime = new ConnectorBrokerRuntime();

	private File serviceDir;

	// Starts a broker source on the spool stand-in, and drops one unit of work as a user would.
	private void start(String singleConversation, String... messages) throws Exception {
		System.setProperty("entirex.spool", spool.getRoot().getPath());
		ConnectorBrokerConfig config = new ConnectorBrokerConfig("EtbTest");
		config.CtxDescription = "EtbTest";
		config.EtbId = "localhost:1971";
		config.EtbServiceIn = "$USERNAME/SRV/IN";
		config.EtbWaittime = "1S";
		config.EtbSingleConversationMode = singleConversation;
		runtime.setConfig(config);
		runtime.startProcessing();
		assertTrue(runtime.init(null, "RECEIVE", false));
		serviceDir = new File(spool.getRoot(), "localhost:1971/" + System.getProperty("user.name").toUpperCase() + "/SRV/IN");
		File uow = new File(serviceDir, ".new");
		assertTrue(uow.mkdir());
		for (int i = 0; i < messages.length; i++) {
			Files.write(new File(uow, String.valueOf(i + 1)).toPath(), messages[i].getBytes());
		}
		assertTrue(uow.renameTo(new File(serviceDir, "0001")));
	}

	@After
	public void tearDown() {
		runtime.close();
		System.clearProperty("entirex.spool");
	}

	@Test
	public void deliversUnitOfWorkAndCommitRemovesIt() throws Exception {
		start("false", "ART241Mfirst", "ART241Msecond");
		SourceMessage first = runtime.receive();
		assertArrayEquals("ART241Mfirst".getBytes(), first.getByteMessage());
		assertTrue(first.hasNextMessage());
		SourceMessage last = runtime.receive();
		assertArrayEquals("ART241Msecond".getBytes(), last.getByteMessage());
		assertFalse(last.hasNextMessage());
		runtime.commit();
		assertEquals(0, serviceDir.list().length);
	}

	@Test
	public void singleConversationRollbackPutsUnitOfWorkBack() throws Exception {
		start("true", "ART241Monly");
		SourceMessage only = runtime.receive();
		assertArrayEquals("ART241Monly".getBytes(), only.getByteMessage());
		assertFalse(only.hasNextMessage());
		assertTrue(runtime.rollback());
		assertArrayEquals(new String[] { "0001" }, serviceDir.list());
		assertNull(runtime.receive());
	}
}
