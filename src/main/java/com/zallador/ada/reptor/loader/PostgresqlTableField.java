/*
 * Groups a target table's name and tag with its FieldInfo list. The writer and SQL command start
 * null and are package-private, so code in this package assigns them directly.
 */
package com.zallador.ada.reptor.loader;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

// A target table with its tag, output stream, field list and SQL command.
public class PostgresqlTableField 
{ 
    String name;
    String tag;
    OutputStreamWriter os;
    ArrayList<FieldInfo> fields;
    String sqlCommand;
    static String nullName = "";

    public PostgresqlTableField(String name, String tag)
    {
        this.name   =   name;
        this.tag    =   tag;
        this.os     =   null;
        this.fields =   new ArrayList<FieldInfo>();
        this.sqlCommand = null;
    }

    void addFieldName(String field, String type)
    {
        // Only name and type are known here; the other four FieldInfo arguments all get the shared
        // empty nullName.
        fields.add(new FieldInfo(field, type, nullName, nullName, nullName, nullName));
    }

};
