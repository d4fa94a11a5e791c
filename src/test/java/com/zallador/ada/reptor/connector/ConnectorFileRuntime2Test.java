/*
 * Feeds ConnectorFileRuntime2 directories of binary and XML files and checks each unit that
 * receive returns, committing after each one as a caller would. Binary files are built from the
 * BinaryMainTest record helpers, so the tests that use them move catalina.base to a temporary
 * folder, and it is restored after each test. The cases cover a URBF becoming a Create event,
 * records arriving as one binary unit, a record boundary and a UTF-8 character split by the
 * 65536-byte reads, an empty file and an unreadable one.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorFileRuntime2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null in tests that do not move catalina.base, so restoreBase then clears the property.
	 */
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
		// Two records, ISN 100 and 101, follow the file definition, then a trailer.
		Files.write(bin.toPath(), concat(urbh(), urbf(), urbr(100), urbd("SMITH", 5000), urbr(101), urbd("JONES", 7000), urbt()));
		// setLastModified returns false where it cannot set the time, so the call is asserted.
		assertTrue(bin.setLastModified(System.currentTimeMillis() - 60000));
		Files.write(new File(dir, "next.xml").toPath(), "<TransactionPart Sub='S' Part='1' Id=''><TransactionEnd DBID='3'/></TransactionPart>".getBytes("UTF-8"));
		ConnectorFileRuntime2 runtime = start(dir);

		// The first unit is the URBF rendered as XML, with the file name, file number and fields
		// taken from urbf.
		String xml = new String(runtime.receive().getByteMessage(), "UTF-8");
		assertTrue(xml, xml.startsWith("<TransactionPart ") && xml.endsWith("</TransactionPart>"));
		assertTrue(xml, xml.contains("<Event File='EMPLOYEES' Op='Create' Time='' FNR='7'>"));
		assertTrue(xml, xml.contains("<Field name='NAME' sn='AA'") && xml.contains("<Field name='SALARY' sn='AB'"));
		assertTrue(xml, xml.contains("<TransactionEnd DBID='12'"));
		runtime.commit();

		// The second unit holds both records, typed by the URBF fields: ISN and the binary SALARY
		// come back as long, NAME as text without its blank padding.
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

		// After the binary file's units are committed, the XML file comes next as an ordinary
		// message.
		SourceMessage next = runtime.receive();
		assertFalse(next instanceof SourceMessageBinary);
		assertTrue(new String(next.getByteMessage(), "UTF-8").contains("DBID='3'"));
	}

	// The first 65536 bytes (one channel read) end exactly after record 691; the 10 records after them
	// belong to the same file. The file is marked done only once its data unit is committed.
	@Test
	public void binaryFileWithRecordEndingAtReadBoundaryGivesAllRecords() throws Exception {
		savedBase = BinaryMainTest.useCatalinaBase(tmp.getRoot());
		File dir = tmp.newFolder("in");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(concat(urbh(), urbf()));
		// Fifteen 112-byte trailers pad the start: 64 + 220 + 15 × 112 = 1964 bytes, and 65536 −
		// 1964 = 63572 = 691 × 92, each record pair being a 48-byte URBR and a 44-byte URBD.
		for (int i = 0; i < 15; i++) out.write(urbt());
		for (int i = 0; i < 701; i++) out.write(concat(urbr(i + 1), urbd("EMP" + i, i)));
		out.write(urbt());
		byte[] bytes = out.toByteArray();
		// Confirms that record 692 starts at the first byte of the second read.
		assertEquals("URBR", new String(bytes, 65536, 4, "cp037"));
		File bin = new File(dir, "emp.bin");
		Files.write(bin.toPath(), bytes);
		ConnectorFileRuntime2 runtime = start(dir);

		assertTrue(new String(runtime.receive().getByteMessage(), "UTF-8").contains("<TransactionEnd DBID='12'"));
		runtime.commit();
		SourceMessageBinary data = (SourceMessageBinary) runtime.receive();
		assertEquals(701, data.getList().size());
		assertEquals("EMP700", data.getList().get(700).getAdabasObject().evaluateValue("NAME"));
		// The test reads a last-modified time of 0 as the done mark, which must not appear before
		// commit.
		assertTrue("file marked done before its data unit is committed", bin.lastModified() != 0);
		runtime.commit();
	}

	// An empty file, then an XML file whose 'Ü' has its first byte last in the first 65536-byte read.
	@Test
	public void emptyFileIsPassedOverAndUtf8CharacterAcrossReadsArrivesWhole() throws Exception {
		File dir = tmp.newFolder("in");
		File empty = new File(dir, "empty.xml");
		// Both calls return true only on success, so a false from either fails here.
		assertTrue(empty.createNewFile() && empty.setLastModified(System.currentTimeMillis() - 60000));
		String head = "<TransactionPart Sub='S' Part='1' Id=''><E File='EMP' Op='Insert' ISN='1'><F ei='AA' ai='";
		// All ASCII, so 65535 characters are 65535 bytes; the two-byte UTF-8 'Ü' then starts at
		// byte 65535, the last byte of the first read.
		StringBuilder value = new StringBuilder();
		while (head.length() + value.length() < 65535) value.append('M');
		String xml = head + value + "\u00dcLLER'/></E><TransactionEnd DBID='3'/></TransactionPart>";
		Files.write(new File(dir, "next.xml").toPath(), xml.getBytes("UTF-8"));
		ConnectorFileRuntime2 runtime = start(dir);

		SourceMessage next = runtime.receive();
		assertTrue("the file source stopped at the empty file", next != null);
		// The whole file comes back unchanged, with 'Ü' decoded intact.
		assertEquals(xml, new String(next.getByteMessage(), "UTF-8"));
	}

	// A file whose header is neither XML, binary nor a block header ends receive as an error, not a message.
	@Test
	public void unreadableFileIsCountedAsExceptionNotMessage() throws Exception {
		File dir = tmp.newFolder("in");
		Files.write(new File(dir, "bad.xml").toPath(), "hello, this is not a transaction".getBytes("UTF-8"));
		ConnectorFileRuntime2 runtime = start(dir);

		// receive gives null, and the metrics count the file as one exception and no message; both
		// counters are strings.
		assertEquals(null, runtime.receive());
		assertEquals("0", runtime.oLogger.oMetrics.getFileNumMsgs());
		assertEquals("1", runtime.oLogger.oMetrics.getFileNumExceptions());
	}

	/**
	 * Config first, then startProcessing, then init for receiving; the result of init is not
	 * checked here.
	 */
	private ConnectorFileRuntime2 start(File dir) {
		ConnectorFileConfig config = new ConnectorFileConfig("FileTest");
		config.CtxDescription = "FileTest";
		config.FileDirectory = dir.getPath();
		ConnectorFileRuntime2 runtime = new ConnectorFileRuntime2();
		runtime.setConfig(config);
		runtime.startProcessing();
		runtime.init(null, "RECEIVE", false);
		return runtime;
	}
}
