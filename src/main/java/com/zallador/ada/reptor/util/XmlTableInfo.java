/*
 * Answers whether a column belongs to a table according to an XML schema read from WebDAV. The
 * schema file is named by the ReptorSQLData, and constructTableLayout parses it with SAX through
 * XmlTableInfoHandler, which fills xmlInfo with table names mapped to their column lists.
 * nameInXMLSchema loads each schema file once and records it in tableList. When a column is
 * missing, it rebuilds the map once before answering.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.config.WebdavResourceFactory;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlTableInfo {

	private static final Logger logger = LogManager.getLogger(XmlTableInfo.class);

	/**
	 * Schema file names already parsed, so a repeated call for the same file skips the WebDAV read
	 * and the parse.
	 */
	private ArrayList<String> tableList = new ArrayList<String>();

	/**
	 * Written into by XmlTableInfoHandler through the reference passed in setXmlInfo; a reload
	 * replaces the whole map rather than clearing it.
	 */
	private Hashtable<String, ArrayList<String>> xmlInfo; // key is table name
	private ReptorSQLData sqlData;

	public XmlTableInfo(ReptorSQLData sqlData) throws Exception {
		this.sqlData = sqlData;
		xmlInfo = new Hashtable<String, ArrayList<String>>();
	}

	/**
	 * Reads the resource named xmlFileName plus ".XML" through a new XMLWebDavUtility and parses
	 * it into the current xmlInfo; read failures are logged and rethrown, so the method either
	 * returns true or throws.
	 */
	private boolean constructTableLayout(final String xmlFileName) throws Exception {
		XMLWebDavUtility webDavUtility = null;
		String xmlString = null;
		Exception ex = null;

		XmlTableInfoHandler handler = null;
		try {
			// read xml schema from webdav server
			webDavUtility = new XMLWebDavUtility((WebdavResourceConfig) WebdavResourceFactory.getResource("config"));
			xmlString = webDavUtility.getResource(webDavUtility.getWebDavFileName(xmlFileName));
		} catch (SAXParseException spe) {
			logger.error(MessageManager.getMessage("Sqlldr.Parseerr", new Object[]{spe.toString(), spe.getLineNumber(), spe.getColumnNumber(),
			    spe.getPublicId(), spe.getSystemId()}));
			ex = spe;
		} catch (SAXException se) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(se) }));
			ex = se;
		} catch (Exception t) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(t) }));
			ex = t;
		}

		if (ex != null) {
			throw ex;
		}

		// The handler keeps the xmlInfo reference held at this moment, so a caller wanting a fresh
		// load must swap in a new map before calling.
		handler = new XmlTableInfoHandler(null);
		handler.setXmlInfo(xmlInfo);
		handler.setLowercase(sqlData.bLowerCase);
		handler.setUnderscore(sqlData.bHyphenConvert);

		try {
			// external entities are not resolved
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The string is parsed as characters, so no byte charset applies.
			parserFactory.newSAXParser().parse(new InputSource(new StringReader(xmlString)), handler);
			return true;
		} catch (Exception ex2) {
			logger.error(MessageManager.getMessage("Sqldbs.Tableerr", new Object[]{ex2.toString()}));
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex2) }));
			logger.error("DEBUG: xmlFileName: " + xmlFileName);
			logger.error("DEBUG: xmlString: " + xmlString);

			throw ex2;
		}
	}

	/**
	 * Returns false only when the schema lists the table but still lacks the column after one
	 * reload. A null file name or an unknown table yields true. Example: table T with columns A
	 * and B, asked for C: the schema is reparsed, and if T still has only A and B, the result is
	 * false.
	 */
	public boolean nameInXMLSchema(String tableName, String columnName) throws Exception {
		String errorMessage = "ERROR: internal sqlData is null";

		if (sqlData == null) {
			logger.error(errorMessage);
			throw new Exception(errorMessage);
		}

		String xmlFileName = sqlData.getXmlFileName();

		// A null file name means no schema applies, so every column is accepted.
		if (xmlFileName == null) {
			return true;
		}

		if (!tableList.contains(xmlFileName)) {
			if (xmlFileName == null || xmlFileName.length() == 0) {
				errorMessage = MessageManager.getMessage("Sqlldr.Notable", new Object[]{xmlFileName});
				logger.error(errorMessage);
				throw new Exception(errorMessage);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG, open XML file '" + xmlFileName + "' and reading XML schema");
			}

			constructTableLayout(xmlFileName);

			tableList.add(xmlFileName);
		}

		ArrayList<String> tableColumns = xmlInfo.get(tableName);
		if (tableColumns == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG, skip queryed column: column name: '" + columnName + "' because table '" + tableName
				    + "' doesn't exist in xmlInfo.");
			}
			return true;
		}

		if (!tableColumns.contains(columnName)) {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG, column name: '" + columnName + "' is not in table '" + tableName + "', try read table again");
			}

			// The old map is kept so that a failed reparse restores the earlier cache before the
			// exception propagates.
			Hashtable<String, ArrayList<String>> oldInfo = xmlInfo;
			xmlInfo = new Hashtable<String, ArrayList<String>>();
			try {
				constructTableLayout(xmlFileName);
			} catch (Exception e) {
				xmlInfo = oldInfo;
				throw e;
			}
			tableList.add(xmlFileName);

			tableColumns = xmlInfo.get(tableName);
			// If the table disappears after the reload, tableColumns is null and the column is
			// accepted.
			if (tableColumns != null && !tableColumns.contains(columnName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG, skip queryed column: column name: '" + columnName + "' is not in table '" + tableName
					    + "' according XML schema");
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
}
