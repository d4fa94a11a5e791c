package com.zallador.ada.reptor.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.ada.reptor.EmbeddedArt;
import com.zallador.ada.reptor.binmessage.BinaryMain;
import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.config.DatabaseResourceFactory;
import com.zallador.ada.reptor.service.PerfInfo;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.source.SourceMessageBinary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The initial-state loader jobs in the running program: binary and XML initial states loaded into
 * PostgreSQL through psql, the wait at CMPL after a failed control file (MariaDB has no loader), and
 * Oracle, SQL Server, DB2 and Teradata files handed to bin/loader-standin.sh.
 */
public class LoaderJobsTest {

	private static final String PG = "jdbc:postgresql://localhost:5432/sqlrep";
	private static File home;
	private static EmbeddedArt art;

	@BeforeClass
	public static void start() throws Exception {
		// The MultiLoad launcher lives in <catalina.home>/../bin, as bin/start lays it out.
		home = Files.createTempDirectory("sqlrep-home").toFile();
		new File(home, "tomcat").mkdir();
		new File(home, "bin").mkdir();
		Files.copy(Paths.get("bin/ArtRunMLoad.sh"), new File(home, "bin/ArtRunMLoad.sh").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		System.setProperty("catalina.home", new File(home, "tomcat").getPath());
		sql(PG, "DROP TABLE IF EXISTS \"EMPBIN\", \"EMPXML\"");
		art = EmbeddedArt.start(new File("src/test/resources/com/zallador/ada/reptor/loader/loader-context.xml"));
		new File(art.base, "art/in/maria").mkdir();
		for (String t : new String[] { "oracle", "mssql", "db2", "teradata" }) {
			Files.copy(Paths.get("bin/loader-standin.sh"), new File(art.base, t + ".sh").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// The launcher runs TeradataProcessControl on the class path of this build.
		File app = new File(home, "app/webapps/sqlrep/WEB-INF");
		app.mkdirs();
		Files.createSymbolicLink(new File(app, "classes").toPath(),
				Paths.get(LoaderCore.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		write(new File(art.base, "teradata.env"), "CATALINA_BASE=" + new File(home, "app") + "\nJAVA_HOME=" + System.getProperty("java.home") + "\n");
		// What bcp's "format" call would get from SQL Server for the table, in native mode.
		write(new File(art.base, "mssql.sh.fmt"), "14.0\n3\n"
				+ "1       SQLINT              0       4       \"\"   1     ISN          \"\"\n"
				+ "2       SQLNCHAR            2       16      \"\"   2     NAME         SQL_Latin1_General_CP1_CI_AS\n"
				+ "3       SQLINT              0       4       \"\"   3     SALARY       \"\"\n");
		// The engine has started (and set the WebDAV port) once it logs ART0101I.
		File log = new File(art.base, "logs/sqlrep.log");
		waitFor(() -> log.isFile() && read(log).contains("ART0101I"));
	}

	// Bounded, so that an engine stuck at CMPL fails the test instead of hanging the JVM.
	@AfterClass
	public static void stop() throws Exception {
		Thread close = new Thread(() -> {
			try {
				art.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		close.setDaemon(true);
		close.start();
		close.join(60000);
	}

	@Test
	public void binaryInitialStateLoadsIntoPostgresqlThroughPsql() throws Exception {
		Files.write(new File(art.base, "art/in/empbin.bin").toPath(), binary("EMPBIN", 7));
		waitFor(() -> count("EMPBIN") == 2);
		assertEquals("JONES 7000,SMITH 5000", rows("SELECT \"NAME\" || ' ' || \"SALARY\" FROM \"EMPBIN\" ORDER BY 1"));
		for (String ext : new String[] { ".sh", ".sql", ".out" }) {
			assertTrue(ext, logFile("EMPBIN_", ext) != null);
		}
		assertNoPassword("EMPBIN_", "PGPASSWORD=sqlrep");
	}

	@Test
	public void xmlInitialStateLoadsIntoPostgresqlThroughLoaderCore() throws Exception {
		write(new File(art.base, "art/in/empxml.xml"), urbs("INIT", 8)
				+ "<TransactionPart Sub='SUB1' Origin='I' Prefix='N' Part='1' Id=''><Event File='EMPXML' Op='Create' Time='' FNR='8'>"
				+ "<Field name='NAME' sn='AA' ei='1' fmt='string' prc='0' len='8' key='pk'/><Field name='SALARY' sn='AB' ei='2' fmt='integer' prc='0' len='10'/>"
				+ "</Event><TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>\n"
				+ "<TransactionPart Sub='SUB1' Origin='I' Prefix='N' Part='1' Id=''>"
				+ "<E File='EMPXML' ISN='1' Op='Populate' FNR='8'><F ei='1' ai='SMITH'/><F ei='2' ai='5000'/></E>"
				+ "<E File='EMPXML' ISN='2' Op='Populate' FNR='8'><F ei='1' ai='JONES'/><F ei='2' ai='7000'/></E>"
				// A tab in a value stays in the value, not a column delimiter of the COPY data.
				+ "<E File='EMPXML' ISN='3' Op='Populate' FNR='8'><F ei='1' ai='A&#9;B'/><F ei='2' ai='6000'/></E>"
				+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>\n" + urbs("CMPL", 8));
		waitFor(() -> count("EMPXML") == 3);
		assertEquals("A\tB 6000,JONES 7000,SMITH 5000", rows("SELECT \"NAME\" || ' ' || \"SALARY\" FROM \"EMPXML\" ORDER BY 1"));
		assertTrue(logFile("EMPXML_", ".sh") != null && logFile("EMPXML_", ".sql") != null);
		assertNoPassword("EMPXML_", "PGPASSWORD=sqlrep");
	}

	// MariaDB has no loader, so no control file comes about; CMPL must still go on to start the loader.
	@Test
	public void cmplAfterFailedControlFileEndsInsteadOfWaiting() throws Exception {
		sql("jdbc:mysql://127.0.0.1:3306/sqlrep?useSSL=false", "DROP TABLE IF EXISTS EMPFAIL");
		Files.write(new File(art.base, "art/in/maria/empfail.bin").toPath(), binary("EMPFAIL", 9));
		File log = new File(art.base, "logs/sqlrep.log");
		waitFor(() -> read(log).contains("ART1031E: Loader failed; see file " + new File(art.base, "logs/EMPFAIL_")));
	}

	// Without those databases the engine cannot take their transactions, so the data message goes to
	// BinaryLoader and CMPL's startLoader directly, as BufferExecute and ReptorC5Urbs call them.
	@Test
	public void standInLoadProgramsGetTheirControlAndDataFiles() throws Exception {
		String[] targets = { "oracle", "mssql", "db2", "teradata" };
		Thread thread = Thread.currentThread();
		ClassLoader saved = thread.getContextClassLoader();
		thread.setContextClassLoader(((org.apache.catalina.Context) art.tomcat.getHost().findChild("/sqlrep")).getLoader().getClassLoader());
		try {
			for (int i = 0; i < targets.length; i++) {
				String t = targets[i];
				byte[] bytes = binary("EMP" + t.toUpperCase(), 20 + i);
				BinaryMain main = new BinaryMain(null, bytes);
				BinaryMessageInfo info = new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.MESG, BinaryMessageInfo.TARGET_TYPE.LOADER);
				SourceMessageBinary data = null;
				for (Object unit; (unit = main.returnURBS_URBFOnly(bytes, info)) != null;) {
					if (unit instanceof SourceMessageBinary) data = (SourceMessageBinary) unit;
				}
				data.setSourceName("test");
				data.setTargetName(t);
				BinaryLoader loader = BinaryLoader.getObject(data);
				loader.incProcessCnt();
				loader.processData(data.getList());
				assertEquals(0, loader.getProcessCnt());
				String id = "test>" + t + ">12>" + (20 + i);
				ReptorSQLData sqlData = new ReptorSQLData(t, (DatabaseResourceConfig) DatabaseResourceFactory.getResource(t), new PerfInfo());
				loader.startLoader(new ReptorC5Urbs(sqlData).putIState("12", "" + (20 + i), "test", t, "IS1"), "test " + t, id);
				if (t.equals("oracle")) {
					// The start-up test of an XML initial state runs SQL*Loader on WEB-INF/classes/oracle_dummy.ctl.
					assertTrue(new LoaderCore(true, false, sqlData, null).getLoaderStatus());
					// MariaDB has no loader: its records must be refused, not dropped without a word.
					data.setTargetName("mariadb");
					try {
						BinaryLoader.getObject(data).processData(data.getList());
						fail("records dropped silently");
					} catch (IllegalStateException expected) {
					}
				}
			}
		} finally {
			thread.setContextClassLoader(saved);
		}
		File log = new File(art.base, "logs/sqlrep.log");
		for (String t : targets) {
			waitFor(() -> read(log).contains("ART1032I: Loader completed for Source: test Target: " + t + " "));
		}
		String logs = new File(art.base, "logs").getPath();
		// SQL*Loader: control, data, log, bad and discard file as key=value arguments.
		String oracle = read(new File(art.base, "oracle.sh.log"));
		assertTrue(oracle, oracle.contains("userid=sqlrep/sqlrep") && oracle.contains("file: " + logs + "/EMPORACLE_")
				&& oracle.contains("file: " + new File(art.base, "webapps/sqlrep/WEB-INF/classes/oracle_dummy.ctl")));
		assertTrue(read(logFile("EMPORACLE_", ".ctl")).contains("into table \"EMPORACLE\""));
		assertTrue(read(logFile("EMPORACLE_", ".dat")).contains("SMITH"));
		// bcp: the script generates the format files, then loads the data files.
		String mssql = read(new File(art.base, "mssql.sh.log"));
		assertTrue(mssql, mssql.contains("format nul") && mssql.contains("args: [sqlrep].[sqlrep].[EMPMSSQL] in " + logs + "/EMPMSSQL_"));
		assertTrue(logFile("EMPMSSQL_", ".BCPDAT").length() > 0);
		assertTrue(mssql, mssql.contains("-Usqlrep -Psqlrep"));
		assertNoPassword("EMPMSSQL_", "-Psqlrep");
		// DB2: the CLP script with IMPORT of each DEL file.
		String db2 = read(new File(art.base, "db2.sh.log"));
		assertTrue(db2, db2.contains("db2 -f EMPDB2_"));
		assertTrue(read(logFile("EMPDB2_", ".sh")).contains("IMPORT FROM"));
		assertTrue(read(logFile("EMPDB2_", ".DEL")).contains("SMITH"));
		// MultiLoad: ArtRunMLoad.sh starts TeradataProcessControl, which feeds each script to the program.
		String teradata = read(new File(art.base, "teradata.sh.log"));
		assertTrue(teradata, teradata.contains("args: -c UTF8") && teradata.contains("stdin:"));
		assertTrue(new File(logs, "EMPTERADATA.mlddat").isFile());
	}

	// Binary initial state: URBH, URBS INIT, URBF (NAME A8 and SALARY B4), two URBR/URBD, URBS CMPL; big-endian, cp037.
	private static byte[] binary(String file, int fnr) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer b = record("URBH", 64).put(ebcdic("01", 2)).putShort((short) 1);
		out.write(b.array());
		out.write(urbs("INIT", fnr, "IS1"));
		b = ByteBuffer.allocate(92 + 2 * 64).put(ebcdic("URBF", 4)).putInt(92 + 2 * 64).putInt(92).putInt(0);
		b.put(ebcdic("01", 2)).put(ebcdic("", 5)).put((byte) 0).put(ebcdic("", 8));
		b.putInt(12).putShort((short) fnr).putShort((short) file.length()).put(ebcdic(file, 32));
		b.putLong(0).putShort((short) 2).putShort((short) 64).putLong(0);
		urbg(b, 1, "AA", 0x01, 8, "NAME");
		urbg(b, 2, "AB", 0x02, 4, "SALARY");
		out.write(b.array());
		String[] names = { "SMITH", "JONES" };
		for (int i = 0; i < 2; i++) {
			out.write(record("URBR", 48).putInt(1).putShort((short) 0).putShort((short) fnr).putInt(100 + i).putLong(0).put(ebcdic("I", 1)).array());
			b = ByteBuffer.allocate(44).put(ebcdic("URBD", 4)).putInt(44).putInt(32).putInt(12).putInt(1).put(ebcdic("A", 1));
			b.position(32);
			out.write(b.put(ebcdic(names[i], 8)).putInt(5000 + 2000 * i).array());
		}
		out.write(urbs("CMPL", fnr, "IS1"));
		return out.toByteArray();
	}

	private static byte[] urbs(String status, int fnr, String istate) throws Exception {
		ByteBuffer b = record("URBS", 128).put(ebcdic("", 8)).put(ebcdic("ISR", 4)).put(ebcdic(status, 4)).putLong(0).putInt(0).putInt(0);
		b.put(ebcdic("", 8)).put(ebcdic(istate, 8)).put(ebcdic("SUB1", 8)).put(ebcdic("DEST1", 8)).putLong(0).putLong(0).putInt(0);
		return b.putShort((short) 12).putShort((short) fnr).putInt(128).putInt(0).array();
	}

	private static String urbs(String status, int fnr) {
		return "<TransactionPart Sub='SUB1' Part='1' Id=''><URBS Op='Status' DBID='12' FNR='" + fnr + "' Time='' Type='ISR' Status='" + status
				+ "' Response='0' Code='0' Error='' Init='IS2' Sub='SUB1' Dest='DEST1' Seq='0'/>"
				+ "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>\n";
	}

	private static void urbg(ByteBuffer b, int ei, String sn, int format, int length, String name) throws Exception {
		int start = b.position();
		b.putShort((short) ei).put(ebcdic(sn, 2)).put((byte) format).put((byte) 0).putShort((short) length).putShort((short) 0);
		b.put(new byte[10]).putShort((short) name.length()).put(ebcdic(name, 32)).put(ebcdic("", 8));
		b.position(start + 64);
	}

	private static ByteBuffer record(String eyeCatcher, int length) throws Exception {
		return ByteBuffer.allocate(length).put(ebcdic(eyeCatcher, 4)).putInt(length);
	}

	private static byte[] ebcdic(String s, int length) throws Exception {
		return String.format("%-" + length + "s", s).getBytes("cp037");
	}

	// The password reaches the load program through its environment, never the script or the script's output.
	private static void assertNoPassword(String prefix, String password) throws Exception {
		File sh = logFile(prefix, ".sh"), out = new File(sh.getPath().replaceAll("sh$", "out"));
		assertFalse(password, read(sh).contains(password) || out.isFile() && read(out).contains(password));
	}

	private static File logFile(String prefix, String ext) {
		for (File f : new File(art.base, "logs").listFiles()) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(ext)) return f;
		}
		return null;
	}

	private static int count(String table) throws Exception {
		try {
			return Integer.parseInt(rows("SELECT count(*) FROM \"" + table + "\""));
		} catch (java.sql.SQLException e) {
			return -1;
		}
	}

	private static String rows(String query) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(PG, "sqlrep", "sqlrep"); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
		}
		return sb.toString();
	}

	private static void sql(String url, String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sqlrep", "sqlrep"); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
