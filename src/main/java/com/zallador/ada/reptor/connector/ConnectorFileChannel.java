/*
 * Reads the files of one directory as a series of byte blocks, one file at a time, and uses
 * ConnectorFileList to pick and open the next file. Each getStreamData call returns up to 64 KiB
 * from the current file. At end of file it closes the channel and signals the caller with an
 * exception. If commitTransaction was called before that point, the finished file's modification
 * time is set to 0, so the next listing skips it.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.ConnectorFileMetrics;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorFileChannel extends ConnectorFileBase
{
  private static final Logger logger = LogManager.getLogger(ConnectorFileChannel.class);

  /**
   * The reusable read buffer holds 65536 bytes, which is also the largest block getStreamData
   * returns.
   */
  public int                     iBufferLength = 64 * 1024;
  public ConnectorFileList       oFileList    = null;
  public String                  sDirectory   = null;
  public ByteBuffer              oChannelBuffer = null;
  /**
   * Set by commitTransaction and cleared at the next end of file.
   */
  public boolean                 bCommit        = false;
  public long                    nTotalBytesRead = 0;
  public long                    nFileBytesRead  = 0;
  public long                    nTotalFileBytes = 0;

  public ConnectorFileChannel(String sDirectory, ConnectorFileMetrics oMetrics)
  {
    super(oMetrics);
    this.sDirectory = sDirectory;
    oFileList = new ConnectorFileList(this.sDirectory, oMetrics);
  }

  public byte[] getStreamData() throws ConnectorFileException
  {
    int            iBytesRead = -1;
    FileChannel    oInputChannel = null;
    byte[]         oStreamData = null;
    boolean        bReturn = false;
    StringBuilder  sb = new StringBuilder();

    try
    {
      oInputChannel = oFileList.getFileChannel();
      if(oChannelBuffer == null)
        oChannelBuffer = ByteBuffer.allocate(iBufferLength);

      oChannelBuffer.clear();
      // A single read may fill less than the buffer, e.g. 1000 bytes left in the file yield a
      // 1000-byte array.
      iBytesRead = oInputChannel.read(oChannelBuffer);

      if(iBytesRead != -1)
      {
        //Get Bytes into single data block
        oStreamData = new byte[iBytesRead];
        oChannelBuffer.flip();
        oChannelBuffer.get(oStreamData);
      }
      else
      {
        nTotalFileBytes = 0;
        // With no commit, bReturn is true and the end-of-file exception follows; with a commit, it
        // takes the result of setLastModified.
        bReturn = !bCommit;

        //Free File Channel 
        oFileList.freeFileChannel(oInputChannel);

        if(bCommit)
        {
          bCommit = false;

          //Set old timestamp
          //
          File file = new File(sDirectory, oFileList.oFileInfo.fName);
          try
          {
            // This text is logged only when resetting the timestamp fails.
            sb.append("ERROR: Directory '"+sDirectory+", File '"+oFileList.oFileInfo.fName+"' set modified time to 0");
            bReturn = file.setLastModified(0);
          }
          catch (Exception e)
          {
            sb.append(", Failed: "+e.getMessage());
          }
          if(bReturn == false)
          {
            logger.error(sb.toString());
          }
        }

        //End of File
        oFileList.nTimeOfCommit = System.currentTimeMillis();
        long nTimeToProcess = oFileList.nTimeOfCommit - oFileList.nTimeOfOpen;

        logInfo(MessageManager.getMessage("Filesy.Complete",new Object[]{sDirectory, oFileList.oFileInfo.fName, nTimeToProcess}));

        String sEx = "Art0001X: End of File for "+oFileList.oFileInfo.fName;

        // A failed timestamp reset is reported as an I/O error instead of end of file; either way
        // the channel is already freed, so the next call opens the following file.
        if(bReturn == false)
        {
          throw new ConnectorFileExceptionIoError(sb.toString());
        }
        else
        {
          //Next File
          throw new ConnectorFileExceptionEndOfFile(sEx);
        }
      }
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
      throw new ConnectorFileExceptionIoError(ex.getMessage());
    } 
    return(oStreamData);
  }


  public boolean commitTransaction()
  {
    bCommit = true;
    return true;
  }

  public String getFileId()
  {
    String sFileId = null;

    sFileId = sDirectory + Define.fileSep + oFileList.oFileInfo.fName;

    return sFileId;
  }
}
