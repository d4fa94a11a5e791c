/*
 * Runs a fixed list of batch commands one after another and exits the JVM with the last exit code,
 * stopping at the first non-zero one. Each command is started with its error stream merged into
 * its output, and that output is copied into a timestamped log file before the process is awaited.
 * startProcess returns 99 when starting or waiting throws.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TestTeradataProcess {
	
	
	/**
	 * Run by main in array order; each entry keeps its surrounding quotes as part of the command
	 * string.
	 */
	public static String[] sProcessList = {
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5_addressline.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5_income.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5_income_bonus.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5_lang.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\Bat\\empldb31fnr5_leavebooked.bat\"" 
		};
	public static String[] xProcessList = {
		"\"C:\\Cmds\\Teradata\\Mload\\empl.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\empl_addressline.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\empl_income.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\empl_income_bonus.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\empl_lang.bat\"",
		"\"C:\\Cmds\\Teradata\\Mload\\empl_leavebooked.bat\"" 
		};
	
	public static void main(String[] args) {
		
		int      iRc = 99;
    	Date     startDate = new Date();
    	Date     endDate = null;
    	
		for (int i = 0; i < sProcessList.length; i++){
			iRc = startProcess( sProcessList[i]);
			// On the first non-zero code the loop stops, so later commands do not run and iRc
			// holds that failing code for the exit.
			if (iRc != 0){
				break;
			}
		}
    	
        endDate   = new Date();
        
        System.out.println("Start Date : " + startDate);
    	System.out.println("End   Date : " + endDate);
    	System.out.println("Return Code: " + iRc);
    	
    	if (iRc != 0){
    		System.out.println("Process Aborted due to Return Code: " + iRc);
    	} 
        
        System.exit(iRc);
        
	}
	public static int startProcess( String $command ){
	  
    	int iRc = 99;
        ArrayList<String> lProcessParms = new ArrayList<String>();
        ProcessBuilder    oProcess      = null;
		
        lProcessParms.add($command);
        
        oProcess = new ProcessBuilder(lProcessParms);
        // Merging stderr means a single stream has to be drained, and the log holds both outputs.
        oProcess.redirectErrorStream(true);

        try {
            System.out.println("Process Started for: " + $command);
            Process newProcess = oProcess.start();
            
            // The output is drained before waitFor so that the child cannot block on a full pipe
            // while this thread waits for it to exit.
            String sLog = getProcessOutput(newProcess,null,null);
            
            newProcess.waitFor();
            
            System.out.println("Process Complete for: " + $command );
            iRc = newProcess.exitValue();
            System.out.println("Process Return Code: " + iRc + " Log: " + sLog);

        } catch (Exception ex){
        	ex.printStackTrace();
        }
        
        return iRc;
    }
    /**
     * With null arguments it writes to separator + "logs" + separator, a path at the filesystem
     * root, and names the file "PROCESS-" plus the current time down to milliseconds.
     */
    public static String getProcessOutput(
					Process $process,
					String $path,
					String $filename) {
		
		int       len = 0;
		byte[]    buf = new byte[1024];
		
		if ($path == null) {
			$path = Define.fileSep + "logs" + Define.fileSep;
			new File($path).mkdirs();
		}
		if ($filename == null) {
			// Set up information for file name.
			final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSSS";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Calendar c1 = Calendar.getInstance();
			String f = sdf.format(c1.getTime());
			$filename = "PROCESS-" + f + ".log";
		}
		
		try (BufferedInputStream is = 
						new BufferedInputStream($process.getInputStream());
 	        OutputStream out = 
 	        			new FileOutputStream($path + $filename)) {

            // read returns -1 at end of stream, which ends the copy once the process closes its
            // output.
            while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
            is.close();
            out.flush();
            out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The path is returned even when creating or writing the file failed.
		return ($path + $filename);
	}
}
