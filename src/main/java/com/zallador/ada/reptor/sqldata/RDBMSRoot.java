/*
 * Optional node above the schemas, of type DB_TYPE_ROOT, that adds only its "RDBMS Root" header
 * for dump output.
 */
package com.zallador.ada.reptor.sqldata;

/**
 *********************************************************************
 * <p>
 * Reptor SQLData portal data source object
 *********************************************************************
 */

public class RDBMSRoot extends RDBMSObject {
	
	public RDBMSRoot(RDBMSObject parent, String name) {
		super(parent, name, RDBMSObject.DB_TYPE_ROOT);
	}

	public void dump(StringBuffer sb) {
		dump(sb, "RDBMS Root");
	}

}
