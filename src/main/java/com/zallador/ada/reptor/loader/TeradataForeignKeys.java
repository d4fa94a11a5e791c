/*
 * Collects foreign-key relations through JDBC DatabaseMetaData and turns them into drop and add
 * statements. The constructor queries the exported keys of a base table, then of each table those
 * keys point to, one level deep. It stores each non-empty result in oTables under the queried
 * table's name. dropForeignKeysTables and addForeignKeysTables walk oTables and join the
 * statements that TeradataTableRelations builds for each table into one list.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.service.ReptorDatabase;
import com.zallador.ada.reptor.service.ReptorSQLData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will obtain the foreign keys for a teradata database
 * We will use these foreign keys to establish the parent child relations for initial loads.
 * We will drop the foreign keys if necessary and add them back in.
 *
 */
public class TeradataForeignKeys
{
    private static final Logger logger = LogManager.getLogger(TeradataForeignKeys.class);

    /**
     * Maps a queried table name to its relation rows. Tables with no exported keys never get an
     * entry, and a table queried twice is overwritten with the newer result.
     */
    public Hashtable<String,Vector<TeradataTableRelations>> oTables =  new Hashtable<>();
    public  String         sBaseTable = null;
    public ReptorSQLData   sqlData    = null;

    /**
     * the constructor for this class builds the exported key relations for the provided table
     * and for each of its related tables.
     * @param   $sqlData    teradata connection data
     * @param   $table      base table to retrieve information for
     */
    public TeradataForeignKeys(ReptorSQLData $sqlData, String $table)
    {
        Vector<TeradataTableRelations> vTableRelations  = null;
        Vector<TeradataTableRelations> vSubTableRelations  = null;
        TeradataTableRelations oRelations      = null;
        String                         sSubTable         = null;
        
        sBaseTable  = $table;
        // sqlData must be set before the first getRelatedTables call, because that method reads
        // the database name for each relation from this field rather than from its parameter.
        sqlData     = $sqlData;

        vTableRelations = getRelatedTables($sqlData,sBaseTable);

        if ( vTableRelations.size() > 0 )
        {
            oTables.put(sBaseTable,vTableRelations);
        }


        logger.debug("TeradataForeignKeys.con: Process sub-tables size: " + vTableRelations.size());

        // Only the relations found for the base table are followed; the sub-tables' own relation
        // lists are stored but not queried further. A sub-table named in several rows, such as one
        // key spanning two columns, is queried once per row.
        for ( int i=0; i<vTableRelations.size(); i++ )
        {
            logger.debug("TeradataForeignKeys.con: Before Sub-tables size: " + vTableRelations.size() + " Index" + i);
            
            oRelations  = vTableRelations.elementAt(i);
            sSubTable   = oRelations.sFKTable;
            vSubTableRelations = getRelatedTables($sqlData,sSubTable);

            if ( vSubTableRelations.size() > 0 )
            {
                oTables.put(sSubTable,vSubTableRelations);
            }
        }

        displayRelatedTables();


    }

