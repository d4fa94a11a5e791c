/*
 * Abstract base for message sources, holding the state subclasses share: a type string, a
 * processing flag, connection settings and an optional capture file. Subclasses supply init, send,
 * receive, commit, rollback, close and the capture file name, and receiveMessage simply forwards
 * to receive. The processing flag is set by startProcessing and cleared by stopProcessing, with
 * isProcessing reporting it. setSourceCaptureFile opens and closes the capture output and
 * sendSourceCaptureFile appends raw message bytes to it, both under a lock shared by every Source
 * instance.
 */
package com.zallador.ada.reptor.source;

import com.zallador.ada.reptor.common.physics.StringFx;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This source class.
 */
public abstract class Source
{

   private static final Logger logger = LogManager.getLogger(Source.class);

    public static final String SEND          = "SEND";
    public static final String RECEIVE       = "RECEIVE";
    public static final String sEAB          = "EAB";

    private String             type          = null;
    private Object             lock          = new Object();
    /**
     * Volatile so that a change made by stopProcessing or startProcessing is seen by a thread
     * polling isProcessing.
     */
    private volatile boolean   loop          = false;
    /**
     * Static, so opening, closing and writing capture files is serialized across all Source
     * instances, not per instance.
     */
    private static Object      sourcefileLock = new Object();

    /**
     * Null whenever capture is off; sendSourceCaptureFile tests it to decide whether to write
     * anything.
     */
    protected FileOutputStream captureFile   = null;

    private int                trace         = 0;          // don't need trace
                                                            // setting

    private String             hostPort      = null;
    private String             service       = null;

    /**
     * Filled lazily from hostPort by separateHostPort; a port of 0 means not yet parsed.
     */
    private String             host          = null;
    private int                port          = 0;

    private boolean            bSecurity     = false;
    private String             sSecurityUsername = null;
    private String             sSecurityPassword = null;

    /**
     * Kept as text; getWaitTimeLong turns it into a number with a floor of 500.
     */
    private String             waittime      = null;
    public long sourceRequestCount = 0;
    public long sourceUOWCount = 0;
    
    /**
     * Chosen by the two-argument setSourceCaptureFile and kept for later single-argument calls.
     */
    private boolean bAbsoluteFile = false; 

    protected Source(String type)
    {

        this.type = type;

    }

    public String getType()
    {

        return this.type;

    }

    public void stopProcessing() throws Exception
    {

        // The flag is only cleared here; startProcessing sets it without taking this lock.
        synchronized (lock)
        {
            if (loop)
            {
                loop = false;
            }
        }

    }

    public void startProcessing()
    {
        loop = true;
    }

    public boolean isProcessing()
    {
        return loop;
    }

    public abstract boolean init(String url, String qName, boolean asTrans);

    protected abstract String getCaptureFileName();

    /**
     * This method establishes the path and name of the source capture file
     * (only). Use the absolute file flag. A value of true indicates that an
     * absolute path is being supplied. 
     */
    public void setSourceCaptureFile(boolean capture, boolean absoluteFile)
    {
    	// Stored first because setSourceCaptureFile(boolean) reads it to build the path.
    	bAbsoluteFile = absoluteFile;
    	setSourceCaptureFile(capture);
    }
    /**
     * This method establishes the path and name of the source capture file
     * (only).
     */
    public void setSourceCaptureFile(boolean capture)
    {
        StringBuilder sb = null;

        synchronized (sourcefileLock)
        {
            // build the capture file path and append extension

            if (capture)
            {
                // An already open file is kept, so repeated capture-on calls neither reopen nor
                // truncate it.
                if (captureFile == null)
                {
                	if (bAbsoluteFile)
                	{
                        // An absolute name is used exactly as getCaptureFileName returns it, with
                        // no .log extension added.
                        sb = new StringBuilder(getCaptureFileName());                		
                	}
                	else
                	{
                        // A relative name becomes catalina.home + the logs path from Define +
                        // capture name + .log; e.g. name src1 with a logs path /logs/ gives
                        // <catalina.home>/logs/src1.log.
                        sb = new StringBuilder(System.getProperty("catalina.home"));
                        sb.append(Define.get_logs_path()).append(getCaptureFileName());
                        sb.append(".log");
                	}

                   
                    try
                    {
                        // create the output file
                        captureFile = new FileOutputStream(sb.toString());
                    }
                    catch (Exception ex)
                    {
                        // On failure the error is logged and captureFile stays null, leaving
                        // capture off.
                        logger.error(MessageManager.getMessage("Source.Capture", new Object[] { sb.toString() }));
                        return;
                    }

                    if (logger.isDebugEnabled()) logger.debug("DEBUG: Set Source capture mode on, File: " + sb.toString());
                }
            }
            else
            {
                if (captureFile != null)
                {
                    try
                    {
                        // Flush and close errors are ignored; the finally block nulls the stream
                        // in every case so capture counts as off.
                        captureFile.flush();
                        captureFile.close();
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        captureFile = null;
                    }

                    if (logger.isDebugEnabled()) logger.debug("DEBUG: Set Source capture mode off.");
                }
            }
        }
    } // setSourceCaptureFile(boolean capture)

