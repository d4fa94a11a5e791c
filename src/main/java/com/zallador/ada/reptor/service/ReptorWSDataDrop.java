/*
 * Emits a single sn0:drop XML message naming one table. It picks the table with the shortest name,
 * and on ties the first such table in the array wins.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.util.Define;

public class ReptorWSDataDrop {	

	public static String[] getWSDrop ( Table[] tbls ) throws Exception {
		
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
		try {
			
			// smallLen starts at 1000, so names of 1000 or more characters are never chosen and
			// index 0 is kept. An empty array fails at tbls[0].
			int rootTableIndex = 0, smallLen = 1000;
			String table = null;
			
			// the root table is the one with the shortest name
			for(int index=0; index<tbls.length; ++index) {
				table = tbls[index].getName();
				if ( table.length() < smallLen ) {
					rootTableIndex = index;
					smallLen = table.length();
				}
			}
			
			String[] cmds = new String[1];
			StringBuilder sb = new StringBuilder();
			sb.append("<sn0:drop><tablename>");
			sb.append( tbls[rootTableIndex].getName() );
			sb.append("</tablename></sn0:drop>");
			
			cmds[0] = sb.toString();
			return cmds;
			
		} catch (Exception ex) {
		    throw ex; 
		}		
	}	
}
