package com.zallador.ada.reptor.transformer;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.xml.XmlSpecialChar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class transforms a xml document with a cached xslt template.
 *
 */
public class TransformerDocument {

	// log4j object
	private static final Logger logger = LogManager.getLogger(TransformerDocument.class);

	// Byte Array of transformed message
	private ByteArrayOutputStream baStream = null;
	/**
	 * Cache entry shared by every instance created with the same filename; its factory and
	 * template are filled on first transform and reused afterwards.
	 */
	private Translet obTranslet = null;

	// hashtable to store the templates
	public static Hashtable<String,Translet> htTranslet = new Hashtable<String,Translet>();
	// currently in transform
	private static int iCount = 0;
	
	// object to synchronize the count on
	private static Object oLock = new Object(); 

	/**
	 *  Constructor with the Xslt and xml to transform
	 *
	 *@param  filename  key of the cached template
	 *@param  xsltIn  Xslt to transform
	 *@param  xmlIn  Xml to transform
	 */
	public TransformerDocument(String filename, String xsltIn, String xmlIn) {

		// Lookup, template creation and transform all run under one static lock, so only one
		// document transforms at a time and a cached Translet is never compiled by two threads at
		// once.
		synchronized (oLock) {
			
			iCount++;
			
			logger.debug(MessageManager.getMessage("Transf.Displayfile",new Object[] {filename,iCount}));
				
			// if Hashtable does contain the key
			if (htTranslet.containsKey(filename)) 
				// get Key
				obTranslet = htTranslet.get(filename);
			else {
				// no, than put
				obTranslet = new Translet();
				// A new entry has a null factory, so transformDocument compiles xsltIn for it;
				// later calls with the same filename reuse that template and ignore their own
				// xsltIn.
				htTranslet.put(filename,obTranslet);
			}
			
			// transform the document						
			transformDocument(xsltIn, xmlIn);
				
			iCount--;
		}
	}


	/**
	 * Transforms a xml string with a Xslt string after converting special chars
	 *  
	 * @param  xsltIn   The xsl to apply to the xml
	 * @param  xmlIn  The xml will be transformed
	 */
	public void transformDocument(String xsltIn, String xmlIn) {
		// check if inputs are valid
		if (xsltIn == null || xmlIn == null) {
			logger.error(MessageManager.getMessage("Engine.Transnull"));
			return;
		}

		Result res = null;
		// create a byte array as output
		baStream = new ByteArrayOutputStream();
		// Each call starts a fresh buffer, so getXmlString only returns the output of the latest
		// transform that got this far.
		res = new StreamResult(baStream);

		XmlSpecialChar converter = new XmlSpecialChar(xmlIn);
		String newlineEncoding = null;

		try {
			newlineEncoding = converter.getOutputString();
			byte[] baXml = newlineEncoding.getBytes("utf8");
			ByteArrayInputStream is = new ByteArrayInputStream(baXml);
			Source xmlSource = new StreamSource(is);
			
			// no template yet, than create the translet
			if ( obTranslet.factory == null) {
					
				if (logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("DEBUG: TransformerDocument:transformDocument():$xsltIn:[");
					sb.append(xsltIn).append("]");
					logger.debug(sb.toString()) ;
				}

				// create translet
				byte[] baXslt = xsltIn.getBytes("utf8");
				ByteArrayInputStream isXslt = new ByteArrayInputStream(baXslt); 
				Source xsltSource = new StreamSource(isXslt);
				TransformerFactory factory = TransformerFactory.newInstance();
				obTranslet.template = factory.newTemplates(xsltSource);
				obTranslet.factory = factory;
			}
			// Create the transformer
			Transformer trans = obTranslet.template.newTransformer();
			trans.transform(xmlSource, res);
		} catch (Exception ex) { 
			// Any failure logs the stack, the raw XML, the converted XML (null if the conversion
			// failed) and the XSLT; the buffer keeps whatever was written before the failure.
			logger.error(MessageManager.getMessage("System.Stack",new Object[] {printException(ex)}));
			logger.info(MessageManager.getMessage("System.Xml",new Object[] {xmlIn}));
			logger.info(MessageManager.getMessage("System.XmlNewLine",new Object[] {newlineEncoding}));
			logger.info(MessageManager.getMessage("System.Xslt",new Object[] {xsltIn}));
		}	
	}


	/**
	 * Get Transformed Xml as String  
	 *
	 * @return String 
	 */
	public String getXmlString() { 
		String tXml = null;  
		if (baStream != null) {
			byte[] bytes = baStream.toByteArray();
			try {
				tXml =  new String(bytes, "utf8");
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("Transf.Convert"));
			}
		}

		// Null when no transform has created a buffer yet, for example after a call with a null
		// xsltIn or xmlIn.
		return tXml;
	}

	/**
	 *  Get the Stacktrace 
	 *
	 * @param ex 
	 * @return String
	 */
	public static String printException(Exception ex) {

		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));

		return sw.toString();
	}

	/**
	 *  Remove the template of the file from the template Hashtable
	 *
	 * @param filename 
	 */
	public static void removeTranslet(String filename) {

		// if Hashtable does contain the key
		if (htTranslet.containsKey(filename))
			// remove it
			htTranslet.remove(filename);		
	}

	/**
	 * A non-null factory marks the template for this key as already compiled.
	 */
	class Translet {
		public TransformerFactory factory = null;    
	    public Templates template = null; 
	}
	
}
