/*
 * Standalone driver that reads XML files one at a time from a fixed input directory, transforms
 * each with an XSLT read at start-up, cuts off the XML declaration and writes the result through
 * the loader core's SqlLoader. main calls init, calls run only if init returned true, and always
 * calls stop, which prints the start and end dates and the accumulated millisecond totals. getData
 * and commit share nextFile and doneFiles: getData picks the oldest unprocessed file, and commit
 * marks it done so the next getData skips it. The loader is closed once, after the file loop ends.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.transformer.TransformerDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TestTeradata {

	private DatabaseResourceConfig  dbConfig  = null;
	private ReptorSQLData           sqlData   = null;
	private LoaderCore              loadercore = null;
	private String                  sInputDir = null;
	/**
	 * Reset to Long.MAX_VALUE at the start of every getData so that any real timestamp compares
	 * smaller.
	 */
	private long                    lastmodified = Long.MAX_VALUE;
	private String                  sTableName   = "empldb31fnr5";

	private String                  sXslt     = null;
	/**
	 * Only its length is used: that many leading characters are cut from each transformed
	 * document.
	 */
	private String                  sHeader   = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private String                  nextFile  = null;
	/**
	 * Names committed during this run; the set lives only in memory, but commit also sets each
	 * file's time to 0, which getData skips in later runs too.
	 */
	private Set<String>             doneFiles = new HashSet<String>();
	private Date                    dStart    = null;
	private Date                    dEnd      = null;
	/**
	 * Millisecond totals: file reading, the XSLT transform, and the header cut.
	 */
	private long                    lDataAcq  = 0;
	private long                    lTran1    = 0;
	private long                    lTran2    = 0;
	
    public static void main(final String $args[])
    {
    	TestTeradata    oTest   = null;
    	boolean         bResult = false;
    	
		oTest = new TestTeradata();
		bResult = oTest.init();
		if (bResult){
			oTest.run();
		}
		oTest.stop();
    }
	/**
	 * Returns false at once if the XSLT cannot be read. A failure building ReptorSQLData or
	 * LoaderCore is printed and makes the result false, but the remaining steps still run.
	 */
	private boolean init(){
		
		boolean         bResult = true;
		
		dStart = new Date();
		msgOut("init");

		// Reads the file named after the table plus "XSLT.xml" from that directory, with lines
		// joined without separators.
		sXslt  = getXslt("\\webapps\\webdav\\ADABASReplicator", sTableName + "XSLT", "xml");
		if (sXslt == null){
			return false;
		}
		
		dbConfig = new DatabaseResourceConfig();
		dbConfig.setDbType("Teradata");
		dbConfig.setDbMUOcurrence("true");
		dbConfig.setDbLowerCase("false");
		dbConfig.setDbHyphenConvert("true");
		dbConfig.setDbUseQuote("true");
		dbConfig.setDbLoader("true");
		dbConfig.setDbLoaderPath("sqlldr.exe");
		dbConfig.setDbLoaderService("loaderhost.example:1521/Adabas");
		
		try{
			sqlData = new ReptorSQLData(null, dbConfig, null);
			sqlData.setUserName("SCOTT");
			sqlData.setPassword("<password>");
		} catch (Throwable ex){
			ex.printStackTrace();
			bResult = false;
		}
		try{
			loadercore = new LoaderCore(false, false, sqlData, null);
			loadercore.setTableName(sTableName,"N", "Sub");
		} catch (Throwable ex){
			ex.printStackTrace();
			bResult = false;
		}
		msgOut(dbConfig.toString());

		return bResult;
		
	}
	private void run(){
		
		String      METHOD      = "run: ";
		String      sXmlInput   = null;
		
		msgOut(METHOD + "entered");

		sInputDir = "C:\\FileSource\\LoaderTest";
		
		try {
			File dir = new File(sInputDir);
			String sPath = dir.getAbsolutePath();
			msgOut("Path: " + sPath);
		} catch (Exception ex){
			ex.printStackTrace();
		}
		// The loop ends when getData returns null, meaning no unprocessed regular file remains
		// or the next file could not be read.
		while (( sXmlInput = getData() ) != null){
			
				// lTran1 times only the transform; lTran2 times only the substring step.
				long ltranstart = System.currentTimeMillis();
				TransformerDocument td = null;
				td = new TransformerDocument(sTableName, sXslt, sXmlInput );
				String sXmlTrans = td.getXmlString();
				long ltranend = System.currentTimeMillis();
				lTran1 = lTran1 + (ltranend - ltranstart);
				ltranstart = System.currentTimeMillis();
				String sXmlStripped = sXmlTrans.substring(sHeader.length());
				ltranend = System.currentTimeMillis();
				lTran2 = lTran2 + (ltranend - ltranstart);
				
				// The loader is fetched again on each pass and once more after the loop for
				// closeIt.
				SqlLoader sqlLoader = loadercore.getSqlLoader(false);
				loadercore.setTestMode(false);
				sqlLoader.writeIt(sXmlStripped);
				// commit must follow each write; without it getData would pick the same file again
				// and the loop would not end.
				commit();
		}
		SqlLoader sqlLoader = loadercore.getSqlLoader(false);
		sqlLoader.closeIt();

		msgOut(METHOD + "returning");
		
	}

	private void stop(){
		
		msgOut("stop");
		dEnd = new Date();

		msgOut("Start Date: " + dStart);
		msgOut("End   Date: " + dEnd);
		msgOut("Acq   time: " + lDataAcq);
		msgOut("Tran1 time: " + lTran1);
		msgOut("Tran2 time: " + lTran2);

	}
    private static void msgOut(String $msg) {
        System.out.println($msg);
    }

    /**
     * Returns the content of the oldest regular file whose modification time is not 0, with lines
     * joined without separators. Returns null if the directory cannot be listed or no candidate is
     * left (files committed in this run are not candidates), or if the file cannot be read.
     */
    private String getData(){
    	
    	String     xmlinput = null;


		long   lEnterTime  = System.currentTimeMillis();
		long   lExitTime   = 0;
		
		// Both values are reset on each call so that a file chosen earlier does not carry over
		// into this scan.
		lastmodified  = Long.MAX_VALUE;
	    nextFile      = null;
        
        //
        // FILE: Input
        //
		File dir = new File(sInputDir);
		String[] fileList = dir.list();
		if (fileList == null){
			msgOut("No Files in Directory: " + sInputDir);
			return null;
		}
		// Look for smallest date in a give directory 
		for (int i = 0; i < fileList.length; i++){
			File filex = new File(sInputDir, fileList[i]);
			if (!filex.exists()) {
				msgOut("No file");
			}
			else{
				if (filex.isFile()){
					long lm = filex.lastModified();
					// Strict < keeps the first file in listing order among equal timestamps, and
					// lm != 0 excludes committed files as well as those whose time
					// File.lastModified reports as 0.
					if (lm < lastmodified
					&& lm != 0 && !doneFiles.contains(filex.getName())) {
						
						lastmodified = lm;
						nextFile = filex.getName();
					}
				}
			}
		}
		// Process file
		if (nextFile == null) {
			return null;
		}
		try {
			// The path is joined with a backslash, and the file is read with the platform default
			// charset.
			URL url = new URL("FILE:" + sInputDir + "\\" + nextFile);
			String   inputLine = null;
			xmlinput = "";
			InputStreamReader myInputStreamReader = new InputStreamReader(url.openStream());
			BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			while ((inputLine = myBufferedReader.readLine()) != null) {
				// Line breaks are dropped, so "<a>" and "</a>" on separate lines become "<a></a>".
				xmlinput = xmlinput + inputLine;
			}
			myInputStreamReader.close();
		} catch (Exception ex){
			ex.printStackTrace();
			xmlinput = null;
		}

		lExitTime = System.currentTimeMillis();
		// Only calls that reach this point add to lDataAcq; the early null returns are not timed.
		lDataAcq  = lDataAcq + (lExitTime - lEnterTime);

		return xmlinput;
		
    }
	
	/**
	 * A file counts as processed once its name is recorded and its modification time is set to 0. The file itself is left
	 * in place.
	 */
	public void commit(){
		
		if (nextFile == null) {
			return;
		}
		
		File filex2 = new File(sInputDir, nextFile);
		doneFiles.add(nextFile);
		// The return value of setLastModified is ignored, so doneFiles is what excludes the file
		// within this run even if the time change fails.
		filex2.setLastModified( 0);
		
		nextFile = null;

	}
	
	/**
	 * Reads $dir + "\" + $filename + "." + $filetype as one string without line breaks, or returns
	 * null if opening or reading fails.
	 */
	public String getXslt(String $dir, String $filename, String $filetype){
		
		String     sFileData = null;

		try {
			URL url = new URL("FILE:" + $dir + "\\" + $filename + "." + $filetype );
			String   inputLine = null;
			sFileData = "";
			InputStreamReader myInputStreamReader = new InputStreamReader(url.openStream());
			BufferedReader myBufferedReader = new BufferedReader(myInputStreamReader);
			while ((inputLine = myBufferedReader.readLine()) != null) {
				sFileData = sFileData + inputLine;
			}
			myInputStreamReader.close();

		} catch (Exception ex){
			ex.printStackTrace();
			sFileData = null;
		}
	
		return sFileData;
		
	}

}
