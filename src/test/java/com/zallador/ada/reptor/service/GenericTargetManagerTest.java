/*
 * Runs the whole engine in an EmbeddedArt with a generic user target loaded from a jar, and checks
 * each call that the target writes to its output file. The test copies the jar into a temporary
 * targets folder and writes a context whose resources point at that folder and at the output
 * folder. It then feeds three files to the file source: an XML Create, an XML transaction of data
 * events and a binary initial-state file. After each file it waits until the output holds the
 * expected cumulative number of lines. After closing the engine it compares the whole output, with
 * generated ids masked, against the expected calls.
 */
package com.zallador.ada.reptor.service;

import static com.zallador.ada.reptor.binmessage.BinaryMainTest.concat;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbd;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbf;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbh;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbr;
import static com.zallador.ada.reptor.binmessage.BinaryMainTest.urbt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example user target (target/sqlrep-example-target.jar, loaded by GenericTargetManager from
 * its targetDirectory) behind a file source: ReptorSQLData and BinaryLoaderUserTargetWrapper call
 * it, and it writes each call to out/example.txt.
 */
public class GenericTargetManagerTest {

    /**
     * Holds the targets folder, the output folder and the context file; JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is a format string: %1$s becomes the targets folder and %2$s the output folder. The
     * test expects the State line of the second generic resource to show an error naming its
     * targetClass.
     */
    private static final String CONTEXT = "<Context>"
            + "<Resource name='art/webdav/config' type='com.zallador.ada.reptor.config.WebdavResourceConfig'"
            + " factory='com.zallador.ada.reptor.config.WebdavResourceFactory' description='config' WebdavCollection='ADABASReplicator'/>"
            + "<Resource name='art/engine/engine1' type='com.zallador.ada.reptor.config.EngineCommonConfig'"
            + " factory='com.zallador.ada.reptor.config.EngineCommonFactory' description='Engine1'/>"
            + "<Resource name='art/source/file1' type='com.zallador.ada.reptor.config.ConnectorFileConfig'"
            + " factory='com.zallador.ada.reptor.config.ConnectorFileFactory' description='File1'"
            + " FileAutoStart='true' FileDirectory='${catalina.base}/art/in' FileTarget='example'/>"
            + "<Resource name='art/generic/example' type='com.zallador.ada.reptor.config.GenericResourceConfig'"
            + " factory='com.zallador.ada.reptor.config.GenericResourceFactory' description='example'"
            + " targetClass='com.zallador.adabas.targetadapter.example.FileTarget' targetDirectory='%1$s' outputDirectory='%2$s'/>"
            + "<Resource name='art/generic/broken' type='com.zallador.ada.reptor.config.GenericResourceConfig'"
            + " factory='com.zallador.ada.reptor.config.GenericResourceFactory' description='broken'"
            + " targetClass='com.zallador.adabas.targetadapter.example.Missing' targetDirectory='%1$s'/>"
            + "</Context>";

    /**
     * The Create for file 11 carries the schema that the later short-form events rely on: their F
     * elements refer to these fields and to the INCOME alias only by ei.
     */
    private static final String CREATE = "<TransactionPart Sub='' Prefix='N' Part='1' Id='1'>"
            + "<Event File='STAFF' Op='Create' Time='' FNR='11'>"
            + "<Field name='PERSONNEL-ID' sn='AA' ei='1' fmt='string' prc='0' len='8' key='pk'/>"
            + "<Field name='LANG' sn='AC' ei='3' fmt='string' prc='0' len='3' att='mu'/>"
            + "<Field name='SALARY' sn='AE' ei='5' fmt='decimal' prc='0' len='9' att='pe' gname='INCOME'/>"
            + "<Alias name='INCOME' ei='4'/></Event>"
            + "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

