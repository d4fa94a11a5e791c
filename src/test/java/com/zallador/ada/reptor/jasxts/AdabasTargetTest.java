/*
 * Starts the program with the adabas.xml configuration, with a temporary folder as the database
 * folder. It checks that the start log shows file 20 of database 1 as Inactive. It then assembles
 * a binary URB file from the header, data and trailer builders of BinaryMainTest and the local
 * urbs and urbr builders, and drops it into art/in. It polls the journal written in the database
 * folder until the expected call sequence has arrived, and finally asks AdaAccess whether the
 * target is now Active.
 */
package com.zallador.ada.reptor.jasxts;

import static com.zallador.ada.reptor.binmessage.BinaryMainTest.concat;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbd;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbf;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbh;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A binary URB file put into the file source of src/test/resources/replication/adabas.xml goes to its
 * art/adabas target, the Adabas stand-in (stubs/) with database 1 in the folder ${adabas.db}.
 */
public class AdabasTargetTest {

	/**
	 * JUnit creates a fresh root per test and deletes it afterwards, so each run starts with an
	 * empty database folder and journal.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startShowsTargetAndUrbFileBecomesAdabasCalls() throws Exception {
		File db = tmp.getRoot();
		// Database 1 needs its own subfolder "1" under the folder named by adabas.db, and that
		// property is set before start so the configuration can resolve ${adabas.db}.
		new File(db, "1").mkdir();
		System.setProperty("adabas.db", db.getPath());
		try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/adabas.xml"))) {
			art.awaitEngines();
			String log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), "UTF-8");
			// (?s) lets the dots cross line ends, so the DBID/FNR/State block may sit anywhere in
			// the log; the log text is the failure message.
			assertTrue(log, log.matches("(?s).*DBID +: 1\\s+FNR +: 20\\s+State +: Inactive.*"));

			byte[] fcb = new byte[0x50];
			// The padded name is exactly 16 characters (9 letters, 7 blanks), written at offset
			// 0x40 of the 0x50-byte block.
			System.arraycopy("EMPLOYEES       ".getBytes("cp037"), 0, fcb, 0x40, 16);
			Files.write(new File(art.base, "t1.urb").toPath(), concat(urbh(), urbs(0x58, new byte[8], "AA,8,A%AB,4,B".getBytes("cp037")),
					urbs(0x57, fcb), urbf(), urbr(1, 'I'), urbd("SMITH", 5000), urbr(2, 'I'), urbd("JONES", 6000),
					urbr(1, 'U'), urbd("SMYTHE", 5100), urbr(2, 'D'), urbd("JONES", 6000), urbt()));
			// The file is written in the base folder and only then moved, so the input folder does
			// not get a half-written file.
			Files.move(new File(art.base, "t1.urb").toPath(), new File(art.base, "art/in/t1.urb").toPath());
			File journal = new File(db, "journal");
			String calls = "";
			// Polls every 200 ms for up to 30 seconds, stopping once the last expected call, CL
			// for ISN 2, has been journalled.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !calls.endsWith("CL isn=2 fb=- rb=- rsp=0\n"); Thread.sleep(200)) {
				calls = "";
				// Each pass re-reads the whole journal (empty list while it does not exist yet)
				// and keeps the first three characters plus everything from "isn=" on, dropping
				// the single-character cop1/cop2 values so they do not take part in the
				// comparison.
				for (String line : journal.exists() ? Files.readAllLines(journal.toPath()) : new ArrayList<String>())
					calls += line.substring(0, 3) + line.substring(line.indexOf("isn=")).replaceAll(" cop1=. cop2=.", "") + "\n";
			}
			// after the start block's LF/CL: creation from the saved FDT ("AA,8,A\nAB,4,B") and FCB (file name), then the
			// existence check of the URBF, then the records: SMITH/5000 and JONES/6000 stored, ISN 1 to SMYTHE/5100, ISN 2 deleted
			assertEquals("LF isn=0 fb=(1)2E rb=(65536) rsp=17\nCL isn=0 fb=- rb=- rsp=0\n"
					+ "LF isn=0 fb=(1)2E rb=(65536) rsp=17\nCL isn=0 fb=- rb=- rsp=0\n"
					+ "OP isn=0 fb=(0) rb=(4)5554492E rsp=0\nU2 isn=0 fb=- rb=(13)41412C382C410A41422C342C42 rsp=0\n"
					+ "U2 isn=0 fb=- rb=(16)454D504C4F5945455320202020202020 rsp=0\nET isn=0 fb=- rb=- rsp=0\nCL isn=0 fb=- rb=- rsp=0\n"
					+ "LF isn=0 fb=(1)2E rb=(65536)000000000000000200000000000000004600414141000001000000000000000846004142420000010000000000000004 rsp=0\nET isn=0 fb=- rb=- rsp=0\nCL isn=0 fb=- rb=- rsp=0\n"
					+ "OP isn=0 fb=(1)2E rb=(7)5550443D32302E rsp=0\n"
					+ "N2 isn=1 fb=(14)41412C382C412C41422C342C422E rb=(12)534D49544800000000001388 rsp=0\n"
					+ "N2 isn=2 fb=(14)41412C382C412C41422C342C422E rb=(12)4A4F4E455300000000001770 rsp=0\n"
					+ "HI isn=1 fb=- rb=- rsp=0\nA1 isn=1 fb=(14)41412C382C412C41422C342C422E rb=(12)534D595448450000000013EC rsp=0\n"
					+ "E1 isn=2 fb=- rb=- rsp=0\nET isn=2 fb=- rb=- rsp=0\nCL isn=2 fb=- rb=- rsp=0\n", calls);
			StringBuilder state = new StringBuilder();
			// The state is filled in with the pattern "%s: %s", which is why the check looks for
			// "State: Active".
			AdaAccess.testTargetAdabas("ada1", null, state, "%s: %s");
			assertTrue(state.toString(), state.toString().contains("State: Active"));
		}
	}

	/** A URBS utility record (URBSU header, type, 25 reserved bytes, payload) for database 12, file 7. */
	private static byte[] urbs(int type, byte[]... payload) throws Exception {
		// 6-byte "URBSU " plus the type byte plus 25 zero bytes put the payload at offset 32; all
		// payloads together must fit in the remaining 4064 bytes.
		ByteBuffer data = ByteBuffer.allocate(4096).put("URBSU ".getBytes("cp037")).put((byte) type).put(new byte[25]);
		for (byte[] p : payload)
			data.put(p);
		int n = data.position();
		// The record length after the eye-catcher is 128 + n; for the first call n = 32 + 8 + 13 =
		// 53, giving 181.
		ByteBuffer b = ByteBuffer.allocate(128 + n).put("URBS".getBytes("cp037")).putInt(128 + n).put("TOKEN   REQ AUTI".getBytes("cp037"));
		b.position(92);
		// At offset 92 come database 12 and file 7, then the data offset 128 and data length n;
		// position 128 is where the data is appended.
		b.putShort((short) 12).putShort((short) 7).putInt(128).putInt(n).position(128);
		return b.put(data.array(), 0, n).array();
	}

	private static byte[] urbr(int isn, char type) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(48).put("URBR".getBytes("cp037")).putInt(48);
		// 48 bytes: eye-catcher, length, 1, 0, file 7, the ISN, eight zero bytes and one type
		// byte; 'I' and 'U' each get their own byte, and any other character gets 0xC4.
		return b.putInt(1).putShort((short) 0).putShort((short) 7).putInt(isn).putLong(0).put((byte) (type == 'I' ? 0xC9 : type == 'U' ? 0xE4 : 0xC4)).array();
	}
}
