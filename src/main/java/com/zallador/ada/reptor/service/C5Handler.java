package com.zallador.ada.reptor.service;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class C5Handler. This will generate the sax handler for parsing C5 xml messages.
 */
public class C5Handler extends DefaultHandler {

	/**
	 * Receives the attribute values of the C5 element, keyed by attribute name.
	 */
	Hashtable<String, String> tags;

	/**
	 * These names serve both as the XML names matched and as the keys written into tags, so
	 * changing one changes both.
	 */
	public String tagC5 = "C5";
	public String tagOp = "Op";
	public String tagDBID = "DBID";
	public String tagFNR = "FNR";
	public String tagState = "State";
	public String tagSub = "Sub";
	public String tagFile = "File";
	public String tagValue = "Value";

	/**
	 * Initializing the handler.
	 *
	 * @param _tags a Hashtable that receives the attribute values found by the sax parser
	 */
	public C5Handler(Hashtable<String, String> _tags) {
		tags = _tags;
	}

	/* Event Handlers */
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
	 * java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attrs) throws SAXException {

		// Without namespace-aware parsing localName is empty, so the qualified name is used
		// instead.
		String elementName = ("".equals(localName)) ? qualifiedName : localName;

		// <C5
		if (attrs != null) {
			// Only C5 elements are recorded; each one overwrites the previous values, so the table
			// ends with the last C5's attributes.
			if (elementName.equals(tagC5)) {

				// A missing attribute is stored as "" because Hashtable rejects null values, so
				// all seven keys are present after any C5 element.
				tags.put(tagOp, getAttributeValue(attrs, tagOp));
				tags.put(tagDBID, getAttributeValue(attrs, tagDBID));
				tags.put(tagFNR, getAttributeValue(attrs, tagFNR));
				tags.put(tagState, getAttributeValue(attrs, tagState));
				tags.put(tagSub, getAttributeValue(attrs, tagSub));
				tags.put(tagFile, getAttributeValue(attrs, tagFile));
				tags.put(tagValue, getAttributeValue(attrs, tagValue));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName)
			throws SAXException {
	}

	/**
	 * Gets the attribute value.
	 *
	 * @param attrs the attrs
	 * @param attrName the attr name
	 * @return the attribute value
	 */
	private String getAttributeValue(Attributes attrs, String attrName) {
		String value = "";
		for (int i = 0; i < attrs.getLength(); i++) {
			String attributeName = attrs.getLocalName(i);
			// Same fallback as for element names when the parser gives no local name.
			if ("".equals(attributeName)) {
				attributeName = attrs.getQName(i);
			}
			// Exact, case-sensitive match; the first match wins.
			if (attrName.equals(attributeName)) {
				value = attrs.getValue(i);
				break;
			}
		}
		return value;
	}
}