    // Data events come in the short form (E/F: long names, mu/pe and groups from the schema saved at the
    // Create); the events of one TransactionPart share its TransactionEnd.
    private static final String DML = "<TransactionPart Sub='' Prefix='N' Part='1' Id='2'>"
            + "<E File='STAFF' Op='Insert' ISN='1' FNR='11'><F ei='1' ai='P1'/>"
            + "<F ei='3' ai='ENG' ix='1'/><F ei='3' ai='FRE' ix='2'/>"
            + "<F ei='5' ai='1000' ix='1'/><F ei='5' ai='1200' ix='2'/></E>"
            + "<E File='STAFF' Op='Update' ISN='1' FNR='11'><F ei='1' ai='P1' bi='P1'/><F ei='3' ai='SPA' bi='FRE' ix='2'/>"
            + "<F ei='5' ai='1300' bi='1200' ix='2'/></E>"
            + "<E File='STAFF' Op='Delete' ISN='1' FNR='11'><F ei='1' bi='P1'/></E>"
            + "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

    private static String line(String name, String value) {
        // Pads the name to 20 characters, the layout the log is searched for. For example,
        // line("Type", "File Target") gives "Type", then 16 spaces, then " : File Target".
        return String.format("%-20s : %s", name, value);
    }

    @Test
    public void exampleTargetGetsTransactionsAndInitialState() throws Exception {
        File targets = tmp.newFolder("targets");
        // ART_ROOT must be set; the jar is taken from its parent directory and stored as
        // example.jar.
        Files.copy(Paths.get(System.getenv("ART_ROOT"), "..", "sqlrep-example-target.jar"), targets.toPath().resolve("example.jar"));
        File out = new File(tmp.getRoot(), "out");
        File calls = new File(out, "example.txt");
        File context = tmp.newFile("sqlrep.xml");
        Files.write(context.toPath(), String.format(CONTEXT, targets, out).getBytes(StandardCharsets.UTF_8));
        try (EmbeddedArt art = EmbeddedArt.start(context)) {
            art.awaitEngines();
            // The log is read only once, right after awaitEngines, so the target status lines must
            // already be written by then.
            String log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), StandardCharsets.UTF_8);
            for (String l : new String[] { line("Type", "File Target"), line("Name", "example"), line("Version", "2.5.0"),
                    line("State", "Active"), line("  outputDirectory", out.getPath()),
                    line("Name", "broken"), line("State", "Error: com.zallador.adabas.targetadapter.example.Missing") }) {
                assertTrue(l, log.contains(l));
            }
            File in = new File(art.base, "art/in");
            Files.write(new File(in, "a1.xml").toPath(), CREATE.getBytes(StandardCharsets.UTF_8));
            // Line counts are cumulative. There are 2 after the Create (create, commit 1) and 6
            // after the data events (adding insert, update, delete and commit 2). There are 11
            // after the binary file (adding create, commit, two populates and commit).
            await(calls, 2);
            Files.write(new File(in, "a2.xml").toPath(), DML.getBytes(StandardCharsets.UTF_8));
            await(calls, 6);
            // The two urbr/urbd pairs become the populate calls for ISN 100 and 101, and the urbs
            // records with status INIT and CMPL are built by the local helper below.
            Files.write(new File(in, "a3.bin").toPath(), concat(urbh(), urbs("INIT"), urbf(), urbr(100), urbd("SMITH", 5000),
                    urbr(101), urbd("JONES", 7000), urbs("CMPL"), urbt()));
            await(calls, 11);
            // the schema of EMPLOYEES goes to WebDAV in the background: stop only when it is there
            File webdav = new File(art.base, "webapps/webdav/ADABASReplicator");
            for (int i = 0; i < 100 && !(new File(webdav, "EMPLOYEES.XML").exists() && new File(webdav, "EMPLOYEESXSLT.XML").exists()); i++) {
                Thread.sleep(100);
            }
        }
        // Template for the AdabasObjectData part of each call line: commitId, fileName and
        // fileNumber are filled in per call, and the after and before images are appended.
        String data = " AdabasObjectData [commitId=%s, fileName=%s, subscription=, databaseNumber=12, fileNumber=%s] after=%s before=%s";
        // The update's after image shows only the changed occurrences: LANG=[SPA], and INCOME has
        // null at occurrence 1 and SALARY=1300 at occurrence 2. The delete's after image has
        // PERSONNEL-ID=null.
        List<String> expected = Arrays.asList(
                "create" + String.format(data, "1", "STAFF", "11", "{PERSONNEL-ID=null, LANG=[], INCOME=[{SALARY=null}]}", "null"),
                "commit 1",
                "insert" + String.format(data, "2", "STAFF", "11", "{ISN=1, PERSONNEL-ID=P1, LANG=[ENG, FRE], INCOME=[{SALARY=1000}, {SALARY=1200}]}", "null"),
                "update" + String.format(data, "2", "STAFF", "11", "{ISN=1, PERSONNEL-ID=P1, LANG=[SPA], INCOME=[null, {SALARY=1300}]}",
                        "{ISN=1, PERSONNEL-ID=P1, LANG=[FRE], INCOME=[null, {SALARY=1200}]}"),
                "delete" + String.format(data, "2", "STAFF", "11", "{ISN=1, PERSONNEL-ID=null}", "{ISN=1, PERSONNEL-ID=P1}"),
                "commit 2",
                "create" + String.format(data, "", "EMPLOYEES", "7", "{NAME=null, SALARY=null}", "null"),
                "commit ",
                "populate" + String.format(data, "ID", "EMPLOYEES", "7", "{ISN=100, NAME=SMITH, SALARY=5000}", "null"),
                "populate" + String.format(data, "ID", "EMPLOYEES", "7", "{ISN=101, NAME=JONES, SALARY=7000}", "null"),
                "commit ID",
                "close", // the initial state is complete (URBS CMPL): BinaryLoaderUserTargetWrapper
                "close"); // engine shutdown: GenericTargetManager.shutdown
        List<String> got = new ArrayList<String>();
        for (String l : Files.readAllLines(calls.toPath())) {
            // A run of six or more hex characters is a generated id and becomes ID, which is why
            // the populate lines and the last commit line read ID. The short numbers elsewhere in
            // the lines, such as 12, 100 or 5000, are too short to match.
            got.add(l.replaceAll("[0-9a-f]{6,}", "ID"));
        }
        assertEquals(String.join("\n", expected), String.join("\n", got));
    }

    private static void await(File file, int lines) throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 s, and returns without failing on
        // timeout, leaving the final assertEquals to show what was written.
        for (int i = 0; i < 300 && (!file.exists() || Files.readAllLines(file.toPath()).size() < lines); i++) {
            Thread.sleep(100);
        }
    }

    /** A URBS status record (BinaryURBS layout) for dbid 12, file 7. */
    private static byte[] urbs(String status) throws Exception {
        // The record is a fixed 128-byte buffer: text parts are encoded in cp037 and space-padded
        // by pad, and numbers are written big-endian. Bytes that are not written stay zero,
        // because allocate zero-fills the buffer.
        ByteBuffer b = ByteBuffer.allocate(128);
        b.put("URBS".getBytes("cp037")).putInt(128).put(pad("", 8)).put(pad("IS", 4)).put(pad(status, 4)).putLong(0);
        b.putInt(0).putInt(0).put(pad("", 8)).put(pad("IS1", 8)).put(pad("", 8)).put(pad("", 8)).putLong(0).putLong(0);
        b.putInt(0).putShort((short) 12).putShort((short) 7).putInt(128).putInt(0).putShort((short) 0).put(pad("I", 1));
        return b.array();
    }

    private static byte[] pad(String s, int length) throws Exception {
        // Left-justifies s to length characters with trailing spaces, e.g. pad("IS", 4) gives "IS"
        // plus two spaces. A string longer than length is kept whole.
        return String.format("%-" + length + "s", s).getBytes("cp037");
    }
}
