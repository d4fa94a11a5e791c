package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.EmbeddedArt;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class H6ScratchTest {
    @Test
    public void readme() throws Exception {
        ReplicationPostgresTest.sql("DROP TABLE IF EXISTS \"EMPL_LANG\", \"EMPL_INCOME\", \"EMPL\"");
        try (EmbeddedArt art = EmbeddedArt.start(new File("conf/sqlrep.xml"))) {
            art.awaitEngines();
            File f = new File(art.base, "art/in/empl.xml");
            Files.copy(Paths.get("/tmp/h6x/empl.xml"), f.toPath());
            for (int i = 0; i < 300 && f.lastModified() != 0; i++) Thread.sleep(100);
            System.out.println("DONE " + f.lastModified());
            System.out.println("EMPL " + ReplicationPostgresTest.rows("SELECT * FROM \"EMPL\""));
            System.out.println("LANG " + ReplicationPostgresTest.rows("SELECT * FROM \"EMPL_LANG\""));
            System.out.println("INC " + ReplicationPostgresTest.rows("SELECT * FROM \"EMPL_INCOME\""));
            ReplicationPostgresTest.schemaSaved(art, "EMPL");
        }
        ReplicationPostgresTest.sql("DROP TABLE IF EXISTS \"EMPL_LANG\", \"EMPL_INCOME\", \"EMPL\"");
    }
}
