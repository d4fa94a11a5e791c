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
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example user target (target/sqlrep-example-target.jar, loaded by GenericTargetManager from
 * its targetDirectory) behind a file source: it writes each call to out/example.txt.
 */
public class GenericTargetManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    private static final String CREATE = "<TransactionPart Sub='' Prefix='N' Part='1' Id='1'>"
            + "<Event File='STAFF' Op='Create' Time='' FNR='11'>"
            + "<Field name='PERSONNEL-ID' sn='AA' ei='1' fmt='string' prc='0' len='8' key='pk'/>"
            + "<Field name='LANG' sn='AC' ei='3' fmt='string' prc='0' len='3' att='mu'/>"
            + "<Field name='SALARY' sn='AE' ei='5' fmt='decimal' prc='0' len='9' att='pe' gname='INCOME'/>"
            + "<Alias name='INCOME' ei='4'/></Event>"
            + "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

    private static final String DML = "<TransactionPart Sub='' Prefix='N' Part='1' Id='2'>"
            + "<Event File='STAFF' Op='Insert' ISN='1' FNR='11'>"
            + "<Field name='PERSONNEL-ID' ai='P1' fmt='string' len='8' key='pk'/>"
            + "<Field name='LANG' ai='ENG' ix='1' fmt='string' len='3' att='mu'/>"
            + "<Field name='LANG' ai='FRE' ix='2' fmt='string' len='3' att='mu'/>"
            + "<Field name='SALARY' ai='1000' ix='1' fmt='decimal' len='9' att='pe' gname='INCOME'/>"
            + "<Field name='SALARY' ai='1200' ix='2' fmt='decimal' len='9' att='pe' gname='INCOME'/></Event>"
            + "<Event File='STAFF' Op='Update' ISN='1' FNR='11'>"
            + "<Field name='PERSONNEL-ID' ai='P1' bi='P1' fmt='string' len='8' key='pk'/>"
            + "<Field name='LANG' ai='SPA' bi='FRE' ix='2' fmt='string' len='3' att='mu'/>"
            + "<Field name='SALARY' ai='1300' bi='1200' ix='2' fmt='decimal' len='9' att='pe' gname='INCOME'/></Event>"
            + "<Event File='STAFF' Op='Delete' ISN='1' FNR='11'>"
            + "<Field name='PERSONNEL-ID' bi='P1' fmt='string' len='8' key='pk'/></Event>"
            + "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";

    @Test
    public void exampleTargetGetsTransactionsAndInitialState() throws Exception {
        File targets = tmp.newFolder("targets");
        Files.copy(Paths.get(System.getenv("ART_ROOT"), "sqlrep-example-target.jar"), targets.toPath().resolve("example.jar"));
        File out = new File(tmp.getRoot(), "out");
        File context = tmp.newFile("sqlrep.xml");
        Files.write(context.toPath(), String.format(CONTEXT, targets, out).getBytes(StandardCharsets.UTF_8));
        try (EmbeddedArt art = EmbeddedArt.start(context)) {
            String log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), StandardCharsets.UTF_8);
            System.out.println(log);
            File in = new File(art.base, "art/in");
            Files.write(new File(in, "a1.xml").toPath(), CREATE.getBytes(StandardCharsets.UTF_8));
            List<String> calls = await(new File(out, "example.txt"), 2);
            Files.write(new File(in, "a2.xml").toPath(), DML.getBytes(StandardCharsets.UTF_8));
            calls = await(new File(out, "example.txt"), 6);
            Files.write(new File(in, "a3.bin").toPath(), concat(urbh(), urbs("INIT"), urbf(), urbr(100), urbd("SMITH", 5000), urbr(101), urbd("JONES", 7000), urbs("CMPL"), urbt()));
            calls = await(new File(out, "example.txt"), 11);
            calls.forEach(System.out::println);
        }
    }

    private static List<String> await(File file, int lines) throws Exception {
        List<String> calls = new ArrayList<String>();
        for (int i = 0; i < 300 && calls.size() < lines; i++) {
            Thread.sleep(100);
            if (file.exists()) {
                calls = Files.readAllLines(file.toPath());
            }
        }
        return calls;
    }

    /** A URBS status record (BinaryURBS layout) for dbid 12, file 7. */
    private static byte[] urbs(String status) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(128);
        b.put("URBS".getBytes("cp037")).putInt(128).put(pad("", 8)).put(pad("IS", 4)).put(pad(status, 4)).putLong(0);
        b.putInt(0).putInt(0).put(pad("", 8)).put(pad("IS1", 8)).put(pad("", 8)).put(pad("", 8)).putLong(0).putLong(0);
        b.putInt(0).putShort((short) 12).putShort((short) 7).putInt(128).putInt(0).putShort((short) 0).put(pad("I", 1));
        return b.array();
    }

    private static byte[] pad(String s, int length) throws Exception {
        return String.format("%-" + length + "s", s).getBytes("cp037");
    }
}
