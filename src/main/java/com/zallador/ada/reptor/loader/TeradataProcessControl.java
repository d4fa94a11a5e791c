package com.zallador.ada.reptor.loader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * All state is static, so the file queue in aFiles is seeded once per JVM.
 */
public class TeradataProcessControl
{

    // This is the main class that kicks off the Teradata Multi Load utility.
    // It allows for the Multi Load process to run more than one control file.
    // It launches a batch file to run the Multi Load utility.

    public static String sClass = "com.zallador.ada.reptor.loader.TeradataProcessControl";

    public static boolean bUseBat = false;

    public static boolean bDebug = false;

    // Perform Defaults

    // Working Directory
    public static String sParmd = "C:\\Documents and Settings\\All Users\\Application Data\\Software AG\\Event Replicator Target Adapter\\v2.6.1\\TargetAdapter01\\logs";

    // Multi Load Utility
    public static String sParme = "C:\\Program Files\\NCR\\Teradata Client\\Bin\\mload.exe";

    // Process File
    public static String sParmf = "empldb31fnr5";

    public static String[] aFiles = null;

    public static String sFileType = ".MLDCTL";
    public static String sFilePost = "ARTPOSTPROC1";
    public static boolean bFilePost = false;

    public static String sPostProc = null;

    public static String fileSep = System.getProperty("file.separator");

    public static void main(String[] args)
    {
        // Stays 99, the exit code, when no control file exists or a process cannot be run.
        int iRc = 99;
        Date startDate = new Date();
        Date endDate = null;

        for (int i=0; i<args.length; i++)
        {
            // Arguments take the form -d'value'; the prefix and the last character are removed, so
            // -d'C:\logs' gives C:\logs.
            if ( args[i].length() > 3 && args[i].startsWith("-d'") )
            {
                sParmd = args[i].substring(3,args[i].length()-1);
                continue;
            }

            if ( args[i].length() > 3 && args[i].startsWith("-e'") )
            {
                sParme = args[i].substring(3,args[i].length()-1);
                continue;
            }

            if ( args[i].length() > 3 && args[i].startsWith("-f'") )
            {
                sParmf = args[i].substring(3,args[i].length()-1);
                continue;
            }

            System.out.println("Invalid Paramter: " + args[i]);
        }

        System.out.println("Runtime Class     ..: " + sClass);
        System.out.println("Runtime Directory ..: " + sParmd);
        System.out.println("Runtime Command    .: " + sParme);
        System.out.println("Runtime File .......: " + sParmf);

        // Strips one more outer pair when the first character is a single quote. This runs after
        // the values are printed, so the printed values may still show the quotes.
        sParmd = deleteQuoteIfNeeded(sParmd);
        sParme = deleteQuoteIfNeeded(sParme);
        sParmf = deleteQuoteIfNeeded(sParmf);

        ArrayList<String> oList = getControlFileList();

        if ( oList.size() == 0 )
        {
            System.out.println("No Multi Load Control Files to Process");

            System.exit(iRc);
        }

        // Process each file in order of length
        String sCmd = null;
        String sExecuteFile = null;

        // Runs the shortest names first and stops at the first nonzero code, so the post-process
        // file runs last and only after every earlier file succeeded.
        while ( ( sExecuteFile = getNextControlFile(oList) ) != null)
        {
            if (bDebug) { System.out.println("Next Control File: " + sExecuteFile); }

            // mload reads the control file from stdin.
            sCmd = "\"" + sParme + "\" -c UTF8 < \"" + sParmd + fileSep + sExecuteFile + "\"";

            System.out.println("Runtime Exec .......: " + sCmd);

            // Cuts the extension by length (7 characters), so any letter case of .MLDCTL is
            // removed; the batch file is named base + .bat (.sh where not on Windows).
            String  sBatFile = sExecuteFile.substring(0,sExecuteFile.length()-sFileType.length());

            String sProcessFile = createBatFile( sBatFile, sCmd );

            iRc = startProcess(sProcessFile);

            if ( iRc != 0 ) { break; }
        }

        endDate = new Date();

        System.out.println("Start Date : " + startDate);
        System.out.println("End   Date : " + endDate);
        System.out.println("Return Code: " + iRc);

        if ( iRc != 0 )
        {
            System.out.println("Process Aborted due to Return Code: " + iRc);
        }

        System.exit(iRc);
    }

