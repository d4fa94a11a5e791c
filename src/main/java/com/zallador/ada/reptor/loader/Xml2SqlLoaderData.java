/*
 * Runs the data pass of the loader: it picks a database-specific data handler from the SQL
 * settings and gives it the control handler along with the table and field maps that handler
 * collected. It then feeds the XML input through a SAX parser, which calls back into that handler.
 * The maps are read from the control handler once, in the constructor. Any failure during setup or
 * parsing closes the handler's streams and is rethrown to the caller; success returns true.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//
// This class generates the data stream for the loader.
//

public class Xml2SqlLoaderData
{

    private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderData.class);
    protected Xml2SqlLoaderDataHandler handler;

    protected Xml2SqlLoaderControlHandler controlHandler;
    protected Hashtable<String, TableInfo> tableInfo = null;
    protected ReptorSQLData sqlData = null;
    private Hashtable<String, String> fieldTableInfo;

    public Xml2SqlLoaderData( Xml2SqlLoaderControlHandler controlHandler, ReptorSQLData sqlData )
    {
        this.controlHandler = controlHandler;
        // The maps are read only here; a later setControlHandler changes the control handler given
        // to data handlers but not these maps.
        this.tableInfo = controlHandler.getTableInfo();
        this.fieldTableInfo = controlHandler.getFieldTableInfo();
        this.sqlData = sqlData;
    }  // ctor

    // Create a data stream for a database.
    public boolean generateDataFile(InputStream in,
            OutputStream out)
            throws Exception
    {

        Exception ex = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("DEBUG: generateDataFile().");
            }

            // Each recognised database type assigns handler, and it is dereferenced right after
            // the chain, so a type that matches no branch fails there.
            if( sqlData.getDbType() == Define.DB_TYPE_ORACLE ) {
                handler = new Xml2SqlLoaderDataHandlerOracle( new OutputStreamWriter(out, "utf8"),
                        getTableInfo(),
                        getFileTableInfo());
            }
            else if( sqlData.getDbType() == Define.DB_TYPE_TERADATA ) {
                logger.debug("ART1300D: Create Teradata Data Handler");
                // The Teradata handler gets null instead of a writer over out, plus the prefix and
                // subscription from the control handler.
                handler = new Xml2SqlLoaderDataHandlerTeradata( null,
                        getTableInfo(),
                        getFileTableInfo(),
                        controlHandler.getPrefix(),
                        controlHandler.getSubscription());
            }
            else if( sqlData.getDbType() == Define.DB_TYPE_SQLSERVER )
            {
                logger.debug("ART1300D: Create SqlServer Data Handler");
                OutputStreamWriter os = null;

                // A null out gives these handlers a null writer instead of a wrapped stream.
                if (out != null) {
                    os = new OutputStreamWriter(out, "utf8");
                }
                handler = new Xml2SqlLoaderDatahandlerSqlServer(os,
                        getTableInfo(),
                        getFileTableInfo(),
                        controlHandler );
            }
            else if( sqlData.getDbType() == Define.DB_TYPE_POSTGRESQL )
            {
                logger.debug("ART1300D: Create PostgreSQL Data Handler");
                OutputStreamWriter os = null;

                if( out != null)
                {
                    os = new OutputStreamWriter(out, "utf8");
                }

                handler = new Xml2SqlLoaderDataHandlerPostgresql( os,
                        getTableInfo(),
                        getFileTableInfo(),
                        controlHandler );
            }
            else if( sqlData.getDbType() == Define.DB_TYPE_DB2 )
            {
                logger.debug("ART1300D: Create DB2 Data Handler");
                OutputStreamWriter os = null;

                if( out != null)
                {
                    os = new OutputStreamWriter( out, "utf8");
                }

                handler = new Xml2SqlLoaderDataHandlerDb2( os,
                        getTableInfo(),
                        getFileTableInfo(),
                        controlHandler );
            }
            // The Oracle and Teradata constructors do not receive the control handler, so it is
            // set here for every type.
            handler.setControlHandler(controlHandler);

            // Create a JAXP SAXParserFactory and configure it
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Do not resolve external entities in the input message
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // With both entity features off, external entity references in the message are not
            // fetched.
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Create a JAXP SAXParser
            SAXParser saxParser = spf.newSAXParser();

            if (logger.isDebugEnabled()) {
                logger.debug("DEBUG: before parsing XML input message and generating data stream.");
            }
            // parse drives the handler's callbacks over the whole input and returns once the
            // document ends.
            saxParser.parse(in, handler);
        }
        catch (SAXParseException spe)
        {
            logger.error(MessageManager.getMessage("Sqlldr.Parseerr",
                    new Object[] { spe.toString(),
                            Integer.valueOf(spe.getLineNumber()),
                            Integer.valueOf(spe.getColumnNumber()),
                            spe.getPublicId(),
                            spe.getSystemId() }));
            // Parse errors are logged with their line, column, public id and system id before
            // being kept for rethrow.
            ex = spe;
        }
        catch (SAXException se) {
            ex = se;
        }
        catch (Exception t) {
            // Any other failure, including from handler construction, is logged with its stack
            // trace.
            logger.error(MessageManager.getMessage("System.Stack",
                    new Object[] { Define.stackTraceToString(t) }));
            ex = t;
        }

        // Streams are closed only if handler was created; the original exception is then rethrown
        // unchanged.
        if (ex != null) {
            if (handler != null) {
                handler.closeAllStreams();
            }
            throw ex;
        }
        return true;
    }

    public Xml2SqlLoaderControlHandler getControlHandler() {
        return controlHandler;
    }

    public void setControlHandler(Xml2SqlLoaderControlHandler controlHandler) {
        this.controlHandler = controlHandler;
    }

    private Hashtable<String, TableInfo> getTableInfo() {
        return tableInfo;
    }

    private Hashtable<String, String> getFileTableInfo() {
        return fieldTableInfo;
    }

}
