/*
 * Finds a named attribute in raw XML text by plain string search, trying a double-quoted value
 * first and the single-quoted form only when no double-quoted one appears.
 */
package com.zallador.ada.reptor.xml;

public class XmlAttributes {
	public static String getAttributeFromXmlDocument(String attr, String xml) {

		int isAttr = -1;
		int ieAttr = -1;
		String sAttr = null;
		// get Attribute
		isAttr = xml.indexOf(attr + "=\"", 0);
		if (isAttr > 0) {
			// atribute value with "
			ieAttr = xml.indexOf("\"", isAttr + attr.length()
					+ 2);
			// For id in <F id="7"/> the match is at 3 and the value runs from 7 to the quote at 8,
			// giving 7; with no closing quote the result stays null.
			if (ieAttr > 0)
				sAttr = xml.substring(isAttr + attr.length() + 2,
						ieAttr);
		} else {
			isAttr = xml.indexOf(attr + "='", 0);
			if (isAttr > 0) {

				// attribute value with '
				ieAttr = xml.indexOf("'", isAttr
						+ attr.length() + 2);
				if (ieAttr > 0)
					sAttr = xml.substring(isAttr + attr.length()
							+ 2, ieAttr);

			} else {
				return null;
			}
		}
		return sAttr;
	}
}
