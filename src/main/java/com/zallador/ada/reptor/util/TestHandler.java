/*
 * Writes test output files and serialized database metadata under a base directory, in one of two
 * modes. The constructor creates the output and metadata subdirectories and records the start
 * time, and in check mode it also writes version.txt. Each writeResult call writes a numbered file
 * into output/recorded in record mode or output/result in check mode, then rewrites time.txt.
 * Database column info and the database type are stored with Java serialization in metadata/dbinfo
 * and metadata/dbtype.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.rdbms.DbInfoColumn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestHandler {
	private static final Logger logger = LogManager.getLogger(TestHandler.class);
	
	public static final int MODE_RECORD = 1;
	public static final int MODE_CHECK = 2;
	
	private final String recDir = "recorded";
	private final String resDir = "result";
	
	private String outputDirectory;
	private String metadataDirectory;
	private int mode;
	private long startTime;
	/**
	 * Numbers the result files in call order starting at 0.txt, and advances only after a write
	 * completes without throwing.
	 */
	private int fileCnt = 0;
	
	private Hashtable<String, Hashtable<String, DbInfoColumn>> infoColumn;
	
	public TestHandler(String directory, int mode) {
		setDirectories(directory);
		this.mode = mode;
		startTime = System.currentTimeMillis();
		if (mode == MODE_CHECK) {
			writeVersion();
		}
	}

	private void setDirectories(String directory) {
		this.outputDirectory = directory + File.separator + "output";
		checkDirectory(this.outputDirectory);
		this.metadataDirectory = directory + File.separator + "metadata";
		checkDirectory(this.metadataDirectory);
	}

	private void checkDirectory(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	private void writeVersion() {
		ManifestInfo manifestInfo = null;
		try {
			// If the manifest cannot be read, the stack trace is printed and no version file is
			// written.
			manifestInfo = new ManifestInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		if (manifestInfo != null) {
			try (FileWriter fw = new FileWriter(outputDirectory + File.separator + "version.txt")) {
				fw.write("Version:3.7\n");
				fw.write("BuildDate:" + manifestInfo.getBuildDate() + "\n");
				fw.write("HotFix:" + manifestInfo.getHotFixVersion() + "\n");
				fw.write("Revision:" + manifestInfo.getSvnrevision() + "\n");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeResult(String[][] data) throws IOException {
		String dir = recDir;
		if (mode == MODE_CHECK) {
			dir = resDir;
		}
		File file = new File(outputDirectory + File.separator + dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(outputDirectory + File.separator + dir + File.separator + fileCnt + ".txt");
		if (!file.exists()) {
			file.createNewFile();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: TestHandler: Writing data to '" + file.getAbsoluteFile() + "'.");
		}
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		try (BufferedWriter bw = new BufferedWriter(fw)) {
		// Statements are written back to back with no separator, so any line breaks must already
		// be inside the strings.
		for(String[] statements : data) {
			for(String statement : statements) {
				bw.write(statement);
			}
		}
		
		bw.close();
		}
		// Rewritten after every result, so time.txt holds the milliseconds from construction to
		// the latest written file.
		storeTime();
		++fileCnt;
	}
	
	public void storeTime() {
		try {
			long time = System.currentTimeMillis() - startTime;
			FileWriter fw = new FileWriter(outputDirectory + File.separator + "time.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(Long.toString(time));
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeDbInfo(Hashtable<String, Hashtable<String, DbInfoColumn>> info) {
		// An empty table writes nothing and leaves any earlier dbinfo file in place.
		if (!info.isEmpty()) {
			try (OutputStream fileStream = new FileOutputStream(metadataDirectory + File.separator + "dbinfo")) {
				OutputStream buffer = new BufferedOutputStream(fileStream);
				ObjectOutput output = new ObjectOutputStream(buffer);
				
				output.writeObject(info);
				output.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	public Hashtable<String, Hashtable<String, DbInfoColumn>> readDbInfo() throws IOException, ClassNotFoundException {
		// The first successful read is cached, and later calls return that object without reading
		// the file again, even after writeDbInfo has rewritten it.
		if (infoColumn == null) {
			try (InputStream file = new FileInputStream(metadataDirectory + File.separator + "dbinfo")) {
		   	InputStream buffer = new BufferedInputStream(file);
		    ObjectInput input = new ObjectInputStream(buffer);
		    
		    infoColumn = (Hashtable<String, Hashtable<String, DbInfoColumn>>) input.readObject();
		    input.close();
			}
		}
		return infoColumn;
	}

	public int getMode() {
		return mode;
	}

	public int getDbType() throws IOException, ClassNotFoundException {
		int type;
		try (InputStream file = new FileInputStream(metadataDirectory + File.separator + "dbtype")) {
	   	InputStream buffer = new BufferedInputStream(file);
	    ObjectInput input = new ObjectInputStream(buffer);
	    
	    // Reads back the boxed Integer that setDbType serialized.
	    type = (int) input.readObject();
	    input.close();
		}
	    
		return type;
	}

	public void setDbType(int type) {
		try {
			OutputStream fileStream = new FileOutputStream(metadataDirectory + File.separator + "dbtype");
			OutputStream buffer = new BufferedOutputStream(fileStream);
			ObjectOutput output = new ObjectOutputStream(buffer);
			
			// The int is autoboxed to an Integer, which is what getDbType casts back.
			output.writeObject(type);
			output.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}	
}