    /**
     * Write errors are swallowed; the result is false when capture is off or the write fails.
     */
    private boolean writeCaptureFile(byte[] bytes)
    {
        // check if capture file on
        boolean bResult = false;
        if (captureFile != null)
        {
            try
            {
                captureFile.write(bytes);
                bResult = true;
            }
            catch (Exception e)
            {
            }
        }
        return bResult;
    }

    /**
     * This method sends (if capture file is active) a request to
     * the trace routine to dump a source message to the source capture file (if
     * it is active).
     * 
     * @param buf
     *            Message Buffer
     * @param flag
     *            0 to write a 4 byte big-endian length header before the message
     * @return always true
     */
    public boolean sendSourceCaptureFile(byte[] buf, int flag)
    {

        // Tested before taking the lock so the no-capture path never synchronizes.
        if (captureFile == null)
        {
            return true;
        }

        synchronized (sourcefileLock)
        {

            // Builds the big-endian length header, most significant byte first: a 300-byte buffer
            // gives 0x00 0x00 0x01 0x2C.
            int v = buf.length;
            byte[] header = new byte[4];
            int shift = 24;
            int i = 0;
            while (i < 4)
            {
                header[i] = (byte) (0xff & (v >> shift));
                i++;
                shift -= 8;
            }
            // Any other flag value writes the message bytes alone, with no header.
            if (flag==0)
            {
                writeCaptureFile(header);
            }
            writeCaptureFile(buf);
        }
        return true;
    }

    /**
     * Splits hostPort at ':' into host and port, so db1:5000 gives host db1 and port 5000. With no
     * colon or a non-numeric port the exception is ignored: host keeps the first part and port
     * stays 0.
     */
    private void separateHostPort()
    {

        if (hostPort == null)
        {
            return;
        }
        String[] ary = hostPort.split(":");
        int iPort = 0;
        try
        {
            host = ary[0];
            iPort = Integer.parseInt(ary[1]);
            port = iPort;
        }
        catch (Exception e)
        {
            // just need to check value
        }
    }

    public String getHost()
    {

        if (host == null)
        {
            separateHostPort();
        }
        return host;
    }

    public int getPort()
    {

        // A port of 0 means unparsed, so every call re-parses while the port cannot be read.
        if (port == 0)
        {
            separateHostPort();
        }
        return port;
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public String getService()
    {
        return service;
    }

    public void setWaitTime(String wt)
    {
        waittime = wt;
    }

    protected String getWaitTime()
    {
        return waittime;
    }
    
    /**
     * Cuts waittime at its first 'S' and then at its first 's', parses the rest and keeps it only
     * if above 500. For 2000S the result is 2000, for 250s it is 500, and null or unparsable text
     * also gives 500.
     */
    protected long getWaitTimeLong()
    {
    	long l = 500L;
    	
    	if (waittime == null) return l;
    	
    
    	int i = waittime.indexOf('S');
    	int j = waittime.indexOf('s');
    	
    try
    {
    	String t1 = waittime;
    	String t2 = waittime;
     	
      	if (i > 0)
    	{
    		t1 = waittime.substring(0, i);
    	}
      	t2 = t1;
      	
    	if (j > 0)
    	{
    		t2 = t1.substring(0, j);
    	}
    	
    	long l1 = Long.parseLong(t2);
    	if (l1 > l) l = l1;
    }
    catch (Exception e)
    {	
    }
    return l;
    }
    
    public void setSecurity(boolean b)
    {
        bSecurity = b;
    }

    public boolean getSecurity()
    {
        return bSecurity;
    }

    public void setSecurityUsername(String username)
    {
        sSecurityUsername = username;
    }

    public String getSecurityUsername()
    {
        return sSecurityUsername;
    }

    public void setSecurityPassword(String password)
    {
       
      // When StringFx.isStringFx accepts the text, the result of StringFx.purify is stored instead
      // of the given value.
      if(StringFx.isStringFx(password)){
        password = StringFx.purify(password);
    }
      sSecurityPassword = password;
    }


    public String getSecurityPassword()
    {
        return sSecurityPassword;
    }
    
    public int getTrace() {
        return trace;
    }

    public abstract boolean send(byte[] message);

    public abstract SourceMessage receive();

    public SourceMessage receiveMessage()
    {
        return receive();
    }

    public abstract void commit();

    public abstract boolean rollback();

    public abstract boolean close();

}
