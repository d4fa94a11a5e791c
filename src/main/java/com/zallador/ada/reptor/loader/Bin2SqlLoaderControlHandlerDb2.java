/*
 * Writes a DB2 command script: a CONNECT line built from the configured credentials, then one
 * IMPORT ... INSERT INTO statement for each table in the metadata field map, and finally it closes
 * the writer. For each table, two lists are built side by side, one of input positions for METHOD
 * P and one of target column names, so that position k feeds the k-th named column. The
 * constructor copies the formatting flags from sqlData, and writeName applies them to every
 * identifier.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.ReptorSQLData;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

public class Bin2SqlLoaderControlHandlerDb2 extends Bin2SqlLoaderControlHandler implements IBinControlHandler 
{
	private ReptorSQLData sqlData = null;
	private String fullLogPath = null;
	private String nowDateTime = null;
    /**
     * modifier1 ends with a space so that the two modifier strings join cleanly when appended one
     * after the other.
     */
    private String modifier1 = "MODIFIED BY dateformat=\"YYYY/MM/DD\" ";
    private String modifier2 = "timestampformat=\"YYYY/MM/DD-HH:MM:SS.UUU\" compound=100";
    
	public Bin2SqlLoaderControlHandlerDb2(ReptorSQLData sqlData,
			OutputStreamWriter out, String time, String logPath) {
		this.sqlData = sqlData;
		this.nowDateTime = time;
		this.fullLogPath = logPath;
		this.out = out;
        setLowercase(sqlData.bLowerCase);
        setCompatiable23(sqlData.bCompatible23);
        setMuoccurence(sqlData.bMUoccurrence);
        setUnderscore(sqlData.bHyphenConvert);
        setUseStream(sqlData.bISLoaderStream);
	}

	@Override 
	public void createControl(Metadata metadata) throws Exception
    {
		StringBuilder login = new StringBuilder();
		// A non-null loader service name is used as the connect target in place of the database
		// name.
		String dbName = sqlData.sISLoaderService != null ? sqlData.sISLoaderService : sqlData.getDbName();
		login.append("CONNECT TO ").append(dbName).append(" USER \"");
		login.append(sqlData.getUserName()).append("\" USING \"");
		login.append(sqlData.getPassword()).append("\"");
		streamWriteLn(login.toString());

		for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet())
		{
			String tableName = entry.getKey();
			MetadataTable metaTable = metadata.getTableMetadata(tableName);

			StringBuilder sql = new StringBuilder();
			StringBuilder p = new StringBuilder();
			StringBuilder n = new StringBuilder();
			// j numbers the input positions, and every append to p is paired with one append to n
			// so the two lists never drift apart; for example, with key ID, a PE table under
			// parent P and one field A, p is "1, 2, 3, 4, 5" and n is ID, ISN, P_INDEX,
			// ID_P_INDEX, A, shown here before writeName formatting.
			int j = 0;
				
			// Group with Primary Key
			p.append(++j);
			// For MUPE tables the first column is the key combined with the parent index instead
			// of the plain key.
			if (metaTable.getType() == MetadataTable.TableType.MUPE)
				n.append("\"" + writeName(metadata.getPrimaryKey()) + "_" + writeName(metaTable.getParent()) + "_INDEX\"");
			else
				n.append("\"" + writeName(metadata.getPrimaryKey()) + "\"");

			// Group with ISN
			if (!metadata.getPrimaryKey().equals("ISN"))
			{
				p.append(", ").append(++j);
				n.append(", ").append("\"ISN\"");
			}
			
			if (metaTable.getType() == MetadataTable.TableType.PE)
			{
				p.append(", ").append(++j);
				n.append(", ").append("\"" + writeName(metaTable.getParent()) + "_INDEX\"");	

				p.append(", ").append(++j);
				n.append(", ").append("\"" + writeName(metadata.getPrimaryKey()) + "_" + writeName(metaTable.getParent()) + "_INDEX\"");
			}
			
			// Group with other field
			for (MetadataField field : entry.getValue())
			{
				p.append(", ").append(++j);
				n.append(", ").append("\"" + writeName(field.getName()) + "\"");
				
				// MU tables add an _IX occurrence column after every field, and MUPE tables add an
				// _IX2 column; both take the next position number.
				if (metaTable.getType() == MetadataTable.TableType.MU)
				{
					p.append(", ").append(++j);
					n.append(", ").append("\"" + writeName(field.getName()) + "_IX\"");
				}
				
				if (metaTable.getType() == MetadataTable.TableType.MUPE)
				{
					p.append(", ").append(++j);
					n.append(", ").append("\"" + writeName(field.getName()) + "_IX2\""); 	
				}
			}

			// fullLogPath is concatenated directly in front of the table name, so it must already
			// end with a path separator.
			String delFile = "\"" + fullLogPath + tableName + "_" + nowDateTime + ".DEL" + "\"";
			String msgFile = "\"" + fullLogPath + tableName + "_" + nowDateTime + ".MSG" + "\"";

			sql.append("IMPORT FROM " + delFile + " OF DEL ");
			sql.append(modifier1).append(modifier2);
			sql.append(" METHOD P (" + p + ") ");
			// Extra loader options are inserted verbatim, and a null value adds nothing.
			sql.append(sqlData.sISLoaderOptions == null ? "" : sqlData.sISLoaderOptions);
			sql.append(" MESSAGES " + msgFile);
			// The target schema is the login user name.
			sql.append(" INSERT INTO " + sqlData.getUserName() + ".\"" + writeName(tableName) + "\" (");
			sql.append(n).append(")");
 			streamWriteLn(sql.toString());
		}
		// The writer is closed here, so each instance can produce only one script.
		endOfProcessing();
    }
}
