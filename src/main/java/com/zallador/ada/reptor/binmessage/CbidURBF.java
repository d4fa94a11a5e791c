package com.zallador.ada.reptor.binmessage;

/**
 * Represents a link between a {@link BinaryURBD} block which contains information regarding the update on a parent and a child {@link BinaryURBF} that contains the actual data
 * from the child record.
 */
public class CbidURBF {
	/**
	 * Holds dbid and fnr together with one BinaryURBF, all package-visible and set only by the
	 * constructor.
	 */
	short dbid;
	short fnr;
	BinaryURBF urbf;

	public CbidURBF( short dbid, short fnr, BinaryURBF urbf ) {
		this.dbid = dbid;
		this.fnr = fnr;
		this.urbf = urbf;
	}
	
}
