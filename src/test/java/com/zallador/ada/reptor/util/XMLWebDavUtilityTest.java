/*
 * Starts the embedded server, saves a short schema for file EMPL through XMLWebDavUtility, and
 * checks that short-form events converted with it get their long form. It also checks that the
 * saved XSLT file exists and how getEFileName forms a name.
 */
package com.zallador.ada.reptor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionPart;

import java.io.File;

import org.junit.Test;

public class XMLWebDavUtilityTest {

    /**
     * Builds a field with only its name, short name sn, format A and element id ei, as the schema
     * entry needs.
     */
    private static FieldAttribute field(String name, String sn, String ei) {
        FieldAttribute f = new FieldAttribute();
        f.setName(name);
        f.setSn(sn);
        f.setFmt("A");
        f.setEi(ei);
        return f;
    }

    @Test(timeout = 120000)
    public void savedSchemaGivesShortFormEventsTheirLongForm() throws Exception {
        try (EmbeddedArt art = EmbeddedArt.start(new File("conf/sqlrep.xml"))) {
            art.awaitEngines();
            WebdavResourceConfig cfg = new WebdavResourceConfig();
            // The utility is pointed at the embedded server's HTTP port.
            cfg.setHttpPort(String.valueOf(art.port));
            XMLWebDavUtility webdav = new XMLWebDavUtility(cfg);
            assertTrue(webdav.isReady());

            TransactionPart schema = new TransactionPart();
            Event create = new Event();
            create.setFile("EMPL");
            create.setOp("Create");
            create.getField().add(field("PERSONNEL-ID", "AA", "1"));
            create.getField().add(field("FIRST-NAME", "AC", "2"));
            schema.getEvent().add(create);
            assertTrue(webdav.WebDavSaveSchema(schema, "EMPL"));

            // Each short F element is matched by its ei to the field name from the schema; the
            // order of the input is kept, and quotes come out as double quotes.
            assertEquals("<TransactionPart Id=\"9\"><Event File=\"EMPL\" ISN=\"5\" Op=\"Insert\">"
                    + "<Field name=\"FIRST-NAME\" ei=\"2\" ai=\"Anna\"/><Field name=\"PERSONNEL-ID\" ei=\"1\" ai=\"0001\"/>"
                    + "</Event></TransactionPart>",
                    webdav.webDavConvertSchema("<TransactionPart Id='9'><E File='EMPL' ISN='5' Op='Insert'>"
                            + "<F ei='2' ai='Anna'/><F ei='1' ai='0001'/></E></TransactionPart>"));
            assertTrue(new File(art.base, "webapps/webdav/ADABASReplicator/EMPLXSLT.XML").isFile());
            // The Sub prefix goes only before a File name; without one there is no name.
            assertEquals("MA01_EMPL", webdav.getEFileName("<TransactionPart Sub='MA01'><E File='EMPL'><F ei='1'/></E></TransactionPart>"));
            assertNull(webdav.getEFileName("<TransactionPart Sub='MA01'><E ISN='5'><F ei='1'/></E></TransactionPart>"));
        }
    }
}
