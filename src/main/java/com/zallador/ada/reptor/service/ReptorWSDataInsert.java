/*
 * Builds sn0:insert XML messages that carry every column's name and XML-escaped after-image value.
 * getWSInsert calls getWSInsertCore once per table. It either starts a fresh list under a new
 * transaction id or extends a list supplied by a caller such as ReptorWSDataPopulate.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorWSDataInsert {

	private static final Logger logger = LogManager.getLogger(ReptorWSDataInsert.class);
	
	/**
	 * Appends to the caller's builder and returns it. Column and table names are written as they
	 * are, and only values are escaped.
	 */
	public static StringBuilder getWSInsertCore (StringBuilder sb, Table tbl) throws Exception {
		
	    String table = tbl.getName();
	    String name, v;
	    Column[] cols = tbl.getColumns();
	   	    	    
	    sb.append("<sn0:insert><tablename>"); 
	    sb.append(table).append("</tablename><element>");  	    	
	    for (int i = 0; i<cols.length; i++) {
	    	name = cols[i].getName();
	    	v = cols[i].getAi();
	    	sb.append("<element><elementName>");
	    	sb.append(name).append("</elementName><elementValue>");
	    	sb.append(escapeXml(v));
	    	sb.append("</elementValue></element>");
	    }
	    sb.append("</element></sn0:insert>");
	    return sb;	    	    			
  } 

	/**
	 * Escapes &, < and >; a null value returns null and is written by append as "null".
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

	/**
	 * A null list starts a new transaction id; a supplied list keeps its entries and its id, with
	 * the inserts added after them.
	 */
	public static String[] getWSInsert (ArrayList<String> list, Table[] tbls) throws Exception {
		 
		if (list == null) {
			list = new ArrayList<String>();
			Define.setCurrentTransactionId(Define.IncArtTransactionId());
		}
		
		// Declared outside the try so the catch can log the partial command of the table that
		// failed.
		StringBuilder sb = null;
		try {
			for (int index = 0; index < tbls.length; index++) {
				Table table = tbls[index];
				sb = new StringBuilder();				
				sb = ReptorWSDataInsert.getWSInsertCore( sb, table );				
				list.add(sb.toString());
			}		
			String[] cmds = new String[list.size()];
			list.toArray(cmds);
			return cmds;
		} catch (Exception ex) {					
			logger.error("Command Buffer: " + sb.toString());							
			logger.error(ex.getMessage());
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			throw ex; 
		}	
	}
		
}
