package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* Xml2SqlLoaderControlHandlerSqlServer.java - This generates a BAT file for the Loading process of each table to
* SQL Server database. This use the BCP utility to generate the loader format file and perform
* loader. The default loader format file name is tablename_YYYYMMDD_HHMMSSMMM.FMT. The default
* data file name is tablename_YYYYMMDD_HHMMSSMMM.BCPDAT.
*/

public class Xml2SqlLoaderControlHandlerSqlServer extends Xml2SqlLoaderControlHandler
{
   // Log4j Logger
   private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderControlHandlerSqlServer.class);
      
   private String sFilePrefix = null;
   private String fullLogPath = null;
   private String nowDateTime = null;
   private String controlFilePath = null;
   private ReptorSQLData sqlData = null;
   private boolean bDatabaseName = false;
   private String databaseName = "";
   private boolean bOwnerName = false;
   private String ownerName = "";
   private boolean bServerName = false;
   private String serverName = "";
   public String currentTableName = null;
   private ArrayList<String> fileNames = new ArrayList<String>();
   public Hashtable<String, Hashtable<String, BcpFieldInfo>> bcpTableHashtable = new Hashtable<String, Hashtable<String, BcpFieldInfo>>();

   /***************************************************************************************************************
   * Function:    Xml2SqlLoaderControlHandlerSqlServer (constructor)
   * Description: Constructor
   * In Parms:    fullLogPath, nowDateTime, controlFilePath, sqlData
   * Returns:     null
   ***************************************************************************************************************/
   public Xml2SqlLoaderControlHandlerSqlServer(String fullLogPath, String nowDateTime, String controlFilePath, ReptorSQLData sqlData)
   {
      super(null);
      this.fullLogPath = fullLogPath;
      this.nowDateTime = nowDateTime;
      this.controlFilePath = controlFilePath;
      this.sqlData = sqlData;
   }

   /***************************************************************************************************************
   * Function:   getFullLogPath
   * Description: Get full log path
   * In Parms:    
   * Returns:     String - full log path
   ***************************************************************************************************************/
   public String getFullLogPath()   {  return fullLogPath;  }

   /***************************************************************************************************************
   * Function:   getNowDateTime
   * Description: Get now date time
   * In Parms:    
   * Returns:     String - get now date time
   ***************************************************************************************************************/
   public String getNowDateTime() {  return nowDateTime;  }

   /***************************************************************************************************************
   * Function:   getControlFilePath
   * Description: Get control file path
   * In Parms:    
   * Returns:     String - control file path
   ***************************************************************************************************************/
   public String getControlFilePath() {  return controlFilePath;  }

   /***************************************************************************************************************
   * Function:   getSqlData
   * Description: Get sqlData object
   * In Parms:    
   * Returns:     getSqlData - get sqlData object
   ***************************************************************************************************************/
   public ReptorSQLData getSqlData() {  return sqlData;  }

   /***************************************************************************************************************
   * Function:   getFileNames
   * Description: Get list of file names
   * In Parms:    
   * Returns:     ArrayList - file names
   ***************************************************************************************************************/
   public ArrayList<String> getFileNames() {  return fileNames;  }

   /***************************************************************************************************************
   * Function:    endElement
   * Description: Take action when end of xml element reached
   * In Parms:    namespaceURI, localName, qName
   * Returns:     Exception - SAX Exception
   ***************************************************************************************************************/
   @Override
   public void endElement(String namespaceURI, String localName, String qName) throws SAXException
   {
      String eName = ("".equals(localName)) ? qName : localName; // element name

      if (eName.equals("Event") && getType() == 1)
      {
         fileNames.add(writeName(getFile()));
         for (TableInfo t : getTableInfo().values())
         {
            String type = t.getType();
            if (type != null && (type.equals("mu") || type.equals("pe")))    {  fileNames.add(writeName(getFile()) + "_" + writeName(t.getName()));  }
         }        
         
         // For each "mupe" table, its parent group table is added once (unless it already exists as a table),
         // followed by the "mupe" table itself.
         
         ArrayList<String> peTableList = new ArrayList<>();
         for (TableInfo t : getTableInfo().values())
         {
            String type = t.getType();
            if (type != null && type.equals("mupe"))
            {
               String peParentTableName = t.getParentTable();
               if (!isExistTableInfo(peParentTableName) && !peTableList.contains(peParentTableName))
               {
                  peTableList.add(peParentTableName);
                  fileNames.add(writeName(getFile()) + "_" + writeName(peParentTableName));  // done once for each
               }
               fileNames.add(writeName(getFile()) + "_" + writeName(t.getName()));        
            }
         }
      }
   }

   /***************************************************************************************************************
   * Function:   getStrHeader
   * Description: This method constructs a return string for the header description of the loader batch file.
   * In Parms:    
   * Returns:     String - header description
   ***************************************************************************************************************/
   private String getStrHeader()
   {
     if (Define.fileSep.compareTo("/") == 0)  {
      return "#!/bin/bash" + Define.newLine + "# <argument> : either \"genformat\" or \"runloader\"" + Define.newLine + "#" + Define.newLine;
     }
     return "@ECHO OFF" + Define.newLine + "REM" + Define.newLine + "REM <argument> : either \"genformat\" or \"runloader\"" + Define.newLine + "REM" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:   getStrDatabaseName
   * Description: This method constructs a return string for the database name used in the loader batch file.
   * In Parms:    
   * Returns:     String - database name
   ***************************************************************************************************************/
   private String getStrDatabaseName()
   {
      if (bDatabaseName == false)
      {
         String s = sqlData.getDbName();
         if (logger.isDebugEnabled())  {  logger.debug("DEBUG: getStrDatabaseName: " + s);             }
         if (s != null)                {  databaseName = s;                                            }
         bDatabaseName = true;
      }
      return databaseName;
   }

   /***************************************************************************************************************
   * Function:   getStrOwnerName
   * Description: This method constructs a return string for the owner name used in the loader batch file.
   * In Parms:    
   * Returns:     String - owner name
   ***************************************************************************************************************/
   private String getStrOwnerName()
   {
      if (bOwnerName == false)
      {
         if (sqlData.sISLoaderService != null && sqlData.sISLoaderService.length() > 0)
         {
            if ("sa".equals(sqlData.sISLoaderService))   {  ownerName = "dbo";                   }
            else                                         {  ownerName = sqlData.sISLoaderService;  }
         }
         else
         {
            String s = sqlData.getUserName();
            if (s != null)    {  ownerName = s;    }
            else              {  ownerName = "dbo";  }
         }
         bOwnerName = true;
      }
      return ownerName;
   }

   /***************************************************************************************************************
   * Function:   getStrServerName
   * Description: This method constructs a return string for the database server name used in the loader batch file.
   * In Parms:    
   * Returns:     String - server name
   ***************************************************************************************************************/
   private String getStrServerName()
   {
      if (bServerName == false)
      {
         String s = sqlData.getJdbcHostName();
         String p = sqlData.getJdbcPortNumber();
         String instanceName = sqlData.getJdbcInstanceName();
         if (logger.isDebugEnabled())
         {
            StringBuilder sb = new StringBuilder();
            sb.append("DEBUG: Server Name: " + s + ", Port Number: " + p + ", Instance Name: " + instanceName);
            logger.debug(sb.toString());
         } 
         if (instanceName != null)
           {  serverName = " -S" + s + "\\" + instanceName;     }
         else if (s != null && !s.equalsIgnoreCase("localhost"))     {  serverName = " -S" + s + "," + p;  }
         bServerName = true;
      }
      return serverName;
   }

   /***************************************************************************************************************
   * Function:   getStrUserName
   * Description: This method constructs a return string for the user name used in the loader batch file.
   * In Parms:    
   * Returns:     String - user name
   ***************************************************************************************************************/
   private String getStrUserName()
   {
      return " -U" + sqlData.getUserName();
   }

   /***************************************************************************************************************
   * Function:   getStrPassword
   * Description: This method constructs a return string for the password used in the loader batch file: a
   *              reference to ARTPASSWORD, which XsltWorker and LoaderCore put into the script's environment.
   * In Parms:    
   * Returns:     String - password option
   ***************************************************************************************************************/
   private String getStrPassword()
   {
      return (Define.fileSep.compareTo("/") == 0) ? " -P\"$ARTPASSWORD\"" : " -P\"%ARTPASSWORD%\"";
   }

   /***************************************************************************************************************
   * Function:    getStrFormatHeader
   * Description: This method constructs a return string for the format header part of the loader batch file.
   * In Parms:    
   * Returns:     String - format header string
   ***************************************************************************************************************/
   private String getStrFormatHeader()
   {
      if (Define.fileSep.compareTo("/") == 0)   {
          return "ARTUSERNAME=" + sqlData.getUserName() + Define.newLine +
                 "returnCode=1" + Define.newLine +
                 "if [ \"$1\" == \"genformat\" ]; then" + Define.newLine +
                 "  returnCode=0" + Define.newLine +
                 "elif [ \"$1\" == \"runloader\" ]; then" + Define.newLine +
                 "  returnCode=0" + Define.newLine +
                 "else" + Define.newLine +
                 "  echo \"$0 [ genformat | runloader ]\"" + Define.newLine +
                 "  exit 1" + Define.newLine + 
                 "fi" + Define.newLine + Define.newLine +
                 "function callFormaterror" + Define.newLine +
                 "{" + Define.newLine +
                 "  echo ERROR: Cannot generate format file $1 with user $2" + Define.newLine +
                 "  exit 1" + Define.newLine +
                 "}" + Define.newLine + Define.newLine +
                 "function callLoadererror" + Define.newLine +
                 "{" + Define.newLine +
                 "  echo ERROR: Cannot load data file $1 with user $2 and please check the output file $3, error file $4 if they exist" + Define.newLine +
                 "  exit 1" + Define.newLine +
                 "}" + Define.newLine + Define.newLine +
                 "function callGenformat()" + Define.newLine +
                 "{" + Define.newLine;
         }

      return "SET ARTUSERNAME=" + sqlData.getUserName() + Define.newLine + "IF \"%1\" == \"genformat\" GOTO GENFORMAT" + Define.newLine +
              "IF \"%1\" == \"runloader\" GOTO RUNLOADER" + Define.newLine +
              "ECHO This batch file needs to have an argument value either genformat or runloader" + Define.newLine +
              "EXIT 1" + Define.newLine + "GOTO END" + Define.newLine + "REM" + Define.newLine + ":GENFORMAT" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:    getStrFormatFile
   * Description: This method constructs a return string for the format file part of the loader batch file.
   * In Parms:    fileName
   * Returns:     String - format file string
   ***************************************************************************************************************/
   private String getStrFormatFile(String fileName)
   {
      if (Define.fileSep.compareTo("/") == 0)   {
       String fPath = fullLogPath + fileName + "_" + nowDateTime + ".FMT";
       String cmd = "\"" + sqlData.sISLoaderPath + "\" \"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" format nul -f\"" + fPath + "\" -N" + getStrServerName() + getStrUserName() + getStrPassword() + Define.newLine;
       return "  FILENAME=" + fPath + Define.newLine +
               "  echo " + cmd.replace(getStrPassword(), " -Pxxxxxx") +  
               "  " + cmd +  
               "  retVal=$?" + Define.newLine + 
               "  if [ $retVal -ne 0 ]; then" + Define.newLine +
               "    callFormaterror $FILENAME $ARTUSERNAME" + Define.newLine + 
               "  fi" + Define.newLine +
               Define.newLine;
      }
      
      String fPath = fullLogPath + fileName + "_" + nowDateTime + ".FMT";
      String cmd = "\"" + sqlData.sISLoaderPath + "\" \"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" format nul -f\"" + fPath + "\" -N" + getStrServerName() + getStrUserName() + getStrPassword() + Define.newLine;
      return "REM" + Define.newLine + "SET FILENAME=" + fPath + Define.newLine + "ECHO " + cmd.replace(getStrPassword(), " -Pxxxxxx") + cmd + "IF NOT %ERRORLEVEL% == 0 GOTO FORMATERROR" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:    getStrFormatTailer
   * Description: This method constructs a return string for the format tailer part of the loader batch file.
   * In Parms:    
   * Returns:     String - format tailer string
   ***************************************************************************************************************/
   private String getStrFormatTailer()
   {
     if (Define.fileSep.compareTo("/") == 0)   {  return "}" + Define.newLine + Define.newLine;   }
     return "GOTO END" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:    getStrLoaderHeader
   * Description: This method constructs a return string for the loader header part of the loader batch file.
   * In Parms:    
   * Returns:     String - loader header string
   ***************************************************************************************************************/
   private String getStrLoaderHeader()
   {
      if (Define.fileSep.compareTo("/") == 0)   {  return "function callRunloader()" + Define.newLine +
                                                          "{" + Define.newLine;   }
      return ":RUNLOADER" + Define.newLine;
   }
   
   /***************************************************************************************************************
   * Function:    checkEncryptedConnection
   * Description: Check to see if connection is encrypted
   * In Parms:    
   * Returns:     boolean - true if encrypted
   ***************************************************************************************************************/
   private boolean checkEncryptedConnection(String cmd)
   {
      boolean returnValue = false;

      String dashT = "-T";
      int iRet = cmd.compareTo(dashT);
      if (iRet == 0)    {  return true;   }
      
      iRet = cmd.indexOf(dashT);
      if (iRet == 0)
      {
          String s1 = "-T ";
          if (s1.compareTo(cmd.substring(0, s1.length())) == 0)        {  returnValue = true;   }
      }
      else if (iRet > 0)
      {
          String s1  = " -T";
          if (s1.compareTo(cmd.substring(iRet - 1, iRet - 1 + s1.length())) == 0)
          {
              if (cmd.endsWith(s1))                                    {  returnValue = true;   }
              else if (cmd.contains(" -T ")) { returnValue = true; }
          }
      }
      return returnValue;
   }
   
   /***************************************************************************************************************
   * Function:    getStrLoaderFile
   * Description: This method constructs a return string for the loader file part of the loader batch file.
   * In Parms:    fileName
   * Returns:     String - loader file string
   ***************************************************************************************************************/
   private String getStrLoaderFile(String fileName)
   {
      String fPath = fullLogPath + fileName + "_" + nowDateTime + ".BCPDAT";
      String fPathErr = fullLogPath + fileName + "_" + nowDateTime + ".BCPERR";
      String fPathOut = fullLogPath + fileName + "_" + nowDateTime + ".BCPOUT";

      boolean hasEncryptedConnection = false;

      // Try to determine if ISLoaderOptions is a batch size
      int rowInBatch = 0;
      String options ="";
      String cmdOptions = sqlData.sISLoaderOptions;
      if (cmdOptions != null && cmdOptions.length() > 0)
      {
         try {
             rowInBatch = Integer.parseInt(cmdOptions);
             options = " -b" + rowInBatch;
         } catch (Exception ex) {
             // Not a numeric batch size then check if -T
             hasEncryptedConnection = checkEncryptedConnection(cmdOptions);
            options = " " + cmdOptions;
         }         
      }

      // No -o output file option on Unix
      String output = (Define.isUnix()) ? "" : " -o\"" + fPathOut + "\"";
      
     String cmd;

     if (hasEncryptedConnection == false) {
        cmd = "\"" + sqlData.sISLoaderPath + "\" \"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" in \"" + fPath + "\" -f\"" +
        fullLogPath + fileName + "_" + nowDateTime + ".FMT\" -k -m1 -e\"" + fPathErr + "\"" + output + getStrServerName() + getStrUserName() + getStrPassword() + " -hTABLOCK -hCHECK_CONSTRAINTS" + options +
         Define.newLine;
     } else {
        cmd = "\"" + sqlData.sISLoaderPath + "\" \"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" in \"" + fPath + "\" -f\"" +
        fullLogPath + fileName + "_" + nowDateTime + ".FMT\" -k -m1 -e\"" + fPathErr + "\"" + output + getStrServerName() + " -hTABLOCK -hCHECK_CONSTRAINTS" + options +
         Define.newLine;
     }
      if (Define.fileSep.compareTo("/") == 0)   {  
         return "FILENAME=" + fPath + Define.newLine + 
                "FPATHERR=" + fPathErr + Define.newLine + 
                "FPATHOUT=" + fPathOut + Define.newLine + 
                "if [ -f \"${FILENAME}\" ]; then" + Define.newLine + 
                "echo " + cmd.replace(getStrPassword(), " -Pxxxxxx") + 
                cmd +
                "    retVal=$?" + Define.newLine + 
                "    if [ $retVal -ne 0 ]; then" + Define.newLine + 
                "      callLoadererror $FILENAME $ARTUSERNAME $FPATHOUT $FPATHERR" + Define.newLine + 
                "    fi" + Define.newLine + 
                "  fi" + Define.newLine; }
      
      return "REM" + Define.newLine + "SET FILENAME=" + fPath + Define.newLine + "SET FPATHERR=" + fPathErr + Define.newLine +
              "SET FPATHOUT=" + fPathOut + Define.newLine + "ECHO " + cmd.replace(getStrPassword(), " -Pxxxxxx") + "IF EXIST \"%FILENAME%\" " + cmd + 
              "IF NOT %ERRORLEVEL% == 0 GOTO LOADERERROR" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:    getStrLoaderTailer
   * Description: This method constructs a return string for the loader tailer part of the loader batch file.
   * In Parms:    
   * Returns:     String - loader tailer string
   ***************************************************************************************************************/
   private String getStrLoaderTailer()
   {
     if (Define.fileSep.compareTo("/") == 0)   {  
       return  "}" + Define.newLine + 
               "case \"$1\" in" + Define.newLine +
               "  genformat)" + Define.newLine +
               "    callGenformat;" + Define.newLine +
               "    ;;" + Define.newLine +
               "  runloader)" + Define.newLine + 
               "    callRunloader;" + Define.newLine +
               "    ;;" + Define.newLine +
               "esac" + Define.newLine;
       }

     return "REM" + Define.newLine + "GOTO END" + Define.newLine + ":FORMATERROR" + Define.newLine + "ECHO ERROR: Can not generate format file %FILENAME% with user %ARTUSERNAME%" + Define.newLine +
              "EXIT 1" + Define.newLine + "GOTO END" + Define.newLine + ":LOADERERROR" + Define.newLine + "ECHO ERROR: Can not load data file %FILENAME% with user %ARTUSERNAME%" + 
               " and please check the output file %FPATHOUT%, error file %FPATHERR% if they exist" +Define.newLine + "EXIT 1" + Define.newLine + "GOTO END" + Define.newLine +
               ":END" + Define.newLine;
   }

   /***************************************************************************************************************
   * Function:    writeBatchFile
   * Description: This method writes the loader batch file.
   * In Parms:    BufferedOutputStream bo
   * Returns:     Exception
   ***************************************************************************************************************/
   private void writeBatchFile(BufferedOutputStream bo) throws Exception
   {
      byte b[] = getStrHeader().getBytes();
      bo.write(b, 0, b.length);
      b = getStrFormatHeader().getBytes();
      bo.write(b, 0, b.length);
      for (String s : fileNames)    {  b = getStrFormatFile(s).getBytes();    bo.write(b, 0, b.length);  }
      b = getStrFormatTailer().getBytes();
      bo.write(b, 0, b.length);
      b = getStrLoaderHeader().getBytes();
      bo.write(b, 0, b.length);
      for (String s : fileNames)    {  b = getStrLoaderFile(s).getBytes();    bo.write(b, 0, b.length);  }
      b = getStrLoaderTailer().getBytes();
      bo.write(b, 0, b.length);
   }

   /***************************************************************************************************************
   * Function:    endDocument
   * Description: Take action when end of document reached
   * In Parms:    
   * Returns:     Exception - SAX Exception
   ***************************************************************************************************************/
   @Override
   public void endDocument() throws SAXException
   {
      if (fullLogPath == null || nowDateTime == null)    {  throw new SAXException("Can not find value of log path or subscription name");    }

      StringBuilder sb = new StringBuilder();
      sb.append(getControlFilePath());

      try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(new File(sb.toString()))))
      {
         writeBatchFile(bo);
         bo.flush();
         bo.close();
      }
      catch (IOException e)
      {
         logger.error(MessageManager.getMessage("Sqlldr.Exception"));
         logger.error(MessageManager.getMessage("System.Stack", new Object[] { (Define.stackTraceToString(e)) }));
         throw new SAXException("endDocument: I/O error.");
      }
      catch (Exception e)
      {
         logger.error(MessageManager.getMessage("Sqlldr.Exception"));
         logger.error(MessageManager.getMessage("System.Stack", new Object[] { (Define.stackTraceToString(e)) }));
         throw new SAXException("endDocument: Can not write batch file " + sb.toString());
      }
   }

   /***************************************************************************************************************
   * Function:    startElement
   * Description: Take action when an xml element begins
   * In Parms:    namespaceURI, localName, qName, attrs
   * Returns:     Exception - SAX Exception
   ***************************************************************************************************************/
   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
   {
      String eName = ("".equals(localName)) ? qName : localName; // element name

      if (attrs != null)
      {
         String name;
         String fmt;
         String key;
         String att;
         String ei;
         String gname;
         
         if (eName.equals("TransactionPart"))
         {
           String sPre = getAttributeValue(attrs, "Prefix");
           String sSub = getAttributeValue(attrs, "Sub");
           if ((sPre != null) && (sPre.length() != 0))
           {
               sFilePrefix = "";
           }
           else
           {
               sFilePrefix = sSub + "_";
           }
         }
         
         if (eName.equals("Event"))
         {
            String tmpFile = null;

            String opValue = getAttributeValue(attrs, "Op");
            if (opValue != null && opValue.length() > 0)
              {
                if (opValue.equals("Create"))
                  {
                    setType(1); // ct
                    tmpFile = getAttributeValue(attrs, "File");
                    setFile(sFilePrefix + tmpFile);
                    getTableInfo().put(getFile(), new TableInfo(getFile(), ""));
                  }
              }
         }// end if

         if (getType() == 1 && eName.equals("Field"))
         {
            name    = getAttributeValue(attrs, "name");
            fmt     = getAttributeValue(attrs, "fmt");
            key     = getAttributeValue(attrs, "key");
            att     = getAttributeValue(attrs, "att");
            ei      = getAttributeValue(attrs, "ei");   // empty indicator
            gname   = getAttributeValue(attrs, "gname");

            if (att.length() == 0 || att.equals("ct"))   // no attribute or ct
            {
               getTableInfoByName(getFile(), "").addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, getFile(), getFieldTableInfo());
               if ("pk".compareToIgnoreCase(key) == 0)   {  setPrimaryKeyName(name);    }
            }
            else if (att.equals("mu"))   // group mu
            {
               if (gname != null && gname.length() > 0)  // mu in pe group
               {
                  if (!isCompatiable23())
                  {
                     String tableName = gname + "_" + name;
                     TableInfo ti = getTableInfoByName(tableName, "mupe");
                     ti.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, tableName, getFieldTableInfo());
                     ti.setParentTable(gname);
                  }
               }
               else    // our mu (type=mu att = mu)
               {
                  getTableInfoByName(name, "mu").addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, name, getFieldTableInfo());
               }
            }
            else  // our pe (att= pe)
            {
               getTableInfoByName(gname, "pe").addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, gname, getFieldTableInfo());
            }
         }// end if

      }// end if
   }
}// end class Xml2SqlLoaderControlHandlerSqlServer
