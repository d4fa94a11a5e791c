/*
 * Scans the input as plain text on three nested levels, cutting it at each closing TransactionPart
 * tag, inside that at each closing E tag, and inside that at each /> of an F tag. Each cut piece
 * goes into one StringBuilder, either unchanged or with its ai value rewritten, so the pieces join
 * back into the full input.
 */
package com.zallador.ada.reptor.xml;

import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites raw newlines as &#xA; and &#xD; in F elements that contain ai='...' and sit inside E
 * and TransactionPart elements. All other text is copied unchanged.
 */
public class XmlSpecialChar {
	private static final Logger logger = LogManager.getLogger(XmlSpecialChar.class);
	private String inputString;
	private String outputString = null;

	public XmlSpecialChar( String xmlOriginal ) {
		inputString = xmlOriginal;
	}

	/*
	 * parse the string, and re-encode newline symbols
	 */
	public void parseIt() throws Exception {
		if( inputString == null ) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		String transactionPartRestString = inputString;
		do {
			String restString = transactionPartRestString;
			int startIndex = restString.indexOf("<TransactionPart ");
			int endIndex = restString.indexOf("</TransactionPart>",
					startIndex + "<TransactionPart ".length());
			if (startIndex == -1 || endIndex == -1) {
				//none found, break;
				sb.append(restString);
				break;
			}
			endIndex += "</TransactionPart>".length();
			// The chunk starts at 0, so any text before the opening tag travels with it and is
			// copied by the inner loops.
			String transactionPartString = restString.substring(0, endIndex);
			transactionPartRestString = restString.substring(endIndex);

			String eventRestString = transactionPartString;
			do {
				restString = eventRestString;
				startIndex = restString.indexOf("<E File=");
				endIndex = restString.indexOf("</E>", startIndex
						+ "<E File=".length());
				if (startIndex == -1 || endIndex == -1) {
					sb.append(restString);
					break;
				}
				endIndex += "</E>".length();
				String eventString = restString.substring(0, endIndex);
				eventRestString = restString.substring(endIndex);

				String fieldRestString = eventString;
				do {
					restString = fieldRestString;
					startIndex = restString.indexOf("<F ");
					endIndex = restString.indexOf("/>", startIndex
							+ "<F ".length());
					// An F chunk ends at the first /> after its opening, and any text after the
					// last F of an event is copied as is.
					if (startIndex == -1 || endIndex == -1) {
						sb.append(restString);
						break;
					}
					endIndex += "/>".length();
					String fieldString = restString.substring(0, endIndex);
					fieldRestString = restString.substring(endIndex);
					// process the field string
					startIndex = fieldString.indexOf("ai='");
					endIndex = fieldString.indexOf("'", startIndex
							+ "ai='".length());
					// A field with no single-quoted ai value is copied unchanged.
					if (startIndex == -1 || endIndex == -1) {
						sb.append(fieldString);
					} else {
						endIndex += "'".length();
						// The value keeps its ai=' prefix and closing quote; for ai='a<LF>b' only
						// this part becomes ai='a&#xA;b', while the text around it in the field is
						// copied unchanged.
						String valueString = fieldString.substring(startIndex, endIndex);
						if (valueString.indexOf('\n') == -1
								&& valueString.indexOf('\r') == -1) {
							sb.append(fieldString);
						} else {
							String newlineEncoding = valueString.replaceAll(
									"\n", "&#xA;").replaceAll("\r", "&#xD;");
							sb.append(fieldString.substring(0, startIndex));
							sb.append(newlineEncoding);
							sb.append(fieldString.substring(endIndex));
						}
					}
				} while (fieldRestString != null
						&& fieldRestString.length() != 0);
			} while (eventRestString != null && eventRestString.length() != 0);
		} while (transactionPartRestString.length() != 0);
		// An empty input leaves the builder empty, so outputString stays null, just as it does for
		// a null input.
		if( sb.length() != 0 ) {
			outputString = sb.toString();
		}
		return;
	}

	/**
	 * Each call parses inputString again and rebuilds the result from scratch.
	 */
	public String getOutputString() throws Exception {
		parseIt();
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(Define.newLine).append("Input String: ").append(Define.newLine);
			sb.append(inputString).append(Define.newLine);
			sb.append("Output String: ").append(Define.newLine);
			sb.append(outputString).append(Define.newLine);
			logger.debug(sb.toString());
		}
		return outputString;
	}

}
