package com.zallador.ada.reptor.connector;

import static com.zallador.ada.reptor.binmessage.BinaryMainTest.concat;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbd;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbf;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbh;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbr;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.binmessage.BinaryMainTest;
import com.zallador.ada.reptor.config.ConnectorFileConfig;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorFileRuntime2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedBase;

	@After
	public void restoreBase() {
		BinaryMainTest.restoreCatalinaBase(savedBase);
	}

	// A binary URB file, then an XML file: each unit is received once, committed as ConnectorThread does.
	@Test
	public void binaryFileGivesUrbfXmlThenRecordsOnce() throws Exception {
		savedBase = BinaryMainTest.useCatalinaBase(tmp.getRoot());
		File dir = tmp.newFolder("in");
		File bin = new File(dir, "emp.bin");
		Files.write(bin.toPath(), concat(urbh(), urbf(), urbr(100), urbd("SMITH", 5000), urbr(101), urbd("JONES", 7000), urbt()));
		assertTrue(bin.setLastModified(System.currentTimeMillis() - 60000));
		Files.write(new File(dir, "next.xml").toPath(), "<TransactionPart Sub='S' Part='1' Id=''><TransactionEnd DBID='3'/></TransactionPart>".getBytes("UTF-8"));
		ConnectorFileConfig config = new ConnectorFileConfig("FileTest");
		config.CtxDescription = "FileTest";
		config.FileDirectory = dir.getPath();
		ConnectorFileRuntime2 runtime = new ConnectorFileRuntime2();
		runtime.setConfig(config);
		runtime.startProcessing();
		runtime.init(null, "RECEIVE", false);

		String xml = new String(runtime.receive().getByteMessage(), "UTF-8");
		assertTrue(xml, xml.startsWith("<TransactionPart ") && xml.endsWith("</TransactionPart>"));
		assertTrue(xml, xml.contains("<Event File='EMPLOYEES' Op='Create' Time='' FNR='7'>"));
		assertTrue(xml, xml.contains("<Field name='NAME' sn='AA'") && xml.contains("<Field name='SALARY' sn='AB'"));
		assertTrue(xml, xml.contains("<TransactionEnd DBID='12'"));
		runtime.commit();

		SourceMessageBinary data = (SourceMessageBinary) runtime.receive();
		assertEquals(12, data.getDatabaseNumber());
		assertEquals(7, data.getLoaderFileNumber());
		assertTrue(data.isForceCommit());
		assertEquals(2, data.getList().size());
		AdabasObject first = data.getList().get(0).getAdabasObject();
		AdabasObject second = data.getList().get(1).getAdabasObject();
		assertEquals(100L, first.evaluateValue("ISN"));
		assertEquals("SMITH", first.evaluateValue("NAME"));
		assertEquals(5000L, first.evaluateValue("SALARY"));
		assertEquals(101L, second.evaluateValue("ISN"));
		assertEquals("JONES", second.evaluateValue("NAME"));
		assertEquals(7000L, second.evaluateValue("SALARY"));
		runtime.commit();

		SourceMessage next = runtime.receive();
		assertFalse(next instanceof SourceMessageBinary);
		assertTrue(new String(next.getByteMessage(), "UTF-8").contains("DBID='3'"));
	}
}
