/*
 * Picks the files of one directory in order of modification time and opens them one at a time.
 * getFileChannel keeps returning the open channel until freeFileChannel closes it. After that, the
 * next entry comes from a cached list, which is rebuilt from the directory only once it runs
 * empty. Files named with a temp_ prefix (any case) and files with modification time 0 are left
 * out. ConnectorFileChannel reads nTimeOfOpen and nTimeOfCommit to report processing time.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.ConnectorFileMetrics;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorFileList extends ConnectorFileBase
{
  private static final Logger logger = LogManager.getLogger(ConnectorFileList.class);
  
  public String                  sDirectory    = null;
  public FileInputStream         oInputStream = null;
  public FileChannel             oInputChannel = null;
  public List<ConnectorFileInfo> oFileInfoList = null;
  public ConnectorFileInfo       oFileInfo = null;
  /**
   * Holds the last error text logged by getFileChannel, so an identical error on a later call is
   * not logged again.
   */
  public String                  sLastError = "None";
  public long                    nTimeOfOpen = 0L;
  public long                    nTimeOfCommit = 0L;
   
  public ConnectorFileList(String sDirectory, ConnectorFileMetrics oMetrics)
  {
    super(oMetrics);

    this.sDirectory = sDirectory;
   }

  public FileChannel getFileChannel() throws ConnectorFileExceptionFilesUnavailable
  {
    if(oInputChannel != null)
    {
      return oInputChannel;
    }

    if(oFileInfoList == null)
    {
      oFileInfoList = createFileList();
    }

    if(oFileInfoList.isEmpty())
    {
      // Clearing the empty list makes the next call rescan the directory, which picks up files
      // that arrived since.
      oFileInfoList = null;
      throw new ConnectorFileExceptionFilesUnavailable("Artnnnnx: No Files available for Processing in: "+sDirectory);
    }

    // The entry is removed before the file is opened, so a file that fails to open is skipped
    // until the next rescan.
    oFileInfo = oFileInfoList.remove(0);

    try
    {
      oInputStream = new FileInputStream(sDirectory+Define.fileSep+oFileInfo.fName);
      oInputChannel = oInputStream.getChannel();
      oLogger.info(MessageManager.getMessage("Filesy.Readfile",new Object[]{sDirectory, oFileInfo.fName}));
      nTimeOfOpen = System.currentTimeMillis();
    }
    catch (Exception ex)
    {
      String sError = "Art0001E: Unable to Process file: "+sDirectory+Define.fileSep+oFileInfo.fName;

      if(!sError.equals(sLastError))
      {
        sLastError = sError;
        logError(sError);
        logError(Define.stackTraceToString(ex));
      }
      // An open failure is reported like an empty directory; oInputChannel stays null, so the next
      // call tries the following entry.
      throw new ConnectorFileExceptionFilesUnavailable("Artnnnnx: No Files available for Processing in: "+sDirectory);
    }
    return oInputChannel;
  }
            
  public boolean freeFileChannel(FileChannel oChannel) throws ConnectorFileExceptionIoError
  {
    // Only the channel this list handed out is closed; for any other channel the method returns
    // false and does nothing.
    if(oChannel == oInputChannel)
    {
      try
      {
        oInputChannel.close();
      }
      catch (IOException ex)
      {
        throw new ConnectorFileExceptionIoError(ex.getMessage()); 
      }
      oInputChannel = null;
      return true;
    }
    return false;
  }

  public List<ConnectorFileInfo> createFileList()
  {
    ArrayList<ConnectorFileInfo> aFileList = new ArrayList<ConnectorFileInfo>();
    File dir = new File(sDirectory);
    // dir.list returns null when sDirectory is not a directory or cannot be read, and that yields
    // an empty list.
    String[] fileList = dir.list();
    if(fileList == null)
    {
      logError(MessageManager.getMessage("Filesy.Nodir"));
    }
    else
    {
      for (int i = 0;i<fileList.length;i++)
      {
        File filex = new File(sDirectory,fileList[i]);
        // A name can vanish between listing and this check, so missing entries are logged and
        // skipped.
        if(!filex.exists())
        {
          logError(MessageManager.getMessage("Filesy.Nofile",new Object[]{filex.getName()}));
        }
        else if( filex.isFile())
        {
          long lm = filex.lastModified();
          String sFilename = filex.getName();

          // Files with prefix "temp_" are skipped
          if(sFilename.regionMatches(true, 0, "temp_", 0, 5))
            lm = 0;

          // lastModified returns 0 on error, and 0 is also the mark ConnectorFileChannel sets on
          // committed files, so both cases are excluded here.
          if(lm != 0)
          {
            ConnectorFileInfo oFI = new ConnectorFileInfo();

            oFI.fName = filex.getName();
            oFI.fModified = lm;
            oFI.fLength = filex.length();

            aFileList.add(oFI);

          }

        }
      }
    }
    List<ConnectorFileInfo> oSortedFiles = new ArrayList<ConnectorFileInfo>(aFileList);
 
    if(!oSortedFiles.isEmpty())
    {
      printFiles("Before sorting: ", oSortedFiles);
      // Sorts oldest first, e.g. times 300, 100, 200 become 100, 200, 300; equal times keep their
      // listing order because the sort is stable.
      Collections.sort(oSortedFiles,LastModifiedOrder);
      printFiles("After Sorting: ", oSortedFiles);
    }

    return oSortedFiles;
  }

  final static void printFiles(String sMessage, List<ConnectorFileInfo> aFiles)
  {
    if(!logger.isDebugEnabled())
      return;
    
    boolean firstTime = true;
    Iterator<ConnectorFileInfo> itr = aFiles.iterator();
    StringBuilder sb = new StringBuilder();
    while(itr.hasNext())
    {
      ConnectorFileInfo element = itr.next();
      if(firstTime)
      {
        sb.append(sMessage);
        firstTime = false;
      }
      else
      {
        sb.append(", ");
      }
      sb.append(element.fName);
    }
    sb.append(Define.newLine);
    logger.debug(sb.toString());
  }

  /**
   * Compares with < and > instead of subtracting, so large differences between long times cannot
   * overflow the int result.
   */
  final static Comparator<ConnectorFileInfo> LastModifiedOrder = new Comparator<ConnectorFileInfo>()
  {
    public int compare(ConnectorFileInfo e1, ConnectorFileInfo e2)
    {
      if(e2.fModified < e1.fModified)
      {
        return 1;
      }
      if(e2.fModified > e1.fModified)
      {
        return -1;
      }
      return 0;
    }
  };
}
