package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.JMSResourceConfig;

/**
 * Builds one XML document as a string. The constructor writes the header and the method element,
 * callers append content, and appendEnd closes the root element.
 */
public class JMSMessage {

    private StringBuilder message = null;

    public JMSMessage(String method, boolean resend, String table, String committed,
                          JMSResourceConfig jmsConfig) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><artdocument version=\"1\"");
        // getCommitInformation must not be null. The committed attribute is written only for
        // "true", "1" or "2".
        if (jmsConfig.getCommitInformation().equals("true")
            || jmsConfig.getCommitInformation().equals("1")
            || jmsConfig.getCommitInformation().equals("2")) {

            sb.append(" committed=\"").append(committed).append("\"");
        }
        sb.append(">");
        // Example: method "insert", resend true, table "T", commit setting "0" gives <artdocument
        // version="1"><method resend="y">insert</method><tableName>T</tableName> after the XML
        // declaration.
        if (resend) {
            sb.append("<method resend=\"y\">");
        } else {
            sb.append("<method>");
        }
        sb.append(method).append("</method>");

        if (table != null && table.length() > 0) {
            sb.append("<tableName>").append(table).append("</tableName>");
        }

        getMessage().append(sb.toString());
    }

    /**
     * Appends raw markup; element text goes through appendValue. The returned builder is the
     * message itself, so appends on it land in the same document.
     */
    public StringBuilder append(String string) {
        getMessage().append(string);
        return getMessage();
    }

    /**
     * A null value ends up as the text "null", because xmlEscapeText returns null and
     * StringBuilder.append writes it that way.
     */
    public StringBuilder appendValue(String string) {
        getMessage().append(xmlEscapeText(string));
        return getMessage();
    }
    
    public StringBuilder appendEnd(){
        getMessage().append("</artdocument>");
        return getMessage();
    }

    public StringBuilder getMessage() {
        if (message == null) {
            message = new StringBuilder();
        }
        return message;
    }
    
    
	/**
	 * Escape a given text so it can be inserted, for example, as content of an XML element. 
	 * 
	 * The &,<,>,", and ' characters are replaced with the corresponding escaped sequences.
	 * All characters with a value greater than 126 are replaced by their numeric character references. 
	 * 
	 * @param t the String to escape
	 * @return the escaped String
	 */
	public static String xmlEscapeText(String t) {
	    if(t == null) {
	    	return null;
	    }
	        
	    StringBuilder sb = new StringBuilder();
	    for(int i = 0; i < t.length(); i++) {
	        char c = t.charAt(i);
	        switch(c) {
		        case '<':
		        	sb.append("&lt;");
		        	break;
		        case '>': 
		        	sb.append("&gt;");
		        	break;
		        case '\"': 
		        	sb.append("&quot;");
		        	break;
		        case '&':  
		        	sb.append("&amp;");
		        	break;
		        case '\'': 
		        	sb.append("&apos;");
		        	break;
		        default:
		        	// Example: 'é' (233) becomes "&#233;". Characters are UTF-16 units; a surrogate
		        	// pair yields one reference to its code point. Control
		        	// characters below 0x20 pass unchanged.
		        	if(Character.isHighSurrogate(c) && i + 1 < t.length() && Character.isLowSurrogate(t.charAt(i + 1))) {
		        		sb.append("&#"+Character.toCodePoint(c, t.charAt(++i))+";");
		        	} else if(c > 0x7e) {
		        		sb.append("&#"+((int)c)+";");
		        	} else {
		        		sb.append(c);
		        	}
		    }
	    }
	    
	    return sb.toString();
	}
}