    /**
     * Drops the first and last characters when the first is a single quote; the last one is not
     * checked.
     */
    private static String deleteQuoteIfNeeded(String s) {
        if (s != null && s.length() > 1 && s.charAt(0) == '\'') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    // Startup the utility
    public static int startProcess(String $command)
    {
        int iRc = 99;

        ArrayList<String>    lProcessParms  = new ArrayList<String>();

        Process              newProcess = null;

        ProcessBuilder       oProcess = null;

        // The batch file path is the whole command, with no arguments; a shell script runs via sh.
        if ( !fileSep.equals("\\") ) { lProcessParms.add("/bin/sh"); }
        lProcessParms.add($command);

        oProcess = new java.lang.ProcessBuilder(lProcessParms);

        // Merging stderr lets one reader drain all output before waitFor, so the child cannot
        // stall on a full pipe.
        oProcess.redirectErrorStream(true);

        try
        {
            System.out.println("Process Started for: " + $command);

            newProcess = oProcess.start();

            String sLog = getProcessOutput( newProcess, null, null );

            newProcess.waitFor();

            System.out.println("Process Complete for: " + $command);

            iRc = newProcess.exitValue();

            System.out.println("Process Return Code: " + iRc + " Log: " + sLog);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return iRc;
    }

    // Write out the runtime messages.
    public static String getProcessOutput(Process $process, String $path, String $filename )
    {
        int                 len     = 0;
        byte[]              buf     = new byte[1024];

        if ( $path == null ) { $path = sParmd + fileSep; }

        if ( $filename == null )
        {
            // SSSS prints milliseconds with four digits, e.g. 7 ms as 0007; one log per process
            // start.
            String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSSS";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            Calendar c1 = Calendar.getInstance(); // today

            String f = sdf.format(c1.getTime());

            $filename = "MULTILOADPROCESS-" + f +".log";
        }

        try ( BufferedInputStream is = new BufferedInputStream($process.getInputStream());
              OutputStream        out = new FileOutputStream( $path+$filename ) )
        {
            while ( ( len = is.read(buf) ) > 0 )
            {
                out.write(buf,0,len);
            }

            is.close();

            out.flush();
            out.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Returns the log path even when writing the log failed.
        return $path + $filename;
    }

    // List the control files to be used for the Multi Load Utility.
    // Make sure that there is a Multi Load Data file for each control file.
    public static ArrayList<String> getControlFileList()
    {
        ArrayList<String>   oFiles      = new ArrayList<String>();

        File dir = new File(sParmd);

        String[]  fileList = dir.list();

        if ( fileList == null )
        {
            System.out.println("File List is null for: " + sParmd);

            return oFiles;
        }

        String sKeyFileName = sParmf.toUpperCase();

        for (int i=0; i<fileList.length; i++)
        {
            boolean bUseFile = false;

            if ( bDebug ) { System.out.println("File: " + fileList[i]); }

            String sFileName = fileList[i].toUpperCase();

            if ( sFileName.equals( sKeyFileName + sFileType ) )
            {
                bUseFile = true;
            }

            if ( sFileName.startsWith( sKeyFileName + "_" )
                    &&
               sFileName.endsWith( sFileType ) )
            {
                bUseFile = true;
            }

            if ( sFileName.equals( sKeyFileName +
                                   "_" +
                                   sFilePost +
                                   sFileType ) )
            {
                bUseFile = false;

                sPostProc = fileList[i];
            }

            if ( bUseFile )
            {
                if ( bDebug ) { System.out.println("Control File: " + fileList[i]); }

                // Verify that the data file exists as well
                String sDataFile = fileList[i].substring(0,fileList[i].length()-sFileType.length());

                sDataFile = sDataFile + ".mlddat";

                boolean bDataFile = false;

                for ( int id=0; id<fileList.length; id++ )
                {
                    if ( sDataFile.equalsIgnoreCase(fileList[id]) ) { bDataFile = true; }
                }

                if ( bDataFile )
                {
                    oFiles.add(fileList[i]);
                }
            }

        }

        return oFiles;
    }

    /**
     * The list is read only on the first call; later calls ignore it. With names A_1, A_2 and
     * A_10, shortest-first runs A_10 last. On equal length the later entry wins, so the order
     * among them follows dir.list().
     */
    public static String getNextControlFile( ArrayList<String> $oFiles )
    {
        String sControlFile = null;
        int    iControlFile = 0;

        // On the first call for a control file
        // Load the static array.  Once the array is
        // seeded, never load it again.
        if ( aFiles == null )
        {
            aFiles = new String[$oFiles.size()];

            $oFiles.toArray(aFiles);

            bFilePost = false;
        }

        // Likewise, if a file is processed,
        // once that file is processed,
        // set the array element to null.
        for ( int i=0; i<aFiles.length; i++ )
        {
            String sFile = aFiles[i];

            if ( sFile == null ) { continue; }

            // Loop through the files and find the next shortest
            // file name length, process that one first!
            if ( sControlFile == null )
            {
                sControlFile = aFiles[i];
                iControlFile = i;
            }
            else if ( aFiles[i].length() <= sControlFile.length() )
            {
                sControlFile = aFiles[i];
                iControlFile = i;
            }
        }

        // Once the control file was processed,
        // set the array index to null to not
        // process it again.
        if ( sControlFile != null )
        {
            aFiles[iControlFile] = null;
        }

        // if no control file, we'll check to see if
        // there is a post process file.
        if ( sControlFile == null && bFilePost == false )
        {
            // After the queue is empty, the post-process file is returned once; it is null if none
            // was found, which ends the caller's loop.
            bFilePost = true;

            sControlFile = sPostProc;
        }

        return sControlFile;
    }

    // Either create the batch file for Multi Load to run,
    // or use an existing one.
    public static String createBatFile( String $name, String $cmd)
    {
        String filename = sParmd + fileSep + $name + (fileSep.equals("\\") ? ".bat" : ".sh");

        FileWriter fo = null;

        try
        {
            // With bUseBat an existing batch file is reused and $cmd is ignored; otherwise the
            // file is overwritten on every run.
            if ( bUseBat )
            {
                File    oFile = new File(filename);

                if ( oFile.exists() )
                {
                    return filename;
                }
            }

            fo = new FileWriter(filename);

            fo.write($cmd);

            fo.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Returns the path even if writing failed, so startProcess then fails to run it.
        return filename;
    }


}
