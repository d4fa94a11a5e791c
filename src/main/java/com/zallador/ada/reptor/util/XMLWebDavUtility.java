package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorXmlTree;
import com.zallador.ada.reptor.transformer.TransformerDocument;
import com.zallador.ada.reptor.webdav.PersistentWebdavUtil;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML utility routines for document building, field extension, etc.
 */

public class XMLWebDavUtility {

	private static final Logger logger = LogManager.getLogger(XMLWebDavUtility.class);

	/**
	 * Object to access to XSLT XML schemas on http server
	 */
	private final String xsltExtensionName = "XSLT.XML";
	private final String extensionName = ".XML";
	private DocumentBuilder docBuilder = null;
	private boolean bReady = false;
	private static Object oSaveLock = new Object();

	/*
	 * Webdav location
	 */
	private String webdavUrl = null;
	private String sHttpPort = null;

	/**
	 * Constructor
	 */
	public XMLWebDavUtility(WebdavResourceConfig webdavCfg) throws Exception {
		this.webdavUrl = webdavCfg.getWebdavUrl();
		this.sHttpPort = webdavCfg.getHttpPort();
		// An empty URL is derived from the HTTP port; the constructor throws only when both are
		// missing.
		if ((webdavUrl == null) || (webdavUrl.length() == 0)) {
			if ((sHttpPort == null) || (sHttpPort.length() == 0)) {
				throw new Exception("Webdav Url is not specified or can be created");
			}

			// Construct default Webdav Url with hardcoded URI, please change here
			webdavUrl = "http://localhost:" + sHttpPort + "/webdav/";
		}

		// Failures from here on are only logged, so the object is still built, with isReady false
		// and possibly no document builder.
		try {

			// Initialise document builder, external entities are not resolved
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded, so parsing never fetches outside
			// resources.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();

			String genericData = null;

			// The location (WebdavUrl, WebdavCollection) is set on PersistentWebdavUtil before the first read.
			PersistentWebdavUtil.setLocation(webdavUrl, webdavCfg.getWebdavCollection());
			genericData = PersistentWebdavUtil.readResource(getWebDavGenericFileName());
			if (genericData == null) {
				logger.error(MessageManager.getMessage("Webdav.Generic", new Object[]{getWebDavGenericFileName()}));
			} else {
				// The object is ready only once the generic stylesheet can be read, because saves
				// transform through it.
				bReady = true;
			}
		} catch (Exception ex1) {
			logger.error(MessageManager.getMessage("Webdav.Noaccess", new Object[]{webdavUrl}));
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex1) }));
		}
	}

	/**
	 * Check if ready
	 */
	public boolean isReady() {
		return bReady;
	}

	

	/**
	 * Try to convert the shortname generated document to the longname generated document if an original xml file could be found.
	 * 
	 * @param xmlData
	 *          The generated short name xml
	 * @return The converted long name xml, the original with long E and F tags if it names no file,
	 *         or null if the file's XSLT cannot be read or yields no output.
	 */
	public String webDavConvertSchema(String xmlData) {
		String fileName = getEFileName(xmlData);
		String xsltFile = null;
		String outputFile = null;
		String xsltFileName = null;

		try {
			// if file is not found it is possible that long name is used so convert back only to Event and Field tag.
			if (fileName == null) {
				// Without a File name no XSLT is applied: only the E and F start tags and the E
				// end tag are renamed to their long forms.
				String nofile = xmlData.replace("<E ", "<Event ");
				nofile = nofile.replace("</E>", "</Event>");
				nofile = nofile.replace("<F ", "<Field ");
				return nofile;
			}

			// Read target xslt file from webdav server
			xsltFileName = getWebDavXSLTFileName(fileName);
			xsltFile = PersistentWebdavUtil.readResource(xsltFileName);
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Webdav.Xslt", new Object[]{fileName}));
		}

		if (xsltFile != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: xslt: " + xsltFile);
				logger.debug("DEBUG: xmldata: " + xmlData);
			}

			// do the transformation from shortname xml to longname xml
			TransformerDocument td2 = new TransformerDocument(xsltFileName, xsltFile, xmlData);
			outputFile = td2.getXmlString();
			if (outputFile == null) {
				logger.warn(MessageManager.getMessage("System.Transerr"));
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: outputFile: " + outputFile);
				}
				// Remove XML header as it gets added by the transformer.
				String realOut = outputFile.substring(38);
				outputFile = realOut;
			}
		}

		// Null when the XSLT could not be read or the transform gave no output; the input is not
		// returned in that case.
		return outputFile;
	}

	/**
	 * Yields name plus ".XML", e.g. "CUST" becomes "CUST.XML".
	 */
	public String getWebDavFileName(String name) {
		return name + extensionName;
	}

	/**
	 * The suffix has no leading dot, e.g. "CUST" becomes "CUSTXSLT.XML".
	 */
	public String getWebDavXSLTFileName(String name) {
		return name + xsltExtensionName;
	}

	
	public String getWebDavGenericFileName() {
		return "GenericStyleSheet.xml";
	}

	/**
	 * Save given xml transaction to webdav xml file
	 * 
	 * @param trans
	 *          the transaction part to save
	 * @param name
	 *          file
	 * @return true if the files were written
	 * @throws Exception
	 */
	public boolean WebDavSaveSchema(TransactionPart trans, String name) throws Exception {
		boolean bReturn = false;
		// The lock is static, so saves from all instances run one at a time; the XML write, the
		// XSLT write and the translet removal for a name happen as one unit.
		synchronized (oSaveLock) {

			String genericName = getWebDavGenericFileName();

			// A null transaction or name is logged and thrown before anything is written.
			if ((trans == null) || (name == null)) {
				logger.error(MessageManager.getMessage("Webdav.Table"));
				throw new Exception("File not found");
			}

			String fileName = getWebDavFileName(name);
			String xsltName = getWebDavXSLTFileName(name);

			// append file to buffer
			StringBuilder sb = null;
			try {
				sb = new StringBuilder(4096);
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(Define.newLine);

				// Only an exception aborts here; the dump result is replaced by the write result
				// below.
				bReturn = ReptorXmlTree.dumpSingleTransactionPart(sb, trans);
				sb.append(Define.newLine);
			} catch (Exception ex2) {
				logger.error(MessageManager.getMessage("Webdav.Schema"));
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex2) }));
				throw ex2;
			}

			// Try to save buffer to webdav server
			try {

				// Escape ampersand characters in the content
				String contentStr = sb.toString();
				// Every '&' is escaped, including one that already starts an entity.
				contentStr = contentStr.replace("&", "&amp;");

				bReturn = PersistentWebdavUtil.writeResource(fileName, contentStr);
				if (!bReturn) {
					logger.error(MessageManager.getMessage("Webdav.Saveerr", new Object[]{name}));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(MessageManager.getMessage("Webdav.Save", new Object[]{fileName, contentStr}));
					}
				}

				// generate xslt file based on XML file and GenericStyleSheet.xml
				String genericData = PersistentWebdavUtil.readResource(genericName);
				// do the transformation from short name xml to specific long name xml (to intermediate xsl)
				TransformerDocument td = new TransformerDocument(genericName, genericData, contentStr);
				String xmlXsltSpc = td.getXmlString();

				// The XSLT is written even when the XML write failed, and the returned flag is true only
				// when both writes were.
				boolean bXslt = PersistentWebdavUtil.writeResource(xsltName, xmlXsltSpc);
				bReturn = bReturn && bXslt;
				// Remove existing precompiled XSLT file
				TransformerDocument.removeTranslet(xsltName);

				StringBuilder sb0 = new StringBuilder();
				sb0.append("XSLT file '").append(xsltName).append("': ").append(Define.newLine).append(xmlXsltSpc);

				if (!bXslt) {
					logger.error(MessageManager.getMessage("Webdav.Saveerr", new Object[]{sb0.toString()}));
				} else {
					final StringBuilder sb2 = new StringBuilder();
					sb2.append("DEBUG: Save ").append(sb0);
					logger.debug(sb2.toString());
				}

			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("Webdav.Manage", new Object[]{fileName}));
				throw ex;
			}

		}

		return bReturn;
	}

	/**
	 * Get the xml filename by using <TransactionPart ...> <E File=.> </E> etc...
	 * 
	 * @param xml
	 *          The xml string
	 * @return E File name or null if none found
	 */
	public String getEFileName(String xml) {
		String fileName = null;

		String sub = null;
		String file = null;
		String prefix = null;
		boolean bPrefix = true;

		StringBuilder sb = null;

		// For long documents only the first Event block is parsed.
		if (xml.length() > 1024) {
			// Find and add the first Event block to the static preambles
			int indexOfF = 0;
			int indexOfE = xml.indexOf("<E ");
			if (indexOfE > 0) {
				indexOfF = xml.indexOf("><F ", indexOfE);
			}

			if (indexOfF > 0) {
				// Valid document.
				sb = new StringBuilder(indexOfE + 256);
				sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><OutSider>\n");

				// Keeps text up to and including the '>' that closes the first E start tag, e.g.
				// '...<E File="X"><F ...' becomes '...<E File="X">'; the appended end tags assume
				// that E sits inside a TransactionPart.
				sb.append(xml.substring(0, indexOfF + 1));
				sb.append("</E></TransactionPart></OutSider>");
				if (logger.isDebugEnabled()) {
					String xt = sb.toString();
					logger.debug("DEBUG: Partial XML Document:" + xt);
				}
			}
		}
		if (sb == null) {
			sb = new StringBuilder(xml.length() + 128);
			// Wrapping in an OutSider root lets the parser accept input that has several top-level
			// elements.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><OutSider>\n");
			sb.append(xml);
			sb.append("</OutSider>");
		}

		// Extract "File" attribute
		String sTemp = sb.toString();
		byte[] baXml;
		try {
			baXml = sTemp.getBytes("UTF8");
		} catch (Exception ex1) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex1) }));
			return null;
		}

		ByteArrayInputStream is = new ByteArrayInputStream(baXml);
		// parse document

		try {
			Document doc;
			try {
				// Any parse failure ends with null, as if no File were found.
				doc = docBuilder.parse(is);
			} catch (Exception pe) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(pe) }));
				// If this fails then they document is wrong
				return null;
			}

			// iterator over TransactionPart and find Sub entry
			NodeList elements1 = doc.getElementsByTagName("TransactionPart");
			if (elements1.getLength() > 0) {
				Element example = (Element) elements1.item(0);
				sub = example.getAttribute("Sub");
				// An empty Sub or Prefix attribute counts as absent.
				if ((sub != null) && (sub.length() == 0)) {
					sub = null;
				}
				prefix = example.getAttribute("Prefix");
				if ((prefix != null) && (prefix.length() == 0)) {
					prefix = null;
				}
			}

			// take the File entry of the first E entry
			NodeList elements2 = doc.getElementsByTagName("E");
			if (elements2 != null) {
				for (int j = 0; j < elements2.getLength(); j++) {
					Element example = (Element) elements2.item(j);
					file = example.getAttribute("File");
					if ((file != null) && (file.length() > 0)) {
						fileName = file;
					}
					// Only the first E element is examined, even when its File is empty.
					break;
				}

				// Prefix only matters when Sub is set: "N" in any case drops the Sub prefix, and
				// any other value keeps it.
				if (sub != null && prefix != null) {
					if (prefix.compareToIgnoreCase("N") == 0) {
						bPrefix = false;
					} else if (prefix.compareToIgnoreCase("Y") == 0) {
						bPrefix = true;
					}
				}

				// E.g. Sub="MA01" and File="CUST" give "MA01_CUST".
				if (sub != null && bPrefix == true && fileName != null)
					fileName = sub + "_" + file;
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex) }));

		}
		return fileName;
	}

	public String getResource(String name) {
		return PersistentWebdavUtil.readResource(name);
	}
}
