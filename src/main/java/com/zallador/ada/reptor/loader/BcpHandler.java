/*
 * Parses an XML layout description with SAX, pairing each FIELD element, which gives an ID, type,
 * prefix length, max length and collation, with the COLUMN element whose SOURCE equals that ID,
 * which adds name, column type, precision and scale. startDocument resets the state, startElement
 * fills a list in document order, and endDocument re-keys that list by column name for
 * getBcpColumnHashtable. A COLUMN is resolved only against FIELD elements already seen, so FIELD
 * entries must come before the COLUMN entries that reference them.
 */
package com.zallador.ada.reptor.loader;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BcpHandler extends DefaultHandler {

	private static final String nodeColumn = "COLUMN";
	private static final String nodeField = "FIELD";
	
	private static final String attrValueId = "ID";
	private static final String attrValueType = "xsi:type";
	private static final String attrValuePrefixLen = "PREFIX_LENGTH";
	private static final String attrValueMaxLen = "MAX_LENGTH";
	private static final String attrValueCollation = "COLLATION";
	private static final String attrValueSource = "SOURCE";
	private static final String attrValueName = "NAME";
	private static final String attrValuePrecision = "PRECISION";
	private static final String attrValueScale = "SCALE";
	
	private ArrayList<BcpFieldInfo> bcpColumnArray;
	private Hashtable<String, BcpFieldInfo> bcpColumnHashtable;

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException {
		// Falls back to the qualified name because parsers that are not namespace-aware report an
		// empty local name.
		String elementName = "".equals(localName) ? qualifiedName : localName;
		if(null != attrs) {
			if(elementName.equals(nodeField) == true) {
				BcpFieldInfo bcp = new BcpFieldInfo();
				// A missing ID attribute yields an empty string, and Integer.parseInt then throws
				// NumberFormatException.
				bcp.setIndex(Integer.parseInt(getAttributeValue(attrs, attrValueId)));
				bcp.setFieldType(getAttributeValue(attrs, attrValueType));
				String prefix_length = getAttributeValue(attrs, attrValuePrefixLen);
				// Prefix length and max length are optional, so they are set only when the
				// attribute is present and non-empty.
				if (prefix_length != null && prefix_length.length() > 0)
					bcp.setPrefixLength(Integer.parseInt(prefix_length));
				String sMaxLen = getAttributeValue(attrs, attrValueMaxLen);
				if(sMaxLen != null && sMaxLen.length() > 0)
					bcp.setMaxLength(Integer.parseInt(sMaxLen));
				bcp.setCollation(getAttributeValue(attrs, attrValueCollation));
				bcpColumnArray.add(bcp);
			} else if(elementName.equals(nodeColumn) == true) {
				String sSource = getAttributeValue(attrs, attrValueSource);
				int iSource = Integer.parseInt(sSource);
				BcpFieldInfo myBcp = null;
				// The loop does not stop at the first match, so with duplicate IDs the last FIELD
				// carrying that ID receives the column data.
				for(BcpFieldInfo b: bcpColumnArray) {
					if(b.getIndex() == iSource) {
						myBcp = b;
					}
				}
				myBcp.setName(getAttributeValue(attrs, attrValueName));
				myBcp.setColumnType(getAttributeValue(attrs, attrValueType));
				String sPrecision = getAttributeValue(attrs, attrValuePrecision);
				if(sPrecision != null && sPrecision.length() > 0)
					myBcp.setPrecision(Integer.parseInt(sPrecision));
				String sScale = getAttributeValue(attrs, attrValueScale);
				if(sScale != null && sScale.length() > 0)
					myBcp.setScale(Integer.parseInt(sScale));
			}
		}
	}

	/**
	 * Keys the entries by column name; if two entries share a name, the later one in the list
	 * replaces the earlier one.
	 */
	public void endDocument() throws SAXException {
		for(BcpFieldInfo b: bcpColumnArray) {
			bcpColumnHashtable.put(b.getName(), b);
		}
	}
	
	/**
	 * Matches by local name, or by qualified name when the local name is empty, and returns the
	 * first hit; an absent attribute returns an empty string rather than null.
	 */
	private String getAttributeValue(Attributes attrs, String attrName)	{
		String value = "";
		for(int i = 0; i < attrs.getLength(); i ++)
		{
			String attributeName = attrs.getLocalName(i);
			if("".equals(attributeName))
				attributeName = attrs.getQName(i);
			if(attrName.equals(attributeName) == true)
			{
				value = attrs.getValue(i);
				break;
			}
		}
		return value;
	}

	public Hashtable<String, BcpFieldInfo> getBcpColumnHashtable() {
		return bcpColumnHashtable;
	}
	
	/**
	 * Both collections are recreated here, so each parse starts empty, and getBcpColumnHashtable
	 * returns null until a document has begun.
	 */
	public void startDocument() throws SAXException {
		bcpColumnArray = new ArrayList<BcpFieldInfo>();
		bcpColumnHashtable = new Hashtable<String, BcpFieldInfo>();
	}



}
