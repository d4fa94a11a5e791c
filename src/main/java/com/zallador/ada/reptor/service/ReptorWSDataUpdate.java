/*
 * Builds one sn0:update XML message per table, listing each column's name with its XML-escaped
 * after-image value. The messages carry no criteria element. getWSUpdate is the entry point,
 * getWSUpdateRequest loops over the tables, and getWSUpdateCore writes one message.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorWSDataUpdate {

	private static final Logger logger = LogManager.getLogger(ReptorWSDataUpdate.class);

	/**
	 * The transaction id is set here. getWSUpdateRequest then receives a null list, so it creates
	 * the list and sets the transaction id once more.
	 */
	public static String[] getWSUpdate( Table[] tbls ) throws Exception {
		
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
		try {
			return getWSUpdateRequest(null, tbls);
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}) );
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			throw ex; 
		}		
	}
	
	/**
	 * A supplied list is extended in place and keeps its id; the result holds its earlier entries
	 * followed by one update per table.
	 */
	public static String[] getWSUpdateRequest(ArrayList<String> list, Table[] tbls) throws Exception {
		
		if (list == null) {
			list = new ArrayList<String>();
			Define.setCurrentTransactionId(Define.IncArtTransactionId());
		}
		
		StringBuilder sb = null;
		try {
			for (int index = 0; index < tbls.length; index++) {
				Table table = tbls[index];
				sb = new StringBuilder();				
				sb = getWSUpdateCore( sb , table );
				list.add(sb.toString());
			}		
			String[] cmds = new String[list.size()];
			list.toArray(cmds);
			return cmds;
		} catch (Exception ex) {					
			logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}) );
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			throw ex; 
		}	
	}
	
	/**
	 * Same layout as the insert message but tagged sn0:update. Every column is sent, keys
	 * included, so the receiver has to identify the row from these values.
	 */
	public static StringBuilder getWSUpdateCore(StringBuilder sb, Table tbl) throws Exception {
		String table = tbl.getName();
	    String name, v;
	    Column[] cols = tbl.getColumns();
	   	    	    
	    sb.append("<sn0:update><tablename>"); 
	    sb.append(table).append("</tablename><element>");  	    	
	    for (int i = 0; i<cols.length; i++) {
	    	name = cols[i].getName();
	    	v = cols[i].getAi();
	    	sb.append("<element><elementName>");
	    	sb.append(name).append("</elementName><elementValue>");
	    	sb.append(escapeXml(v));
	    	sb.append("</elementValue></element>");
	    }
	    sb.append("</element></sn0:update>");
	    return sb;	    		
	}

	/**
	 * Escapes &, < and > only; null returns null, which StringBuilder.append writes as "null".
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
