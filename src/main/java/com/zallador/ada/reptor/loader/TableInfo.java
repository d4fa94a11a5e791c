package com.zallador.ada.reptor.loader;

import java.util.Hashtable;
import java.util.Vector;

// A table to be loaded with its type, parent table and FieldInfo list.
public class TableInfo 
{
    private String name;
    private String type;
    /**
     * Defaults to an empty string rather than null.
     */
    private String parentTable = "";
    private Vector<FieldInfo> vector = null;

    public TableInfo(String name, String type) 
    {
        setName(name);
        setType(type);

    }

    /**
     * A repeated fieldname overwrites its earlier table in xref, and Hashtable throws on a null
     * key or value. Neither name is checked against this table.
     */
    public void addFieldInfo( FieldInfo fi, String fieldname, String tablename, Hashtable<String, String> xref) 
    {
        // Record the table for this index and add the FieldInfo to this vector
        xref.put(fieldname, tablename);
        getVector().add(fi);
    }

    /**
     * Returns null, not an empty array, when no field was ever added.
     */
    public FieldInfo[] getFieldInfo() 
    {
        FieldInfo[] field = null;
        if (vector != null) 
        {
            field = new FieldInfo[vector.size()];
            vector.toArray(field);                     
        }
        return field;
    }


    public String getName() {   return this.name;  }
    public void setName(String name) { this.name = name;   }

    // Single Call to Create FieldInfo Vector
    private Vector<FieldInfo> getVector() 
    {  
        if (this.vector == null) {  this.vector = new Vector<>();   }
        return this.vector; 
    }

    public String getType() { return this.type;  }
    public void setType(String type) {  this.type = type;  }
    public String getParentTable() { return this.parentTable; }
    public void setParentTable(String parentTable) {  this.parentTable = parentTable;  }

}