    // Collect the exported (primary to foreign) key relations of the given table
    public Vector<TeradataTableRelations> getRelatedTables( ReptorSQLData $sqlData, String $table)
    {
    	DataSource 		oDs	 = null;
    	ReptorDatabase   oDb     = null;
    	Connection   	oConn	= null;
    	ResultSet      oRs       = null;

    	String[] 		 sTableTypes    = { "TABLE" };

    	Vector<TeradataTableRelations> vTableRelations                = new Vector<TeradataTableRelations>();

    	logger.debug("TeradataForeignKeys.getRelatedTables: " + $table);


    	oDb = $sqlData.sqlDataBase;
    	oDs = oDb.getDataSource();

    	try 
    	{
    		oConn = oDs.getConnection();
    		DatabaseMetaData dmd = oConn.getMetaData();
    		logger.debug("TeradataForeignKeys.getRelatedTables: "+dmd);

    		// This table listing is only logged; the exported-key lookup below runs whether or not
    		// a table was found.
    		oRs = dmd.getTables(null, $sqlData.getDbName(), $table, sTableTypes);

    		while (oRs.next()) 
    		{
    			String tn = oRs.getString(3);
    			logger.debug("TeradataForeignKeys.getRelatedTables: Table Name: " + tn);
    		}

    		// oRs is reused for the second query, so the first result set is closed here; the
    		// finally block closes whichever one is current.
    		oRs.close();
    		// Catalog is null and the schema is the configured database name, as in the getTables
    		// call. Each row is one column pair of a key, so a two-column key yields two
    		// relations.
    		oRs = dmd.getExportedKeys(null, $sqlData.getDbName(), $table);

    		while (oRs.next()) 
    		{
    			// In the JDBC getExportedKeys layout, columns 3 and 4 are the primary-key table
    			// and column, and columns 7 and 8 are the foreign-key table and column.
    			String pkTableName = oRs.getString(3);
    			String pkColumnName = oRs.getString(4);
    			String fkTableName = oRs.getString(7);
    			String fkColumnName = oRs.getString(8);

    			TeradataTableRelations oRelations = new TeradataTableRelations(sqlData.jdbc_sqlserver_dbname,
    					pkTableName,pkColumnName,fkTableName,fkColumnName);

    			vTableRelations.add(oRelations);

    			logger.debug("TeradataForeignKeys.getRelatedTables: PK Table  Name: " + pkTableName);
    			logger.debug("TeradataForeignKeys.getRelatedTables: PK Column Name: " + pkColumnName);
    			logger.debug("TeradataForeignKeys.getRelatedTables: FK Table  Name: " + fkTableName);
    			logger.debug("TeradataForeignKeys.getRelatedTables: FK Column Name: " + fkColumnName);

    		}

    	}
    	catch (Exception ex)
    	{
    		// A failure is only printed, and rows read before it stay in the returned vector. An
    		// empty vector therefore means either no keys or an early failure.
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if ( oRs != null )
    		{
    			try { oRs.close(); } catch (Exception e) { e.printStackTrace(); }
    		}
    		if ( oConn != null )
    		{
    			try { oConn.close(); } catch (Exception e) { e.printStackTrace(); }
    		}
    	}


    	return vTableRelations;
    }

    public Hashtable<String,Vector<TeradataTableRelations>> getTeradataTableRelations()
    {
        // Returns the live map, so changes made by the caller show up in later drop and add calls.
        return oTables;
    }

    public void displayRelatedTables()
    {
        Enumeration<String>                   eKeys           = oTables.keys();
        String                                sTableName      = null;
        Vector<TeradataTableRelations>        oTableRelations = null;

        while ( eKeys.hasMoreElements() )
        {
            sTableName = eKeys.nextElement();
            logger.debug( "TeradataForeignKeys.display: Table Name: " + sTableName);

            oTableRelations = oTables.get(sTableName);

            TeradataTableRelations.dumpTableRelationsVector(oTableRelations);
        }
    }

    public ArrayList<StringBuilder> dropForeignKeysTables()
    {
        // Hashtable enumeration follows no defined order, so statements are grouped by table but
        // the tables come in arbitrary order.
        Enumeration<String>                   eKeys           = oTables.keys();
        String                                sTableName      = null;
        Vector<TeradataTableRelations>        oTableRelations = null;
        ArrayList<StringBuilder>              oDropsRet       = new ArrayList<StringBuilder>();
        ArrayList<StringBuilder>              oDropsTab       = null;

        while ( eKeys.hasMoreElements() )
        {
            sTableName = eKeys.nextElement();
            oTableRelations = oTables.get(sTableName);

            oDropsTab = TeradataTableRelations.createDropForeignKeys(oTableRelations);

            oDropsRet.addAll(oDropsTab);
        }
        
        return oDropsRet;
    }

    public ArrayList<StringBuilder> addForeignKeysTables()
    {
        // Walks the same map as dropForeignKeysTables but collects the statements from
        // createAddForeignKeys.
        Enumeration<String>                   eKeys           = oTables.keys();
        String                                sTableName      = null;
        Vector<TeradataTableRelations>        oTableRelations = null;
        ArrayList<StringBuilder>              oDropsRet       = new ArrayList<StringBuilder>();
        ArrayList<StringBuilder>              oDropsTab       = null;

        while ( eKeys.hasMoreElements() )
        {
            sTableName = eKeys.nextElement();
            oTableRelations = oTables.get(sTableName);

            oDropsTab = TeradataTableRelations.createAddForeignKeys(oTableRelations);

            oDropsRet.addAll(oDropsTab);
        }

        return oDropsRet;
    }

};
