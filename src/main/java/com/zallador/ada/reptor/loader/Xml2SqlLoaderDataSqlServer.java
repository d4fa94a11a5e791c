/*
 * Before handing data file generation to the parent class, builds a field layout for each name the
 * SQL Server control handler lists and stores it in that handler's bcpTableHashtable under that
 * name. Each layout comes from a format file in the handler's log path, named with the handler's
 * current timestamp, so that file must already exist when this runs. Metadata for the handler's
 * file is keyed by field name, optionally rewritten with the configured lowercase and hyphen
 * rules, and supplies precision and scale for fields whose format-file name matches a key.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.MetadataHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Stream;

public class Xml2SqlLoaderDataSqlServer extends Xml2SqlLoaderData
{
	/**
	 * Same object as the constructor's controlHandler, narrowed to the SQL Server type; passing
	 * any other handler type makes the constructor throw ClassCastException.
	 */
	Xml2SqlLoaderControlHandlerSqlServer myControlHandler;
	private boolean _lowercase;
	private boolean _underscore;

	public Xml2SqlLoaderDataSqlServer(Xml2SqlLoaderControlHandler controlHandler, ReptorSQLData sqlData)
	{
		super(controlHandler, sqlData);
		myControlHandler = (Xml2SqlLoaderControlHandlerSqlServer) controlHandler;
		_lowercase = sqlData.bLowerCase;
		_underscore = sqlData.bHyphenConvert;
	}
	
	 @Override
	 public boolean generateDataFile( InputStream in, OutputStream out )
	            throws Exception
	    {
			boolean bReturn = false;
	    	HashMap<String,MetadataField> metaTypes = MetadataHandler.getHandler().getMetadataMap(myControlHandler.getFile());
	    	
	    	// The whole key rewrite, including the slash conversion, runs only when at least one
	    	// flag is set; otherwise metadata keys are looked up exactly as the metadata handler
	    	// returned them.
	    	if (_lowercase || _underscore) {
	    	  HashMap<String,MetadataField> t = new HashMap<String,MetadataField>();
	    	  for (Map.Entry<String,MetadataField> entry : metaTypes.entrySet()) {
	    		  
	    		  String key = lowercaseHyphenIfNeedAndSlash(entry.getKey());
	    		  t.put(key, entry.getValue());
	    	  }
	    	  metaTypes = t;
	    	}
	    	
	    	// A final copy is needed because the lambda below reads the map and cannot capture the
	    	// reassigned local.
	    	final HashMap<String,MetadataField> types = metaTypes;
	    	
			for (String name : myControlHandler.getFileNames()) {
				
				// For name "T1" the path is the log path, then "T1_", then the handler's
				// timestamp, then ".FMT".
				StringBuffer sb = new StringBuffer();
				sb.append(myControlHandler.getFullLogPath());
				sb.append(name).append("_");
				sb.append(myControlHandler.getNowDateTime());
				sb.append(".FMT");
				String formatFileName = sb.toString();
				Hashtable<String, BcpFieldInfo> table = new Hashtable<>();
				// An unreadable file stops data file generation, and no layout is stored for that
				// name.
				try (Stream<String> stream = Files.lines(Paths.get(formatFileName)))
				{
					stream.forEach(line -> {
						if (line.length() > 50) { // skip short lines such as the format file header
							StringTokenizer tokenizer = new StringTokenizer(line, " ");
							ArrayList<String> list = new ArrayList<>();
							while (tokenizer.hasMoreElements()) {
								list.add(tokenizer.nextElement().toString());
							}
							BcpFieldInfo bcp = new BcpFieldInfo();
							// Each long line is split on spaces and needs at least eight tokens:
							// token 0 is the index, 1 the column type, 2 the prefix length, 3 the
							// max length, 6 the field name and 7 the collation.
							String fieldName = list.get(6);
							bcp.setName(fieldName);
							bcp.setIndex(Integer.parseInt(list.get(0)));
							bcp.setColumnType(list.get(1));
							bcp.setPrefixLength(Integer.parseInt(list.get(2)));
							bcp.setMaxLength(Integer.parseInt(list.get(3)));
							bcp.setCollation(list.get(7));
							MetadataField field = types.get(fieldName);
							if (field != null) {
								// Metadata length becomes the precision and metadata precision
								// becomes the scale; fields with no metadata entry keep the
								// BcpFieldInfo defaults.
								bcp.setPrecision(field.getLength());
								bcp.setScale(field.getPrecision());
							}
							// A field name repeated in one format file keeps only the entry from
							// its last line.
							table.put(fieldName, bcp);
						}
					});
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					throw e;
				}
				// A name is stored even when no line passed the length check, giving it an empty
				// layout table.
				myControlHandler.bcpTableHashtable.put(name, table);
			}
	        // Reached only after every listed format file has been read without error.
	        bReturn = super.generateDataFile(in, out);
	        return bReturn;
	    }
	
	 private String lowercaseHyphenIfNeedAndSlash(String s) {
		
			// Steps run in a fixed order: hyphen conversion, then lowercasing, then slash
			// conversion. Only the lowercasing step checks for null.
			if (_underscore) {
				s = Define.hyphenToUnderscore(s);
			}
			if (_lowercase) {
				if (s != null) {
					s = s.toLowerCase();
				}
			}
			
			s = Define.slashToUnderscore(s);
			
			return s;
	  }
}
