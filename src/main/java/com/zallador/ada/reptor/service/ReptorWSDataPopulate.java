/*
 * Builds the web-service form of a populate. Each base table first gets a sn0:delete message keyed
 * by its primary-key before-image values. ReptorWSDataInsert.getWSInsert then adds one insert per
 * table to the same list, so the deletes come first and everything shares one transaction id.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorWSDataPopulate {	

	private static final Logger logger = LogManager.getLogger(ReptorWSDataPopulate.class);
	
	public static String[] getWSPopulate ( Table[] tbls ) throws Exception {
		
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
	    try {		
			ArrayList<String> list = new ArrayList<String>();
			for (int index = 0; index < tbls.length; index++) {				
				String table = tbls[index].getName();
				Column[] cols = tbls[index].getColumns();								
				
				if (tbls[index].isBaseTable()) {
					
					StringBuilder sb = new StringBuilder();
					sb.append("<sn0:delete><tablename>");
					sb.append(table).append("</tablename><criteria>");
					
					// The key count decides the separator: the first key gets none, and each later
					// key gets " AND ".
					int keys = 0;
					for (int i = 0; i<cols.length; i++) {
						if (cols[i].hasPrimaryKey()) {
							String name = cols[i].getName();
							// The before image is used so the delete matches the row as it was
							// before the change.
							String v = cols[i].getBi();
							if (keys++ > 0)
								sb.append(" AND ");
							sb.append(name).append(" = ");
							sb.append(escapeXml(v));
						}
					}
					sb.append("</criteria></sn0:delete>");
					list.add(sb.toString());					
				}			
			}
			// The list is non-null, so getWSInsert reuses the transaction id set above.
			return ReptorWSDataInsert.getWSInsert(list, tbls);
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}) );
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		    throw ex; 
		}		
	}

	/**
	 * Escapes &, < and > only; null returns null, which is appended as "null".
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
