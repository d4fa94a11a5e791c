/*
 * Turns each table's column metadata into one sn0:create XML message, giving name, type, length
 * and precision per column. It returns one message per table, in array order.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorWSDataCreate {

	private static final Logger logger = LogManager.getLogger(ReptorWSDataCreate.class);
	
	public static String[] getWSCreate ( Table[] tbls ) throws Exception {
		
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
	    try {		
			ArrayList<String> list = new ArrayList<String>();
			
			for ( Table table : tbls ) {									
				
				Column[] cols = table.getColumns();												
				StringBuilder sb = new StringBuilder();
				sb.append("<sn0:create>");
				sb.append("<table>").append(table.getName()).append("</table>");
				// An outer element wraps one inner element per column; for example, a column id,
				// INT, 4, 0 gives
				// <element><elementName>id</elementName><elementType>INT</elementType>...</element>.
				sb.append("<element>");
				for ( Column column : cols ) {
					sb.append("<element>");
					sb.append("<elementName>").append(column.getName()).append("</elementName>");
					sb.append("<elementType>").append(column.getType()).append("</elementType>");
					sb.append("<elementLength>").append(column.getLength()).append("</elementLength>");
					sb.append("<elementPre>").append(column.getPre()).append("</elementPre>");
					sb.append("</element>");
				}
				sb.append("</element>");
				sb.append("</sn0:create>");
				list.add( sb.toString() );												
			}
			String[] cmds = new String[list.size()];
			list.toArray(cmds);
			return cmds;																					
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		    throw ex; 
		}		
	}	
}
