/*
 * Generates a bulk-loader control output by choosing a SAX handler for the database type held in
 * ReptorSQLData and parsing the stored XML string through it. Callers set the option flags,
 * prefix, subscription, log path and date-time text before calling generateControlFile, because
 * those values are read only at that call. The DB2 and PostgreSQL handlers receive this object
 * itself, while the other handlers get only the values passed to their constructors. The handler
 * built by the last call stays reachable through getHandler.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Xml2SqlLoaderControl {

	private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderControl.class);

	/**
	 * Parsed as bytes in the platform default charset, so its declared encoding should match that
	 * charset.
	 */
	private String xmlString;
	private String controlFilePath;
	private String outFilePath;
	private Xml2SqlLoaderControlHandler handler;
	private boolean underscore = false;
	private boolean lowercase = false;
	private boolean muoccurence = false;
	private boolean compatiable23 = false;
	private boolean useStream = false;

	private ReptorSQLData sqlData = null;
	private String fullLogPath = null;
	private String nowDateTime = null;

	private String cmdArgs = null;

	private String sPrefix = null;
	private String sSubscription = null;

	private String sLoaderServiceName;
	

	public String getFullLogPath() {
		return fullLogPath;
	}

	public void setFullLogPath(String fullLogPath) {
		this.fullLogPath = fullLogPath;
	}

	public String getNowDateTime() {
		return nowDateTime;
	}

	public void setNowDateTime(String s) {
		this.nowDateTime = s;
	}
	
	public void setOutFilePath(String s) {
		outFilePath = s;
	}

	public String getOutFilePath() {
		return this.outFilePath;
	}
	
	public String getCmdArgs() {
		return this.cmdArgs;
	}
	
    public void  setCmdArgs(String s) {
    	this.cmdArgs = s;
    }

	/**
	 * The control file path and loader service name are used only for the handler types that take
	 * them; for example, Teradata gets the service name and no path.
	 */
	public Xml2SqlLoaderControl(String xmlString, String controlFilePath, ReptorSQLData $sqlData, String loaderServiceName) {
		super();
		this.xmlString = xmlString;
		this.controlFilePath = controlFilePath;
		this.sqlData = $sqlData;
		this.sLoaderServiceName = loaderServiceName;
	
	}


	/**
	 * Returns true on success and never returns false; any failure is logged once and then thrown
	 * again to the caller.
	 */
	public boolean generateControlFile() throws Exception {
		Exception ex = null;
		try {
			// The first matching type wins: Oracle gets an open FileOutputStream on the control
			// path, and SQL Server gets the path after the log path and date-time text.
			if (this.sqlData.DB_TYPE == Define.DB_TYPE_ORACLE) {
				handler = new Xml2SqlLoaderControlHandlerOracle(new FileOutputStream(getControlFilePath()));
			} else if (this.sqlData.DB_TYPE == Define.DB_TYPE_DB2) {
				handler = new Xml2SqlLoaderControlHandlerDb2(getControlFilePath(), getFullLogPath(), getNowDateTime(), this.sqlData, this);
			} else if (this.sqlData.DB_TYPE == Define.DB_TYPE_POSTGRESQL) {
				handler = new Xml2SqlLoaderControlHandlerPostgresql(getControlFilePath(), getFullLogPath(), getNowDateTime(), this.sqlData,this);
			} else if (this.sqlData.DB_TYPE == Define.DB_TYPE_TERADATA) {
				handler = new Xml2SqlLoaderControlHandlerTeradata(null, this.sqlData, this.sLoaderServiceName);
			} else if (this.sqlData.DB_TYPE == Define.DB_TYPE_SQLSERVER) {
				handler = new Xml2SqlLoaderControlHandlerSqlServer(getFullLogPath(), getNowDateTime(), controlFilePath, this.sqlData);
			} else {
				// Thrown inside the try, so it is logged by the general catch before it reaches
				// the caller.
				throw new Exception("Control Handle not available");
			}
			
			// Options are copied at this point, so later setter calls do not reach a handler that
			// has already been built.
			handler.setLowercase(isLowercase());
			handler.setCompatiable23(isCompatiable23());
			handler.setMuoccurence(isMuoccurence());
			handler.setUnderscore(isUnderscore());
			handler.setUseStream(this.getUseStream());
			handler.setPrefix(sPrefix);
			handler.setSubscription(sSubscription);
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// No external entities in the generated XML
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			ByteArrayInputStream bs = new ByteArrayInputStream(xmlString.getBytes());

			saxParser.parse(bs, handler);

		} catch (SAXParseException spe) {
			logger.error(MessageManager.getMessage("Sqlldr.Parseerr",
					new Object[] {spe.toString(), Integer.valueOf(spe.getLineNumber()),
							Integer.valueOf(spe.getColumnNumber()), spe.getPublicId(), spe.getSystemId() }));
			ex  = spe;
		} catch (SAXException se) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[] {Define.stackTraceToString(se)}));
			ex = se;
		} catch (Exception t) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[] {Define.stackTraceToString(t)}));
			ex = t;
		}
		// The exception is held and thrown after the catches so that every failure path ends in
		// the same throw.
		if (ex != null) {
			throw ex;
		}
		return true;
	}

	private String getControlFilePath() {
		return controlFilePath;
	}

	public boolean isUnderscore() {
		return underscore;
	}

	public void setUnderscore(boolean underscore) {
		this.underscore = underscore;
	}

	public boolean isLowercase() {
		return lowercase;
	}

	public void setLowercase(boolean lowercase) {
		this.lowercase = lowercase;
	}

	public boolean isMuoccurence() {
		return muoccurence;
	}

	public void setMuoccurence(boolean muoccurence) {
		this.muoccurence = muoccurence;
	}

	public boolean isCompatiable23() {
		return compatiable23;
	}

	public void setCompatiable23(boolean compatiable23) {
		this.compatiable23 = compatiable23;
	}

	public Xml2SqlLoaderControlHandler getHandler() {
		return handler;
	}
	public boolean getUseStream() {
		return this.useStream;
	}
	
	public void setUseStream(boolean b) {
		this.useStream = b;
	}
	public String getPrefix() {
		return sPrefix;
	}
	public void setPrefix( String $pre) {
		sPrefix = $pre;
	}
	public String getSubscription() {
		return sSubscription;
	}
	public void setSubscription( String $sub) {
		sSubscription = $sub;
	}
}
