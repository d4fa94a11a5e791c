/*
 * Applies binary replication messages to Adabas files through direct calls. processBinaryData
 * loads the target's table mapping into dbdata on first use, then loops over objects taken from
 * the message. URBS XML text goes to AdaHandleUrbs, a URBF file description creates each missing
 * mapped file through adabasCreate, and a record batch goes to adabasOperations. adabasOperations
 * opens one session per batch, builds format and record buffers per wrapper (first padding PE and
 * MU lists from a before image in handlePe), then issues delete, add, update or refresh calls and
 * ends with ET or BT, then CL. The fields binaryMain, binaryMsgInfo, urbf and dbdata keep their
 * state across calls on one instance, while the static existFnr and testTargetAdabas probe files
 * outside any message.
 */
package com.zallador.ada.reptor.jasxts;

import com.zallador.ada.reptor.binmessage.BinaryBuffer;
import com.zallador.ada.reptor.binmessage.BinaryMain;
import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.binmessage.BinaryURBF;
import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.config.XtsAdabasResourceConfig;
import com.zallador.ada.reptor.config.XtsAdabasResourceFactory;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.sqlclt.OpMsg;
import com.zallador.ada.reptor.util.BinaryFileAccess;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;
import com.zallador.adabas.jas.AdabasBufferX;
import com.zallador.adabas.jas.AdabasControlBlockX;
import com.zallador.adabas.jas.AdabasDirectCallX;
import com.zallador.adabas.jas.xts.XtsDefinitions;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;
import com.zallador.adabas.xts.directory.DefaultDirectory;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves a stream of messages: the fields below are set lazily by processBinaryData
 * and reused by later calls, so a single instance is tied to one target configuration once dbdata
 * is loaded.
 */
public class AdaAccess extends XtsDefinitions {
	private static final Logger logger = LogManager.getLogger(AdaAccess.class);
	/**
	 * Extra gate for the most verbose logging in buildBuffer, addPeObject, processPeObjects and
	 * handleFields; those lines print only when this flag and the logger's debug level are both
	 * on.
	 */
	public static boolean debug = true;
	/**
	 * Read only by the unpacked conversion in buildBuffer, where it selects the character set of
	 * the zoned digits.
	 */
	static boolean isEbcdic = false; // default ASCII
	/**
	 * Created from the bytes of the first socket message that needs it and kept; each later
	 * extraction call passes the current message bytes to it again.
	 */
	private BinaryMain binaryMain = null;
	/**
	 * Replaced whenever a SourceMessageBinary arrives; it decides file versus socket handling, the
	 * message type character and which URBF is current.
	 */
	private BinaryMessageInfo binaryMsgInfo = null;
	/**
	 * Holds the parsed target configuration; processBinaryData fills it once, on the first call
	 * where it is null.
	 */
	public  DbData dbdata = null;
	/**
	 * Rebuilt for every URBS message so it works with the message info current at that moment.
	 */
	private AdaHandleUrbs adaHandleUrbs = null;
	/**
	 * URBF of the latest file-description message; its duplicate-check flag decides whether
	 * handleFields still logs duplicate-field warnings.
	 */
	private BinaryURBF urbf = null;
	
	/**
	 * Configuration for one target: the raw table mapping text, the mapping parsed from it, and
	 * the directory URL.
	 */
	class DbData
	{
		/**
		 * Built from tableString; every lookup of source dbid/fnr to Adabas dbid/fnr in this class
		 * goes through it.
		 */
		AdaMapping adaMapping = null;
		String tableString = null;
		String XTSDSURL = null;
	}
	
    //  get the file table which stores the mapping rule of URBF dbid/fnr & Adabas dbid/fnr
    private DbData getUserConfigData(SourceMessage smsg) throws Exception 
    {
    	// Each call replaces the instance field with a new holder that is filled and returned
    	// below.
    	dbdata = new DbData();

    	// The target name from the message keys the resource lookup; with no configuration for
    	// that target the method returns null.
    	XtsAdabasResourceConfig xtsCfg = (XtsAdabasResourceConfig) XtsAdabasResourceFactory.getResource(smsg.getTargetName());
		if (xtsCfg == null)
			return null;

		dbdata.tableString = xtsCfg.gettable();
		dbdata.XTSDSURL = xtsCfg.getxtsurl();
		
		// The mapping text is parsed once here and reused for every later message handled by this
		// instance.
		dbdata.adaMapping = new AdaMapping(dbdata.tableString);
		
    	if (logger.isDebugEnabled())
    		logger.debug("DEBUG: getUserConfigData: XTSDSURL = '" + dbdata.XTSDSURL + "'");

    	// The directory object is given the URL as a "XTSDSURL=<url>" parameter string and is not
    	// kept after this call.
    	DefaultDirectory dir = new DefaultDirectory(); 
    	dir.setParameters("XTSDSURL=" + dbdata.XTSDSURL);
			
    	return dbdata;
    }
    
   
    /* test the Adabas targets listed in the table mapping of the target configuration */
    public static boolean testTargetAdabas(String targetName, String xtsdsurl, StringBuilder sb, final String FORMAT_STRING)
    {
    	// The result is false only when no configuration exists for the target; otherwise it is
    	// true whatever state each file reports, since per-file results go into sb.
    	boolean bRet = false;
    	String tableMapping = null;
    	
    	XtsAdabasResourceConfig xtsCfg = (XtsAdabasResourceConfig) XtsAdabasResourceFactory.getResource(targetName);
		if (xtsCfg == null)
			return bRet;

		tableMapping = xtsCfg.gettable();
		
    	if (logger.isDebugEnabled())
    		logger.debug("DEBUG: getUserConfigDbid: XTSDSURL = '" + xtsdsurl + "', table mapping: " + tableMapping + "'");

		// A non-null URL is published as a system property before the files are probed; a null URL
		// leaves any existing property untouched.
		if (xtsdsurl != null)
    		System.setProperty("XTSDSURL", xtsdsurl );

		testAllTargets(tableMapping, sb, FORMAT_STRING);
		bRet = true;
    	
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("DEBUG: AdaAccess.java:testTarget() end.");
    	}
    	
		return bRet;
    }
    
	/**
	 * For each mapped target this appends a blank line, then DBID, FNR and State lines formatted
	 * with FORMAT_STRING from a label and a value, so FORMAT_STRING must take exactly those two
	 * arguments.
	 */
	private static void testAllTargets(String tableMapping, StringBuilder sb, final String FORMAT_STRING)
	{
		/* scan user config file for mapping URBF to ADA file list */
		AdaMapping adaMapping = new AdaMapping(tableMapping);
		// The list that getMapping returns for the keys -1, -1 is what gets probed; a null list
		// appends nothing to sb.
		ArrayList<AdaMapping.cbid> clist = adaMapping.getMapping(-1, -1);
		if (clist != null)		
		{
			for (AdaMapping.cbid c : clist)
			{
				sb.append(Define.newLine);
				sb.append(String.format(FORMAT_STRING,"DBID", c.dbid)).append(Define.newLine);
				sb.append(String.format(FORMAT_STRING,"FNR", c.fnr)).append(Define.newLine);
				// Each listed file is probed with live Adabas calls; Active is reported only when
				// existFnr saw both the LF and the ET succeed.
				if (AdaAccess.existFnr(c.dbid, c.fnr))
					sb.append(String.format(FORMAT_STRING,"State", "Active")).append(Define.newLine);
				else
					sb.append(String.format(FORMAT_STRING,"State", "Inactive")).append(Define.newLine);
			}
		}
		
	}

	
	/**
	 * Returns true only when LF on the file and the following ET both give response 0. An
	 * exception leaves the result false, and a CL is then sent whenever a control block exists,
	 * with any CL error swallowed.
	 */
	public static boolean existFnr(int dbid, int fnr)
	{
		boolean bRet = false;;
		AdabasControlBlockX acbx =null;
		AdabasDirectCallX adcx = null;
		int rc = 1;
		
		try {
			acbx = new AdabasControlBlockX();
			adcx = new AdabasDirectCallX(acbx);

			AdabasBufferX opRB = null, opFB = null;
			rc = 0;

			if( rc == 0) {
					// - check existance
					acbx = new AdabasControlBlockX();
					adcx = new AdabasDirectCallX(acbx);

					acbx.setAcbDBID(dbid);
					// LF asks for the file's field definitions into the 64 KiB record buffer
					// below; the returned content is never read, only the response code counts.
					acbx.setAcbCMD("LF");	
					acbx.setAcbFNR(fnr);
					acbx.setAcbCOP2((byte)'S');

					opFB = new AdabasBufferX(".", (byte)'F');
					adcx.setFB(opFB);

					
					opRB = new AdabasBufferX(65536 , (byte)'R');
					adcx.setRB(opRB);

					adcx.callAdabas();

					// A non-zero response here, for example a missing file, skips the ET and
					// leaves the result false.
					rc = acbx.getAcbRSP();		
					if(logger.isDebugEnabled()) 
						logger.debug("DEBUG: testTarget LF to load FDT, successful, rc = " + rc );

					/* file exists, end the transaction */
					if ( rc == 0) {
						acbx.setAcbCMD("ET");
						adcx.setFB(null);
						adcx.setRB(null);
						adcx.callAdabas();

						rc = acbx.getAcbRSP();		
						if (logger.isDebugEnabled()) 
							logger.debug("DEBUG: testTarget ET successful, rc = " + rc);
					}
					
					/* file exists and ET succeeded */
					if ( rc == 0)
						bRet = true;
				}
		} catch (Exception ex) {
			// The exception is only reported through the thread stack dump; the result stays
			// false.
			Define.currentThreadDebugStack("testTarget calling stack");
		}

		try
		{
			// The control block exists as soon as its constructor returned, so CL is sent even
			// after a failed LF.
			if (acbx != null)
			{
				acbx.setAcbCMD("CL");
				adcx.setFB(null);
				adcx.setRB(null);
				adcx.callAdabas();

				rc = acbx.getAcbRSP();		
				if(logger.isDebugEnabled()) 
					logger.debug("DEBUG: testTarget CL rc = " + rc);
			}
			
			acbx = null;
			adcx = null;
		}
		catch (Exception ex1)
		{
			
		}
		
		return bRet;
	}
	
	/**
	 * Returns 0 on success or the first non-zero result. Because rc starts at 1, a first
	 * extraction that yields nothing returns 1, while a null after at least one processed object
	 * returns the last result, 0.
	 */
	public int processBinaryData(SourceMessage smsg, OpMsg opMsg) throws Exception
	{
		int rc = 1; // error
		byte[] bytesArray = smsg.getByteMessage();
		Object obj = null;
		boolean bContinue = true;
		SourceMessageBinary bmsg = null;
		
		// The target configuration is read only once per instance, on the first message.
		if (dbdata == null)
			dbdata = this.getUserConfigData(smsg);

		// Only binary messages bring message info; for any other message the info from an earlier
		// call is kept, or is null on the first call.
		if (smsg instanceof SourceMessageBinary)
		{
			bmsg = (SourceMessageBinary) smsg;
			this.binaryMsgInfo = bmsg.getBinaryMsgInfo();

			if (logger.isDebugEnabled())
				logger.debug("DEBUG: AdaAccess.java:processBinaryData():retrieved binaryMsgInfo:" + this.binaryMsgInfo);
		}

		if (this.binaryMsgInfo != null)
		{
			// For a socket source the parser is built once from the first message's bytes; for a
			// file source no parser is needed because the message is used directly below.
			if (!this.binaryMsgInfo.IsFileSource())
				if (this.binaryMain == null)
				{
					this.binaryMain = new BinaryMain(null, smsg.getByteMessage());

					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess.java:processBinaryData():binaryMsgInfo not null and created binaryMain");
				}
		}
		else
		{
			// A message with no info at all is treated as a message source writing to Adabas,
			// which is the Broker service path.
			this.binaryMsgInfo = new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.MESG, BinaryMessageInfo.TARGET_TYPE.ADABAS);
			if (this.binaryMain == null) // needs to create binaryMain for Broker service
			{
				this.binaryMain = new BinaryMain(null, smsg.getByteMessage());
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: AdaAccess.java:processBinaryData():created binaryMsgInfo and created binaryMain for Broker to Adabas");
			}
			else
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: AdaAccess.java:processBinaryData():created binaryMsgInfo and binaryMain is NOT null for Broker to Adabas");
				
		}
		
		// A file source runs the loop once; a socket source keeps extracting objects until the
		// parser returns null or a step fails.
		while (bContinue == true)
		{  // it might have multiple sets of object collection for Broker transactions
			if ((this.binaryMsgInfo != null) && this.binaryMsgInfo.IsFileSource()) // file source
			{
				// For a file source, types 'S' and 'F' hand over the text builder, while any other
				// type passes the whole binary message on as a record batch.
				if (this.binaryMsgInfo.getcMessageType() == 'S')
					obj = bmsg.getStringBuilder();
				else if (this.binaryMsgInfo.getcMessageType() == 'F')
					obj = bmsg.getStringBuilder();
				else
					obj = (SourceMessageBinary) smsg;

				// a file source delivers a single object, so stop after it
				bContinue = false;
				
			} else // socket source
				obj = this.binaryMain.returnURBS_URBFOnly(bytesArray, this.binaryMsgInfo);
				
			// End of data. Example: a socket message with two record batches runs the loop three
			// times and returns 0 from the third; if the first extraction is already null the
			// result is 1.
			if (obj == null)
			{ // nothing (more) to process
				return rc;
			}

			if (obj instanceof StringBuilder)
			{
				// The type character, not the object, selects the handler; an unknown character is
				// logged and counted as success.
				char c = this.binaryMsgInfo.getcMessageType();
				switch (c)
				{
				case 'S': // URBS XML message with m2u function code, Object is StringBuilder
					if (logger.isDebugEnabled())
					{
						logger.debug("DEBUG: AdaAccess.java:processBinaryData() receive URBS XML message: " + Define.newLine + obj.toString());
					}
					
					// a file source brings a new BinaryMessageInfo with each file, so the handler takes the current one
					this.adaHandleUrbs = new AdaHandleUrbs(this.binaryMsgInfo); 
				    rc = this.adaHandleUrbs.executeUrbs(smsg, obj.toString(), this);
	   					
					break;
				case 'F': // URBF message, includes Adabas file structure and binary values
					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess.java:processBinaryData() receive URBF");
					
					/* Get the urbf for retrieve metadata for different calls execution */
					this.urbf = this.binaryMsgInfo.getUrbf();
					
					{
						// The source dbid and file number from the URBF are looked up in the
						// mapping, and each mapped target is checked and created if it is missing.
						int dbidOriginal = this.urbf.dbid;
						int fnrOriginal = this.urbf.fileNumber;
						String fileName = this.urbf.fileName;
	
						/* scan user config file for mapping URBF to ADA file list */
						ArrayList<AdaMapping.cbid> al = this.dbdata.adaMapping.getMapping(dbidOriginal, fnrOriginal);
						// A URBF with no mapping entry is accepted without creating anything.
						if (al == null) 
						{
							rc = 0;
							break;
						}
						
						for (AdaMapping.cbid cb : al)
						{
							int dbid = cb.dbid;
							int fnr = cb.fnr;
							
							/* check if Adabas file exists */
							if (!AdaAccess.existFnr(dbid, fnr))
							{
								/* Create Adabas file with the same name if it doesn't exist */
								rc = adabasCreate(dbidOriginal, fnrOriginal, dbid, fnr, fileName);
							} else
							{
								rc = 0;
							}
							// The first creation that fails stops the loop, and its response
							// becomes the result.
							if (rc != 0)
								break;
						}
					}
					
					
					break;
				default:
					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess.java:processBinaryData() receive XML message: ignored" + Define.newLine + obj.toString());
					// Any other text message is dropped, and the loop continues with the next
					// extraction.
					rc = 0; // ignore the xml message
				}
			}
			else if (obj instanceof SourceMessageBinary)
			{ // adabas operations
				// A record batch is applied in its own session; a non-zero result ends processing
				// of the whole message at once.
				bmsg = (SourceMessageBinary) obj;
				rc = this.adabasOperations(bmsg, opMsg);
				if (rc != 0)
					return rc; // exit for while condition above
			}
			else
			{
				// An object of any other type ends processing with -1 after the thread stack is
				// reported.
				logger.error("ERROR: AdaAccess.java:processBinaryData() receive unknown object type, stop");
				Define.currentThreadDebugStack("Received Unknown object Type" + obj);
				rc = -1;
			}
			
			// Any non-zero result from the branches above ends the loop and is returned to the
			// caller.
			if (rc != 0)
				return rc;

		} // while

		return rc;
	}
	
	/*
	 *  after the first non-delete operation, urbf should be set checked duplicate message flag to true
	 */
	private void setURBF_setFlagCheckduplicateDone()
	{
		// Does nothing before a URBF has arrived or when the flag is already set; once set,
		// needToCheckDuplicate answers false, so handleFields stops warning but still skips
		// duplicate fields.
		if (this.urbf != null)
			if (!this.urbf.getFlagCheckduplicate())
			{
				this.urbf.setFlagCheckduplicate(true);
				if(logger.isDebugEnabled())
					logger.debug("DEBUG:AdaAccess.java:setURBF_setFlagCheckduplicat() to true");
			}
	}
	
	/*
	 * check if it needs to log duplicate field warning message
	 */
	private boolean needToCheckDuplicate()
	{
		// True only while a URBF is present and its duplicate-check flag is still unset.
		boolean c = false;

		if (this.urbf != null)
			if (!this.urbf.getFlagCheckduplicate())
				c = true;

		return c;
	}

	/*
	 * get the Adabas dbid & fnr from the table of mapping between 
	 * URBF (dbid, fnr) and Adabas realm (dbid, fnr)
	 */
	private String[] getMappedDatabaseFileNumber(SourceMessageBinary bmsg)
	{
		// Builds the database and file list for the OP call. Example: wrappers mapped to (5,10),
		// (5,12) and (5,10) give {"5","10,12"}. If no wrapper maps at all the result is {"0",""},
		// and a second database id gives null after the TooManyDBID error is logged.
		StringBuilder fnames = new StringBuilder();
		int dbid=0,dbidSaved=0, fnr;
		boolean firstTime = true;
		ArrayList<Integer> fileList = new ArrayList<Integer>();
		
		// The source dbid comes from each wrapper's URBF, and the file number from its URBR.
		for (AdabasObjectWrapper ao : bmsg.getList())
		{
			int dbidOriginal = ao.getUrbf().dbid;
			int fnrOriginal = ao.getUrbr().fileNumber;
			
			/* scan user config file for mapping URBF to ADA file list */
			ArrayList<AdaMapping.cbid> al = this.dbdata.adaMapping.getMapping(dbidOriginal, fnrOriginal);
			// Wrappers with no mapping entry add nothing to the list.
			if (al == null) 
				continue;

			for (AdaMapping.cbid cb : al)
			{
				dbid = cb.dbid;
				fnr = cb.fnr;
				
				if (firstTime)
				{
					dbidSaved = dbid;
					fnames.append(fnr);
					fileList.add(fnr);
					firstTime = false;
				}
				else
				{
					// All mapped targets of one batch must lie in a single database, because one
					// OP opens exactly one database.
					if (dbid != dbidSaved)
					{
						/* Too many dbids are involved in this transaction. */
						String emsg = MessageManager.getMessage("Adabas.TooManyDBID", new Object[] {dbidSaved, dbid});
						logger.error(emsg);
						
						return null;					
					}
					else
					{
						// Each file number enters the list only once, in the order it was first
						// seen.
						if (fileList.contains(fnr))
						{	// fnr is duplicated, ignore the duplicate value
							
						}
						else
						{	// save new value of fnr
							fileList.add(fnr);
							fnames.append(",").append(fnr);
						}
					}
				}
			}
		}
		
		// The first element is the last mapped dbid seen; the check above makes it equal to the
		// first one.
		String s[] = new String[2];
		s[0] = String.valueOf(dbid);
		s[1] = fnames.toString();
		
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: this transaction accesses Adabas dbid " + s[0] + " and fnr(s) " + s[1]);
		
		return s;
	}

	private void printDebugISNList(int[] iAry)
	{
		// The list is logged only when it holds more than one ISN.
		if ((iAry != null) && (iAry.length > 1))
			if (logger.isDebugEnabled())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("adabasOpetations ISN list: ");
				for (int i : iAry)
					sb.append(i).append(", ");
				if (logger.isDebugEnabled())
					logger.debug(sb.toString());	
			}
		
	}
	
	/**
	 * Applies all changes in bmsg inside one open session on the mapped database. The session
	 * opens with UPD= listing the mapped files, then runs D/I/U/R per change. It ends with ET only
	 * when every call returned 0, otherwise with BT. CL is always attempted afterwards.
	 */
	private int adabasOperations (SourceMessageBinary bmsg, OpMsg opMsg) 
	{
		int rc = 1;  
		int[] iAry;
		// One ISN per wrapper, in list order, so iAry[index] belongs to the wrapper at the same
		// index.
		iAry = this.getIsnArray(bmsg);
		
		AdabasControlBlockX acbx =null;
		AdabasDirectCallX adcx = null;
		boolean continueToNextStep = true;
		AdaDBBuffer dbBuffer = new AdaDBBuffer();
		AdabasObjectWrapper obj = null;

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasOperations starting...");

		// An empty batch counts as success and opens no session.
		if ((iAry == null) || (iAry.length == 0))
			return 0;

		this.printDebugISNList(iAry);
		// A batch whose targets span several databases returns -1 before any Adabas call is made.
		String cbidString[] = this.getMappedDatabaseFileNumber(bmsg);	
		if (cbidString == null)
			return -1;

		try {
			// - create ACB and F+R call
			acbx = new AdabasControlBlockX();
			adcx = new AdabasDirectCallX(acbx);

			acbx.setAcbDBID(Integer.valueOf(cbidString[0]));
			acbx.setAcbCMD("OP");
			
			AdabasBufferX opFB = new AdabasBufferX(".", (byte)'F');;
			adcx.setFB(opFB);

			StringBuilder sb = new StringBuilder();
			// Example: files "10,12" give the record buffer "UPD=10,12.", which opens both files
			// for update in one session.
			sb.append("UPD=").append(cbidString[1]).append(".");	
			AdabasBufferX opRB = new AdabasBufferX(sb.toString(),(byte) 'R');
			adcx.setRB(opRB);

			adcx.callAdabas();

			rc = acbx.getAcbRSP();		
			if(logger.isDebugEnabled()) 
				logger.debug("DEBUG: adabasOperations OP successful, rc = " + rc );

			if(rc == 0) {
				int  dbidOriginal=0, fnrOriginal=0, dbidMapped, fnrMapped;
				
				// The index may also be advanced inside the loop body when a before image and its
				// after image are consumed together.
				for (int index = 0; index < iAry.length; index++) {

					obj = bmsg.getList().get(index);

					dbidOriginal = obj.getUrbf().dbid;
					fnrOriginal = obj.getUrbr().fileNumber;

					/* scan user config file for mapping URBF to ADA file list */
					ArrayList<AdaMapping.cbid> al = this.dbdata.adaMapping.getMapping(dbidOriginal, fnrOriginal);
					if (al == null) 
						continue;

					// Every mapped target restarts from the same wrapper. adabasFBRBIndex returns
					// startIndex+1 when that wrapper is a before image, so the loop's own
					// increment then skips the after image. Example: wrappers [before, after] give
					// index 1 after the call, and the next pass starts at 2.
					int startIndex = index;
					for (AdaMapping.cbid cb : al)
					{
						dbidMapped = cb.dbid;
						fnrMapped = cb.fnr;
						
						// The buffers are rebuilt for each target, from the same wrapper or
						// wrapper pair.
						index = adabasFBRBIndex(bmsg, obj, startIndex, dbBuffer);

						switch (dbBuffer.updateType)
						{
							case 'D': // delete
								// A delete needs no buffers; it uses the ISN of the wrapper that
								// index points at.
								rc = adabasDelete(dbidMapped, fnrMapped, acbx, iAry[index], adcx, bmsg, opMsg);
								break;

							case 'I': // insert
								rc = adabasAddN2(dbidMapped, fnrMapped, acbx, dbBuffer, adcx, bmsg, opMsg);
								break;
								
							case 'U': // update
								rc = adabasUpdate(dbidMapped, fnrMapped, acbx, dbBuffer, adcx, bmsg, opMsg);
								break;
								
							case 'R': // refresh
								rc = adabasRefresh(dbidMapped, fnrMapped, acbx, dbBuffer, adcx, bmsg, opMsg);
								break;
								
							default:
								logger.error("Unsupported updateType '" + dbBuffer.updateType + "'");
								Define.currentThreadDebugStack("Received Unknown udateType");
								rc = 1; 
								break;
						}  // switch

						if(logger.isDebugEnabled()) 
							logger.debug("DEBUG:AdaAccess:processBinaryData()updateType = '" + dbBuffer.updateType + "', dbid = '" + dbidMapped + "', file number = '" + fnrMapped  + "', rc = " + rc);

						// The first non-zero response stops the target loop here and the wrapper
						// loop below, and the cleared flag makes the session end with BT.
						if (rc != 0)
						{
							continueToNextStep = false;
							break;
						}

						if (dbBuffer.updateType != 'D')
						{
							/* All init duplicated messages have been processed, it doesn't need to
							 * check if the field already exists or not
							 */
							this.setURBF_setFlagCheckduplicateDone();
						}
					} // for
					
					if (continueToNextStep == false)
						break; // break out of for (int index) loop

				} // for int i			
			} 
			else {
				// An OP failure is logged with the database, the file list and the response code,
				// and the session is then backed out.
				String rcMsg = ", return code " + rc;  
				
				/* log Adabas open error */
				String emsg = MessageManager.getMessage("Adabas.OpenErr", new Object[] {cbidString[0], cbidString[1], rcMsg});
				logger.error(emsg);
				
				continueToNextStep = false;
			}
			
			// Any failure skips ET and backs out (BT) the changes made before it, so the CL
			// below cannot commit them.
			if (continueToNextStep)
			{
				acbx.setAcbCMD("ET");

				adcx.setFB(null);
				adcx.setRB(null);

				adcx.callAdabas();

				rc = acbx.getAcbRSP();		
				if (logger.isDebugEnabled()) 
					logger.debug("DEBUG: adabasOperations ET successful, rc = " + rc);
			}
			else
				backoutTransaction(acbx, adcx);
		} catch (Exception e) {

			// The result is the last response held in the control block, or -1 when that response
			// is 0, so a thrown exception is never reported as success.
			rc = acbx.getAcbRSP();
			if (rc == 0)
				rc = -1;
			
			logger.error(Define.stackTraceToString(e));

			// The ADD2 field is logged both as text and as a hex dump to help with diagnosis.
			byte[] ba = acbx.getAcbADD2();
			String ss = acbx.getAcbADD2String();
			logger.error("ERROR: ba: '" + ba + "', ss: '" + ss + "'");
			
			String dumprb = Dump.dump("DEBUG:adabasOperations() ba: ", ba, ba.length);
			logger.error(dumprb);

			backoutTransaction(acbx, adcx);

		}  

		// CL is attempted whenever a control block was built, after ET or BT; its response is only
		// logged and does not change the result.
		try {
			if(acbx != null) 
			{
				acbx.setAcbCMD("CL");

				adcx.setFB(null);
				adcx.setRB(null);

				adcx.callAdabas();

				int rc1 = acbx.getAcbRSP();		
				if(logger.isDebugEnabled()) 
					logger.debug("DEBUG: adabasOperations CL successful, rc = " + rc1);
			}

			acbx = null;
			adcx = null;
		} catch (Exception e1) { }

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasOperations end.");

		// On the success path this is the ET response, so a failing commit is still reported to
		// the caller.
		return rc;
	}

	/**
	 * Backs out the open transaction. Any error is ignored, the session is closed afterwards.
	 */
	private void backoutTransaction(AdabasControlBlockX acbx, AdabasDirectCallX adcx)
	{
		// Nothing is sent unless both objects exist; errors are ignored because CL follows in the
		// caller.
		try {
			if ((acbx != null) && (adcx != null))
			{
				acbx.setAcbCMD("BT");
				adcx.setFB(null);
				adcx.setRB(null);
				adcx.callAdabas();
			}
		} catch (Exception e) { }
	}

	private MetadataField getMetadataField(Metadata metadata, String name)
	{
		// Linear search with a case-insensitive name match; returns the first match, or null when
		// the key is not in the metadata.
		ArrayList<MetadataField> metafields = metadata.getFieldList();
		
		for (MetadataField f : metafields)
		{
			if (f.getName().equalsIgnoreCase(name)) 
			{
				return f;	
			}
		}
		
		return null;
	}
	
	private void buildBuffer(
			  int isn
			, AdaFBAccess fbuf
			, AdaRBAccess rbuf
			, String key
			, String shortName
			, int fieldFormat
			, short fieldLength
			, short precision
			, Object object
			, boolean firstTime
			, int count
			, int count2
			, boolean updateOperation
	) throws Exception
	{
		// Appends one value to the record buffer, and on the first occurrence also the field's
		// entry in the format buffer with its length, format letter and occurrence counts (-1 when
		// unused). Both buffers must stay in step, because the record buffer is laid out in the
		// order the format buffer names the fields.
		String si = null;
		byte[] p = null;
		
		switch (fieldFormat)
		{
			// Alpha field: the value's text goes in, and a null object passes null to the record
			// buffer writer.
			case 0x01: // 1
				if (firstTime)
					fbuf.bufPutFieldName(shortName, fieldLength, "A", count, count2); 

				if (object != null)
				{
					si = object.toString();
					if (debug)
						if (logger.isDebugEnabled())
							logger.debug("DEBUG: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type 'string', value: '" + si + "'");	
				}

				rbuf.bufPutString(si, fieldLength, updateOperation);
				break;

			// Binary field: the value text is turned into fieldLength bytes by binaryBytes; a null
			// object passes null bytes.
			case 0x02: // 2
				if (firstTime)
				{ // fb: MU()
					fbuf.bufPutFieldName(shortName, fieldLength, "B", count, count2);
				}

				if (object != null)
				{
					si = object.toString();
					if (debug)
						if (logger.isDebugEnabled())
							logger.debug("DEBUG: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type 'binary', value: '" + si + "'");	
				}

				rbuf.bufPutBytes((object != null) ? binaryBytes(si, fieldLength) : null, fieldLength);
				break;

			// Packed field: a missing value is written as zero.
			case 0x03: // 3
				if (firstTime)
				{ // fb: MU()
					fbuf.bufPutFieldName(shortName, fieldLength, "P", count, count2);
				}

				if (object != null)
				{
					si = object.toString();
				}
				else
					si = "0";
				
				if (debug)
					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type 'packed', value: '" + si + "'");	
				
				// BinaryURBD gives a Double for a field with precision and a BigInteger above 18 digits
				BigInteger v = new BigDecimal(si).movePointRight(precision).toBigInteger();
				p = (v.bitLength() < 64) ? AdaPackUnpacked.longToPacked(v.longValue(), fieldLength) : new AdaPackUnpacked().bigIntegerToPacked(v, fieldLength);
				rbuf.bufPutBytes(p, fieldLength);
				break;

			// Unpacked field: a missing value is written as zero, scaled by the precision like the
			// packed case.
			case 0x04: // 4
				if (firstTime)
				{
					fbuf.bufPutFieldName(shortName, fieldLength, "U", count, count2);
				}

				if (object != null)
				{
					si = object.toString();
				}
				else
					si = "0";
				
				if (debug)
					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type 'unpacked', value: '" + si + "'");	
				
				p = AdaPackUnpacked.bigIntegerToUnpacked(new BigDecimal(si).movePointRight(precision).toBigInteger(), fieldLength, isEbcdic);
				rbuf.bufPutBytes(p, fieldLength);
				break;

			// Date value stored packed; a null date leaves p null, and that null is handed to the
			// record buffer writer.
			case 0x13: // 19
				if (firstTime)
					fbuf.bufPutFieldName(shortName, fieldLength, "P", count, count2);

				if (object != null)
				{ // Date
					p = AdaPackUnpacked.packDateValue((Date) object, fieldLength);	
					if (debug)
						if (logger.isDebugEnabled())
							logger.debug("DEBUG: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type 'packed'");	
				}

				rbuf.bufPutBytes(p, fieldLength);

				break;

			// Any other format is only logged; nothing is added to either buffer for this value.
			default:
				logger.error("ERROR: AdaAccess:buildBuffer: isn " + isn + ", add key '" + key + "', shortName: '" + shortName + "', type '" + fieldFormat + "', value: '" + object + "' is not supported yet.");
		}
	}
	
	/**
	 * A binary value as BinaryURBD gives it: a number (Long or decimal text) up to 8 bytes, written
	 * big-endian, and hex pairs separated by blanks above that.
	 */
	private static byte[] binaryBytes(String si, short fieldLength)
	{
		// Example with fieldLength 4: "300" gives 00 00 01 2C and "-2" gives FF FF FF FE through
		// the sign fill. A number longer than the field keeps its low-order bytes, and for fields
		// above 8 bytes text such as "0A FF" fills from the left, leaving zeros after the last
		// pair.
		byte[] p = new byte[fieldLength];
		if (fieldLength > 8)
		{
			String[] hex = si.trim().split(" ");
			for (int i = 0; i < hex.length && i < fieldLength; i++)
				p[i] = (byte) Integer.parseInt(hex[i], 16);
			return p;
		}
		byte[] b = new BigInteger(si).toByteArray();
		if (b[0] < 0)
			Arrays.fill(p, (byte) 0xFF);
		int n = Math.min(b.length, fieldLength);
		System.arraycopy(b, b.length - n, p, fieldLength - n, n);
		return p;
	}
	
	/**
	 * One collected PE occurrence: the value with a 1-based group index, and a 1-based MU index or
	 * -1 when the value is not in an MU.
	 */
	class PeObject
	{
		Object object;
		int index1;
		int index2;
	}
	
	/**
	 * All collected occurrences of one sub-field, grouped by its key, in arrival order.
	 */
	class PeObjects
	{
		String key;
		ArrayList<PeObject> lists = new ArrayList<PeObject>();
	}
	
	ArrayList<PeObjects> peTables = new ArrayList<PeObjects>();
	
	private void addPeObject(String key, Object object, int index1, int index2, ArrayList<PeObjects> peTables, int isn)
	{
		// Finds the group for the key or creates it at the end of the table, then appends the
		// occurrence, so keys keep the order in which they were first seen.
		PeObjects pe = null;
		
		for (PeObjects pe1 : peTables)
		{
			if (pe1.key.equals(key))
			{
				pe = pe1;
				break;
			}
		}
		
		PeObject peO = new PeObject();
		peO.object = object;
		peO.index1 = index1;
		peO.index2 = index2;
	
		if (pe == null)
		{
			pe = new PeObjects();
			pe.key = key;
			
			peTables.add(pe);
		}

		if (AdaAccess.debug)
			if (logger.isDebugEnabled())
				logger.debug("DEBUG: AdaAccess:addPeObject: isn " + isn + ", key '" + key + "', index1 '" + index1 + "', index2 '" + index2 + "', objects : '" + ((object != null)?object.toString():"null") +  "'");	
				
		pe.lists.add(peO);
	}
	
	private void processPeObjects(
			  SourceMessageBinary bmsg
			, AdaRBAccess rbuf
			, AdaFBAccess fbuf
			, ArrayList<PeObjects> peTables
			, int isn
			, boolean updateOperation
			, Metadata metadata
	) throws Exception
	{
		// Runs after all plain fields of a record, so PE sub-fields come last in both buffers.
		// Every key becomes one block, with gaps between indexes written as null values through
		// buildBuffer's null handling.
		if (AdaAccess.debug)
			if (logger.isDebugEnabled())
				logger.debug("DEBUG: AdaAccess:processPeObjects: isn " + isn + ", total PE items: '" + peTables.size() +  "'");	
				
		for (PeObjects pes : peTables)
		{	
			String shortName;
		
			MetadataField field1 = getMetadataField(metadata, pes.key);
			shortName = field1.getSn();

			short fieldLength = field1.getURBG().fieldLength;
			int fieldFormat = field1.getURBG().fieldFormat;
			
			boolean firstTime = true;
			
			Object obj = null;	
			boolean muUnderPe = false;
			// Example: occurrences at group indexes 1 and 3 give max_idx1 3, and group 2 is
			// written as an empty value.
			int max_idx1 = 0, max_idx2 = 0;
						
			/* get max dimention size of PE or MU_PE */
			for (PeObject pe : pes.lists )
			{
				if (pe.index1 > max_idx1)
					max_idx1 = pe.index1; // outside dimention size
				
				if (pe.index2 > max_idx2)
					max_idx2 = pe.index2; // inside dimention size
			}

			// Plain PE occurrences carry -1 as inner index, so only a positive inner index
			// switches to the two-dimensional layout.
			if (max_idx2 != 0)
				muUnderPe = true;

			if (AdaAccess.debug)
				if (logger.isDebugEnabled())
				{
					String msg = (muUnderPe)?"true":"false";
					logger.debug("DEBUG:AdaAccess:processPeObjects:isn " + isn + ", max_idx1 " + max_idx1 + ", max_idx2 " + max_idx2 + ", muUnderPe " + msg + ", shortName " + shortName + ", fieldLength "  + fieldLength);
				}
			
			if (muUnderPe == false)
			{  // put values into PE
				// Indexes must lie between 1 and the maximum; each one lands at index1-1.
				PeObject[] peArys = new PeObject[max_idx1];

				/* init array to keep the data */
				for (PeObject pe : pes.lists )
					peArys[pe.index1 - 1] = pe;
				
				for (int i1 = 0; i1 < max_idx1; i1++)
				{
					obj = (peArys[i1] != null)?peArys[i1].object:null;

					if (AdaAccess.debug)
						if (logger.isDebugEnabled())
							logger.debug("DEBUG:AdaAccess:processPeObjects(PE): key '" + pes.key+ "', i1: '" + i1 + ", " + obj);	

					// Only the first element emits the format buffer entry, with the group count
					// and -1 as inner count.
					buildBuffer(isn, fbuf, rbuf, pes.key, shortName, fieldFormat, fieldLength, field1.getURBG().decimalPrecision, obj, (i1==0)?true:false, max_idx1, -1, updateOperation);
						
				}
			}
			else
			{  // put values into MU_PE	
				
				// Values are written group by group, every inner index of group 1 before group 2;
				// gaps in either dimension are null.
				PeObject[][] peArys = new PeObject[max_idx1][max_idx2];

				/* init array to keep the data */
				for (PeObject pe : pes.lists )
					peArys[pe.index1 - 1][pe.index2 - 1] = pe;
			
				
				for (int i1 = 0; i1 < max_idx1; i1++)
					for (int i2 = 0; i2 < max_idx2; i2++)
						{
							firstTime = (i1 == 0) && (i2 == 0);
							
							obj = (peArys[i1][i2] != null)?peArys[i1][i2].object:null;

							if (AdaAccess.debug)
								if (logger.isDebugEnabled())
									logger.debug("DEBUG:AdaAccess:processPeObjects(MU): key '" + pes.key+ "', i1 " + i1 +  ", i2 " + i2 + ", " + obj);	

							// The format buffer entry comes once, at (1,1), carrying both
							// dimension sizes.
							buildBuffer(isn, fbuf, rbuf, pes.key, shortName, fieldFormat, fieldLength, field1.getURBG().decimalPrecision, obj, firstTime, max_idx1, max_idx2, updateOperation);							
						}
			}
		} // for (PeObjects pes : peTables)
	}
	
	private void handleFields(
			  SourceMessageBinary bmsg
			, String key
			, Object object
			, AdaRBAccess rbuf
			, AdaFBAccess fbuf
			, ArrayList<PeObjects> peTables
			, int isn
			, boolean updateOperation
			, Metadata metadata)
						throws Exception
	{
		// Routes one key of a record: a list value holds PE groups (format 0x00) or MU values, and
		// anything else is a single value. PE sub-fields are only collected here and written later
		// by processPeObjects.
		String shortName;

		MetadataField field = getMetadataField(metadata, key);
		shortName = field.getSn();

		short fieldLength = field.getURBG().fieldLength;
		int fieldFormat = field.getURBG().fieldFormat;
		boolean ignoreDuplicate = field.getURBG().getFlagDuplicateField(); 
		
		boolean firstTime = true;
		int count = -1, index1 = 1;

		// Fields flagged as duplicates are never written; the warning is logged only until the
		// URBF's check flag is set.
		if (ignoreDuplicate)
		{
			if (needToCheckDuplicate())
			{
				/* log a warning message for the duplicate field */
				String msg = MessageManager.getMessage("Adabas.DuplicateField", new Object[] {shortName});
				logger.warn(msg);
			}

			return ;
		}
		
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG:AdaAccess.java:handleFields: urbf: " + 
					(this.urbf == null?"false":"true") + ", urbf check duplicate flag: " + 
					((this.urbf != null) && this.urbf.getFlagCheckduplicate()?"true":"false") +
					", short name: " + shortName + ", ignoreDuplicate: " + (ignoreDuplicate?"true":"false")
				);
			
		if (object instanceof ArrayList) // MU in PE
		{
			ArrayList<?> objs = (ArrayList<?>)object;
			
			count = objs.size();
			// An empty list writes nothing, not even a format buffer entry.
			if (count < 1)	
				return;

			for (Object obj : (ArrayList<?>)object)
			{
				if (AdaAccess.debug)
					if (logger.isDebugEnabled())
					{
						logger.debug("DEBUG: AdaAccess:handleFields: isn " + isn +", key '" + key + "', shortName: '" + shortName);	
					}

				// The group index advances for every element, null ones included, so the positions
				// of the later groups are kept.
				if (fieldFormat == 0x00) // PE
				{
					if (obj instanceof AdabasObject)
					{
						AdabasObject obj1 = (AdabasObject) obj;
						for (String key1 : obj1.getKeyList())
						{
							Object object1 = obj1.evaluateValue(key1);
							
							if (object1 instanceof List)
							{ // handle MU_PE 
								if (logger.isDebugEnabled())
									logger.debug("DEBUG: adaAccess:handleFields: object1 is a type of List<?> : " + object1.toString());
									
								// MU values inside a group are numbered from 1 in list order.
								int index2 = 1;
								for(Object o : (ArrayList<?>) object1)
								{
									if (logger.isDebugEnabled())
										logger.debug("DEBUG: AdaAccess:handleFields: o is an AdabasObject type.");
									
									this.addPeObject(key1, o, index1, index2, peTables, isn);
									index2++;
								}
							}
							else
							{ // handle PE
								if (logger.isDebugEnabled())
									logger.debug("DEBUG: AdaAccess:handleFields: object1 is an AdabasObject type");
								
								// -1 marks the value as a plain PE occurrence with no MU index.
								this.addPeObject(key1, object1, index1, -1, peTables, isn);
							}
						}
					}
					else if (obj == null)
					{
						if (logger.isDebugEnabled())
							logger.debug("DEBUG: empty data, skip to next one.");
					}
					else
					{
						logger.error("ERROR: AdaAccess:handleFields: obj is NOT an AdabasObject type");
					}
						
					firstTime = false;
					
				} else // MU
				{
					if (logger.isDebugEnabled())
						logger.debug("DEBUG: AdaAccess:handleFields: key '" + key + "', shortName: '" + shortName + "' with regular field format...");	
	
					// The first MU value carries the format buffer entry with the list size as its
					// count, and the later values add record bytes only.
					buildBuffer(isn, fbuf, rbuf, key, shortName, fieldFormat, fieldLength, field.getURBG().decimalPrecision, obj, firstTime, count, -1, updateOperation);
					firstTime = false;
				}

				index1 ++;
			}		
		} else // other fields like FI
		{
			if (logger.isDebugEnabled())
				logger.debug("DEBUG: AdaAccess:handleFields: key '" + key + "', shortName: '" + shortName + "' is NOT a ArrayList..");
			buildBuffer(isn, fbuf, rbuf, key, shortName, fieldFormat, fieldLength, field.getURBG().decimalPrecision, object, firstTime, count, -1, updateOperation);
		}
	}
	
	private int adabasFBRBObj(SourceMessageBinary bmsg, AdabasObjectWrapper obj, AdaRBAccess rbuf, AdaFBAccess fbuf, AdaDBBuffer dbBuffer, boolean updateOperation)
			throws Exception
	{
		// A fresh table per record, so PE occurrences never leak from one record into the next.
		ArrayList<PeObjects> peTables = new ArrayList<PeObjects>();
		int isn = 0;
		
		AdabasObject ao = obj.getAdabasObject();
		for (String key: ao.getKeyList())
		{
			Object object = ao.evaluateValue(key);
			
			if (key.equalsIgnoreCase("ISN"))
			{
				// The ISN is not written to either buffer; it is returned and used as the record's
				// ISN. Keys seen before it log ISN 0.
				isn = Integer.parseInt(object.toString());
				continue;
			}

			if (object instanceof AdabasObject)
			{
				logger.error("ERROR: AdaAccess:adabasFBRBObj: object is an AdabasObject");

			} else
			{	// handle fields 
				// Fields are written in the object's key order, which therefore fixes the layout
				// of both buffers.
				this.handleFields(bmsg, key, object, rbuf, fbuf, peTables, isn, updateOperation, obj.getUrbf().getMetadata());

			}
		}
		
		/* process PE fields here since PE elements could span multiple wrapper objects */
		this.processPeObjects(bmsg, rbuf, fbuf, peTables, isn, updateOperation, obj.getUrbf().getMetadata());
		
		// The wrapper's results are left in dbBuffer for the command that follows.
		dbBuffer.rb = rbuf.getRB();
		dbBuffer.fb = fbuf.getFB();
		dbBuffer.isn = isn;
	
		return isn;
	}
	
	private String addEmptyString(short fieldLength)
	{
		// Each byte is 0x20, decoded with the platform default charset.
		byte buf[] = new byte[fieldLength]; 
		for (int i = 0; i < fieldLength; i++)
			buf[i] = 0x20;
		
		return new String(buf);
	}
	
	/**
	 * Appends a placeholder that keeps list positions: blanks of fieldLength for alpha, null for
	 * the listed formats. Any other format, or a null list, throws, which aborts the whole record
	 * batch.
	 */
	private void addEmptyItem(ArrayList<?> a, int fieldFormat, short fieldLength) throws Exception
	{
		ArrayList<Object> l = null;
		String s;
		
		if (logger.isDebugEnabled())
			logger.debug("DEBUG: AdaAccess:addEmptyItem");
		
		if (a instanceof ArrayList)
			l = (ArrayList<Object>) a;
		else
		{
			s = "ERROR: addEmptyItem error, object is not a type of ArrayList<?>";
			logger.error(s);
			throw new Exception(s);				
		}
		
		switch (fieldFormat)
		{
			case 0x01: // string
				l.add(this.addEmptyString(fieldLength));
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: AdaAccess:addEmptyItem: adding '" + fieldLength +  "' blank(s) to a string instead of null.");
				break;
				
			case 0x02: // binary
			case 0x03: // packed
			case 0x04: // unpacked
			case 0x05:
			case 0x06:
			case 0x10:
			case 0x13: // datetime
			case 0x20:
			case 0x23:
			case 0x40:
			case 0x41:
			case 0x42:
			case 0x80:
			case 0x82:
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: AdaAccess:addEmptyItem: adding null.");
				l.add(null);
				break;

			default:
				s = "ERROR: addEmptyItem error, unknown fieldFormat";
				logger.error(s);
				throw new Exception(s);				
		}
			

	}
	
	private void debugPrintObject(String s, AdabasObject obj)
	{
		if(logger.isDebugEnabled()) 
			logger.debug(s + Define.newLine + obj.toString());
	}
	
	/**
	 * Pads every list-valued key of the after image so it has at least as many entries as the
	 * before image, filling with blanks or nulls, and keeps every existing after value. Keys whose
	 * before value is not a list are skipped. The after wrapper is changed in place and returned.
	 */
	private AdabasObjectWrapper handlePe(SourceMessageBinary bmsg, AdabasObjectWrapper afterWrapper, AdabasObjectWrapper beforeWrapper) throws Exception
	{
		AdabasObject afterObj = afterWrapper.getAdabasObject();
		AdabasObject beforeObj = beforeWrapper.getAdabasObject();
		
		debugPrintObject("Dump before image: ", beforeObj);
		debugPrintObject("Dump after image: ", afterObj);
				
		for(String key: beforeObj.getKeyList())
		{
			// Example: an MU list with 3 entries before and 1 after gets two placeholders
			// appended, so all 3 occurrences appear in the rebuilt buffers.
			Object objectBpe = beforeObj.evaluateValue(key), objectApe = afterObj.evaluateValue(key);
			Object objectB = null, objectA = null;
			
			/* skip primary key */
			if (key.equalsIgnoreCase("ISN"))
				continue;
			
			MetadataField field = getMetadataField(afterWrapper.getUrbf().getMetadata(), key);
			String shortName = field.getSn();
			
			int fieldFormat = field.getURBG().fieldFormat;
			short fieldLength = field.getURBG().fieldLength;

			/* check MU */
			if (objectBpe instanceof ArrayList) // MU in PE
			{
				objectB = objectBpe;
				objectA = objectApe;
			} else
			{
				/* only handle MU, skip others */
				if (logger.isDebugEnabled())
					logger.debug("AdaAccess:handlePe:key: " + key + ", skipped, it's not a MU, PE");
				continue;
			}
			
			ArrayList<Object> objsBlist = (ArrayList<Object>) objectB;
			ArrayList<Object> objsAlist = (ArrayList<Object>) objectA;
		
			if (logger.isDebugEnabled()) 
				logger.debug("AdaAccess:handlePe:key: " + key);

			/* after image array is null, add a new empty array list */
			if (objectA == null)
			{
				if (logger.isDebugEnabled()) 
					logger.debug("AdaAccess:handlePe:key: " + key + ", adding an empty after image array list");

				objsAlist = new ArrayList();
				objectA = objsAlist;
				afterObj.putValue(key, objsAlist);
			}

			int objsBsize = objsBlist.size();
			Object oa = null;
				
			for (int idx = 0; idx < objsBsize; idx ++)
			{
				Object ob = objsBlist.get(idx);

				if (ob instanceof AdabasObject)
				{
					AdabasObject obb = (AdabasObject) ob;

					boolean exist = true;
					
					/* check if the list already has the same index entry */
					try {
						// An index past the end throws, which is how a missing entry is recognised
						// here.
						oa = objsAlist.get(idx);
					} catch (Exception ex)
					{
						exist = false;
					}

					if (!exist)
					{
						if (logger.isDebugEnabled())
							logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + " adding an new empty PE AdabasObject");

						// Entries are checked in order, so an appended placeholder ends up at
						// position idx.
						oa = AdabasObject.newObject();
						objsAlist.add(oa);
					}
					
					// A null entry in the after list is replaced by a new empty group that is
					// filled below.
					if (oa == null)
					{
						/* replace the empty entry */
						if (logger.isDebugEnabled())
							logger.debug("AdaAccess:handlePe:PE:key: " + key + ", replacing an empty AdabasObject");

						oa = AdabasObject.newObject();
						objsAlist.set(idx, oa);
					}
					
					if (logger.isDebugEnabled())
					{
						logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", ob is a AdabasObject");
					}
						
					AdabasObject oaa = (AdabasObject) oa;

					/* get sub field in MU_PE */
					for (String key2 : obb.getKeyList())
					{
						Object ob1 = obb.evaluateValue(key2), oa1 = oaa.evaluateValue(key2);
						MetadataField f1 = getMetadataField(afterWrapper.getUrbf().getMetadata(), key2);

						int fieldFormat1 = f1.getURBG().fieldFormat;
						short fieldLength1 = f1.getURBG().fieldLength;

						if (logger.isDebugEnabled())
							logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2);
											
						// Nested group: each of its sub-fields must hold a list; anything else
						// throws.
						if (ob1 instanceof AdabasObject)
						{
							AdabasObject ob2 = (AdabasObject) ob1, oa2 = (AdabasObject) oa1;
							
							if (logger.isDebugEnabled())
								logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2 + ", ob1 is AdabasObject");
												
							if (oa1 == null)
							{
								if (logger.isDebugEnabled())
									logger.debug("AdaAccess:handlePe:PEMU:key2 " + key2 + " add empty AdabasObject");
									
								oa2 = AdabasObject.newObject();
								oaa.putValue(key2, oa2);
							}

							for (String key3 : ob2.getKeyList())
							{
								Object ob3 = ob2.evaluateValue(key3);
								Object	oa3 = oa2.evaluateValue(key3); 

								MetadataField f3 = getMetadataField(afterWrapper.getUrbf().getMetadata(), key3);
								int fieldFormat2 = f3.getURBG().fieldFormat;
								short fieldLength2 = f3.getURBG().fieldLength;
								
								if (ob3 instanceof ArrayList)
								{
									ArrayList<Object> ob4 = (ArrayList<Object>) ob3;
									ArrayList<Object> oa4 = (ArrayList<Object>) oa3;
									
									if (oa3 == null)
									{ // put an empty ArrayList object into the Object
										if (logger.isDebugEnabled())
											logger.debug("AdaAccess:handlePe:PEMU:key3 " + key3 + " adding an empty ArrayList to store MUPE");
										
										oa4 = new ArrayList();
										oa2.putValue(key3, oa4);
									}

									for (int idx2 = 0; idx2 < ob4.size(); idx2 ++)
									{
										boolean exist2 = true;
										Object o2 = null;
										
										try {
											o2 = oa4.get(idx2);
										} catch (Exception ex)
										{
											exist2 = false;
										}
										
										if (!exist2)
										{
											if (logger.isDebugEnabled())
												logger.debug("AdaAccess:handlePe:PEMU:key3 " + key3 + " idx2 " + idx2 + " adding an empty item");
											
											this.addEmptyItem(oa4, fieldFormat2, fieldLength2);
										} else
										{
											// An existing null in an alpha list at this level
											// throws instead of being padded.
											if ((o2 == null) && (fieldFormat2 == 0x01))
											{ 
												String s3 = "ERROR:AdaAccess:handlePe:PEMU:key3: " + key3 + ", expected an ArrayList, but it's " + ob3.toString();
												logger.error(s3);
												throw new Exception(s3);					
											}
											
										}
									}
								} else
								{
									String s3 = "ERROR:AdaAccess:handlePe:PEMU:key3: " + key3 + ", expected an ArrayList, but it's " + ob3.toString();
									logger.error(s3);
									throw new Exception(s3);					
								}
							}												
						} else if (ob1 instanceof ArrayList)
						{
							ArrayList<Object> ob2 = (ArrayList<Object>) ob1, oa2 = (ArrayList<Object>) oa1;
												
							if (logger.isDebugEnabled())
								logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2 + ", ob1 is ArrayList");
											
							if (oa1 == null)
							{
								oa2 = new ArrayList();
								oaa.putValue(key2, oa2);
								if (logger.isDebugEnabled())
									logger.debug("AdaAccess:handlePe:PE:key2 " + key2 + " add empty ArrayList");
							}
							
							for (int idx3 = 0; idx3 < ob2.size(); idx3 ++)
							{
								boolean exist3 = true;
								Object oa3 = null;
								try {
									oa3 = oa2.get(idx3);
								} catch (Exception ex)
								{
									exist3 = false;
								}

								if (!exist3)
								{
									if (logger.isDebugEnabled())
										logger.debug("AdaAccess:handlePe:PE:key2: " + key2 + ", idx3 " + idx3 + " adding an new empty object");
									
									this.addEmptyItem(oa2, fieldFormat1, fieldLength1);
								} else
								{
									// As at the nested level, a null already stored in an alpha
									// list throws.
									if ((oa3 == null) && (fieldFormat1 == 0x01))
									{ 
										String s3 = "ERROR:AdaAccess:handlePe:PE:key2: " + key2 + ", idx3 " + idx3 + " return a null object but it's a String";
										logger.error(s3);
										throw new Exception(s3);					
									}
									
									if (logger.isDebugEnabled())
										logger.debug("AdaAccess:handlePe:PE:key2: " + key2 + ", idx3 " + idx3 + " exist");
								}
							}
						} else 
						{
							// Plain sub-field missing after the change: blanks for alpha, an
							// explicit null for others.
							if (oa1 == null)
							{	// add a new empty object
								if (fieldFormat1 == 0x01)
								{	// empty string
									if (logger.isDebugEnabled())
										logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2 + ", putValue of empty string");

									oaa.putValue(key2, this.addEmptyString(fieldLength1));
								} else
								{	// put null
									if (logger.isDebugEnabled())
										logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2 + ", putValue of null");

									oaa.putValue(key2, null);
								}
								
							} else
							{	// skip it because there is value	
								if (logger.isDebugEnabled())
									logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", key2 " + key2 + " has value, skip it");
							}
						}
						
					}
				} else if (ob instanceof List)  // process MU
				{
					if (logger.isDebugEnabled())
						logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", ob is a List<?>");
										
					boolean exist = true;
					List<?> obb = (List<?>) ob;
					ArrayList<?> oaa = null;
					
					try {
						oa = objsAlist.get(idx);
					} catch (Exception ex)
					{
						exist = false;
					}
					
					if (!exist)
					{ // add an empty object array list
						if (logger.isDebugEnabled())
							logger.debug("AdaAccess:handlePe:MU:key: " + key + ", adding MU an new empty array list");

						oa = new ArrayList();
						objsAlist.add(oa);
					}

					if (oa == null)
					{ // create an array list object
						if (logger.isDebugEnabled())
							logger.debug("AdaAccess:handlePe:MU:key: " + key + ", replacing MU an new empty array list");

						oa = new ArrayList();
						objsAlist.set(idx, oa);
					}

					if (oa instanceof ArrayList)
					{
						oaa = (ArrayList) oa;
					} else
					{
						String s = "ERROR: MU: key " + key + " unknown object type, expected ArrayList<?>";
						logger.error(s);
						throw new Exception(s);
					}
					
					for (int idx1 = 0; idx1 < obb.size(); idx1 ++)
					{
						exist = true;
						try {
							oaa.get(idx1);
						} catch (Exception ex)
						{
							exist = false;
						} 
						
						if (!exist)
						{	//add an empty item into the list
							if (logger.isDebugEnabled()) logger.debug("AdaAccess:handlePe:MU:key: " + key + ", add an empty item index " + idx1  + " into MU array list");
							this.addEmptyItem(oaa, fieldFormat, fieldLength);
						}
						else
						{
							if (logger.isDebugEnabled()) logger.debug("AdaAccess:handlePe:MU:key: " + key + ", MU index " + idx1 + " already has an item");
						}
					}

				}
				else  // plain MU value
				{
					if (logger.isDebugEnabled())
						logger.debug("AdaAccess:handlePe:PE:key: " + key + ", idx " + idx + ", ob is a Object");
										
					boolean exist = true;
					Object o2 = null;

					try {
						o2 = objsAlist.get(idx);
					} catch (Exception ex)
					{
						exist = false;
					} 

					if (!exist)
					{	//add an empty item into the list
						if (logger.isDebugEnabled()) logger.debug("AdaAccess:handlePe:MU:key " + key + " add an empty item index " + idx  + " into MU array list");
						this.addEmptyItem(objsAlist, fieldFormat, fieldLength);
					}
					else
					{
						if (logger.isDebugEnabled()) logger.debug("AdaAccess:handlePe:MU:key: " + key + ", MU index " + idx + " already has an item");
					}
					
					if (o2 == null)
						if (logger.isDebugEnabled()) logger.debug("AdaAccess:handlePe:MU:key " + key + " index" + idx + " has a null object in the list");
				}
				

			}
			
		}
		
		debugPrintObject("Dump modified after image: ", afterObj);
		
		return afterWrapper;
	}
	
	private int adabasFBRBIndex(SourceMessageBinary bmsg, AdabasObjectWrapper obj, int index, AdaDBBuffer dbBuffer)
			throws Exception
	{
		// Fills dbBuffer for the wrapper at index and returns the index of the last wrapper
		// consumed, which is index+1 when a before image was paired with its after image.
		AdaRBAccess rbuf = new AdaRBAccess(null);
		AdaFBAccess fbuf = new AdaFBAccess();
		AdabasObjectWrapper beforeObj = null;
		boolean updateOperation = false;
		
		if (obj == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("DEBUG:AdaAccess:adabasFBRBIndex return null because of obj is null");
				
			return index;
		}

		// The types come from the wrapper at index, so for a before-image pair they are the before
		// image's, and the update check below uses that value.
		dbBuffer.updateType = obj.getUpdateType();
		dbBuffer.dataType = obj.getDataType();
		
		// A delete leaves rb, fb and isn in dbBuffer as they were, since the delete call uses only
		// the ISN array.
		if (obj.getUpdateType() == 'D')
		{
			if (logger.isDebugEnabled())
				logger.debug("DEBUG:AdaAccess:adabasFBRBIndex return empty data because it's a delete operation");
			
			return index;
		}
		
		// A before image is followed directly by its after image, which handlePe pads before the
		// buffers are built from it.
		if (obj.getDataType() == 'B')
		{	// Before image is injected by Broker RPL
			/* retrieve the before image because it needs it to fill the PE */
			if (logger.isDebugEnabled())
				logger.debug("DEBUG:AdaAccess:adabasFBRBIndex got Before Image");
			
			beforeObj = obj;
			index ++;
			obj = bmsg.getList().get(index);
			/*
			 * create the new after image by filling the empty PE fieldss
			 */
			obj = this.handlePe(bmsg, obj, beforeObj);
		}
		
		if (dbBuffer.updateType == 'U')
			updateOperation = true;

		// The buffers are built from the after image when one was paired, otherwise from the
		// wrapper itself.
		this.adabasFBRBObj(bmsg, obj, rbuf, fbuf, dbBuffer, updateOperation);
		
		if(logger.isDebugEnabled()) {
			String dumprb = Dump.dump("DEBUG:AdaAccess:adabasFBRBIndex("+index+"):rb: ", dbBuffer.rb, dbBuffer.rb.length);
			logger.debug(dumprb);
			
			logger.debug("DEBUG:AdaAccess:adabasFBRBIndex:fb: " + dbBuffer.fb);
		}
		
		return index;
	}
	
	private int adabasAddN2(int dbid, int fnr, AdabasControlBlockX acbx, AdaDBBuffer dbBuffer, AdabasDirectCallX adcx, SourceMessageBinary bmsg, OpMsg opMsg) throws Exception
	{
		// Uses the open session's control block; only the command, file and ISN are set here, so
		// the database stays the one from OP.
		int rc = 1;
		
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasAdd N2 starting...");

		acbx.setAcbCMD("N2");
		acbx.setAcbFNR(fnr);
		// The record is stored under the ISN taken from the message.
		acbx.setAcbISN(dbBuffer.isn); // maybe zero

		AdabasBufferX n2FB = new AdabasBufferX(dbBuffer.fb, (byte)'F');
		AdabasBufferX n2RB = new AdabasBufferX(dbBuffer.rb, (byte)'R');
		
		adcx.setFB(n2FB);
		adcx.setRB(n2RB);
		adcx.callAdabas();
		rc = acbx.getAcbRSP();		
		
		if(logger.isDebugEnabled()) {
			logger.debug("DEBUG: adabasAdd N2 successful, rc = " + rc + ", ISN = " + acbx.getAcbISN());
		}

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasAdd N2 end.");

		return rc;
	}
	
	private int adabasUpdate(int dbid, int fnr, AdabasControlBlockX acbx, AdaDBBuffer dbBuffer, AdabasDirectCallX adcx, SourceMessageBinary bmsg, OpMsg opMsg) throws Exception
	{
		// A1 runs only when HI returned 0; otherwise the HI response is returned.
		int rc = 1;

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasUpdate A1 starting...");

		// hold the ISN before updating
		acbx.setAcbCMD("HI");
		acbx.setAcbFNR(fnr);
		acbx.setAcbCOP1((byte)'R');
		acbx.setAcbISN(dbBuffer.isn);

		adcx.setFB(null);
		adcx.setRB(null);
		adcx.callAdabas();
		rc = acbx.getAcbRSP();		

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasUpdate HI successful, rc = " + rc);

		if (rc == 0)
		{
			acbx.setAcbCMD("A1");

			acbx.setAcbFNR(fnr);
			acbx.setAcbISN(dbBuffer.isn);
			AdabasBufferX n2FB = new AdabasBufferX(dbBuffer.fb, (byte)'F');
			AdabasBufferX n2RB = new AdabasBufferX(dbBuffer.rb, (byte)'R');

			adcx.setFB(n2FB);
			adcx.setRB(n2RB);
			adcx.callAdabas();

			rc = acbx.getAcbRSP();		
			
			if(logger.isDebugEnabled()) {
				logger.debug("DEBUG: adabasUpdate A1 successful, rc = " + rc + ", ISN = " + acbx.getAcbISN());
			}
		}

		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasUpdate A1 end.");

		return rc;
	}
	
	private int[] getIsnArray(SourceMessageBinary bmsg)
	{
		// Every wrapper must hold an "ISN" value that parses as an int; otherwise a runtime
		// exception is thrown, and since this runs before the try block it leaves
		// adabasOperations.
		ArrayList<Integer> isnList = new ArrayList<Integer>();

		for (AdabasObjectWrapper ao : bmsg.getList())
			isnList.add(Integer.parseInt(ao.getAdabasObject().evaluateValue("ISN").toString()));

		// An empty batch gives null, which adabasOperations treats the same as a batch with no
		// ISNs.
		if (isnList.isEmpty())
			return null;

		int[] iArray = new int[isnList.size()];
		for (int i =0; i < isnList.size(); i ++)
		{
			iArray[i] = isnList.get(i).intValue();
		}
		return iArray;
	}

	private String readTextFile(int dbid, int fnr, String extName) throws Exception
	{
		// The file name comes from dbid, file number and extension; any read failure, such as a
		// missing file, yields null instead of an exception.
		String fName = BinaryFileAccess.getFileNameFromTwoShort((short)dbid, (short)fnr, extName);
		File f = new File(Define.getBinaryFilePath(fName));

		byte[] bytes = null;
		String text = null;

		try
		{
			bytes = Files.readAllBytes(f.toPath());
		} catch (Exception e)
		{
			bytes = null;
		}

		if (bytes != null)
		{
			// The file content is decoded as UTF-8 and later sent as record buffer text.
			text = new String(bytes, "UTF-8");
		}

		return text;
	}

	/*
	 * FDT saved from the URBF
	 */
	private String readFDT_URBFFile(int dbid, int fnr) throws Exception
	{
		return readTextFile(dbid, fnr, "fdt_urbf");
	}
	
	/*
	 * FDT saved by ADALOAD LOAD with RPLLOAD=FILE
	 */
	private String readFDT(int dbid, int fnr) throws Exception
	{
		return readTextFile(dbid, fnr, "fdt");
	}

	private byte[] readFCBFile(int dbid, int fnr) throws Exception
	{
		// Raw FCB bytes, or null when the file cannot be read.
		String fName = BinaryFileAccess.getFileNameFromTwoShort((short)dbid, (short)fnr, "fcb");
		File f = new File(Define.getBinaryFilePath(fName));

		byte[] bytes = null;

		try
		{
			bytes = Files.readAllBytes(f.toPath());
		} catch (Exception e)
		{
			bytes = null;
		}

		return bytes;
	}

	private byte[] readURBFFile(int dbid, int fnr) throws Exception
	{
		// Raw URBF bytes, or null when the file cannot be read.
		String fName = BinaryFileAccess.getFileNameFromTwoShort((short)dbid, (short)fnr, "urbf");
		File f = new File(Define.getBinaryFilePath(fName));

		byte[] bytes = null;

		try
		{
			bytes = Files.readAllBytes(f.toPath());
		} catch (Exception e)
		{
			bytes = null;
		}

		return bytes;
	}
	
	/* 
     * build the time based value passed in ADD5 for the privileged utility open
     */
    private byte[] setOSPrivilegedCall() 
    {
        // Packs the current Unix seconds into four bytes. Example: t = 0x12345678 gives 78 34 21
        // 56, with byte 1 from bits 16-23, byte 3 from bits 8-15 and byte 2 from bits 24-31 with
        // their nibbles swapped, which holds while that byte is below 0x80.
        long t= (System.currentTimeMillis()) / 1000L;

        byte[] codTime = new byte[4];
        
        codTime[0]   = (byte) (t&0xff); 
        codTime[1]  = (byte) (t>>(2*8)&0xff);
        byte x = (byte) ((t>>(3*8))&0xff);

        // The byte is signed, so from 0x80 upward the arithmetic shift fills the upper nibble of
        // the result with ones.
        long y = x >>4;
        y |= (1L * x << 4);
        codTime[2] = (byte)y;
        codTime[3] = (byte)(t>>(8)&0xff);
        
        return codTime;
    }
    
    /**
     * Returns a copy in which the 16-byte name at offset 0x40 has been decoded with BinaryBuffer's
     * encoding and written back with the platform default charset; input shorter than 0x40 bytes
     * comes back unchanged.
     */
    private byte[] DaveTiperConversion(byte[] input) throws Exception
    {
    	int len = input.length;
    	int fLen = 0x10;
    	
    	/* keep the original data if input array doesn't have enough size */
    	if (len <  0x40)
    		return input;
    	
    	byte[] output = new byte[len];
    	System.arraycopy(input, 0, output, 0, len);
    	
        byte[] fileName = new byte[fLen];
        System.arraycopy(input, 0x40, fileName, 0, fLen);

        /* urbf is ebcdic */
        String fname = new String(fileName, 0,fLen,BinaryBuffer.getEncoding());
        System.arraycopy(fname.getBytes(), 0, output, 0x40, fname.length());

        return output;
    }
    
    /*
	 * file name is the 16 bytes at offset 0x40
	 */
	private String getFileNameFromFCB(byte[] bary)
	{
		// Takes the 16 bytes at offset 0x40 as text in the platform charset, trailing padding
		// included.
		String str;
		int fLen = 0x10;
		
		/* keep the original data if input array doesn't have enough size */
		if (bary.length <  0x40)
			return null;

		byte[] fileName = new byte[fLen];
	    System.arraycopy(bary,0x40, fileName, 0, fLen);   

	    str = new String(fileName); // platform default charset
	    
		return str;
		
	}

    /*
     *  fnrOriginal, dbidOriginal is used to find fbt
     *  dbid is to be used to create file on Adabas
     */
	public int adabasCreate(int dbidOriginal, int fnrOriginal, int dbid, int fnr, String fileName)
    {
        // Opens a utility session and creates file fnr on dbid: U2 A/A sends the saved FDT text,
        // U2 A/B sends the FCB name or fileName, then ET. The result stays -1 when no FDT file
        // exists, so no U2 call is made, and becomes 1 on an exception. CL follows in finally.
        int rc = -1;
        String msg = null;
        // Eight zero bytes used to clear ADD1 after the name given at OP.
        final byte[] CLEAR_ADD1 = {0,0,0,0,0,0,0,0};

        // - create ACB and F+R call
        AdabasControlBlockX acbx = null;
        AdabasDirectCallX adcx =null;

        try
        {
            acbx = new AdabasControlBlockX();
            adcx = new AdabasDirectCallX(acbx);

            acbx.setAcbDBID(dbid);
            acbx.setAcbCMD("OP");
            acbx.setAcbADD1("artcreat");
            // ADD5 carries the time-based bytes from setOSPrivilegedCall.
            acbx.setAcbADD5(this.setOSPrivilegedCall());

            AdabasBufferX opFB = new AdabasBufferX(0 , (byte)'F');
            adcx.setFB(opFB);

            AdabasBufferX opRB = new AdabasBufferX("UTI.", (byte)'R');        //RB="UTI="UtilityJobName"
            adcx.setRB(opRB);

            // The OP response is not read; the first response examined is that of the U2 with the
            // FDT.
            adcx.callAdabas();

            // - FDT phase
            acbx.setAcbCMD("U2");
            acbx.setAcbCOP1((byte)'A');
            acbx.setAcbCOP2((byte)'A');
            acbx.setAcbADD1(CLEAR_ADD1);
            acbx.setAcbFNR(fnr);

            byte[] bAry = null;
            opRB = null;
            
            // The FDT saved by ADALOAD is preferred, and the one saved from the URBF is the
            // fallback; both are looked up by the source dbid and file number.
            String fdt = this.readFDT(dbidOriginal, fnrOriginal);
            if (fdt == null)
            {
            	logger.warn("WARN: Cannot find saved FDT file from ADALOAD LOAD with RPLLOAD=FILE for dbid " + dbidOriginal + ", fnr " + fnrOriginal);
            	fdt = this.readFDT_URBFFile(dbidOriginal, fnrOriginal);
            }
            if (fdt == null)
            {	// no saved FDT is available
            	logger.error("ERROR: Cannot find saved FDT file from URBF for dbid " + dbidOriginal + ", fnr " + fnrOriginal);
            }
            else
            	opRB = new AdabasBufferX(fdt, (byte)'R');

            if (opRB != null)
            {
            	adcx.setRB(opRB);

            	adcx.setFB(null);

            	adcx.callAdabas();
 
                rc = acbx.getAcbRSP();
                long rcISL = acbx.getAcbISL();

                if (logger.isDebugEnabled()) logger.debug("DEBUG: adabasCreate U2 A/A CreateFDT(), rc = " + rc + ", ISL = " + rcISL);

                if(rc == 0) {
                    // - open :0 FCB phase

                    acbx.setAcbCMD("U2");
                    acbx.setAcbCOP1((byte) 'A');
                    acbx.setAcbCOP2((byte) 'B');

                    // A saved FCB wins: its name field is re-encoded and read back. Without an FCB
                    // the URBF file name is used, and with neither the result is -1 and no ET
                    // follows.
                    bAry = this.readFCBFile(dbidOriginal, fnrOriginal);
                    if (bAry == null)
                    {
                    	if (fileName != null)
                    		opRB = new AdabasBufferX(fileName, (byte)'R');
                    	else
                    	{
                    		opRB = null;
                    		logger.error("ERROR: Can not Create file, there is no file name or FCB");
                    		rc = -1;
                    	}
                    }
                    else
                    {
                        // The name is then read back from the converted copy, so it is decoded the
                        // same way it was re-encoded.
                        bAry = DaveTiperConversion(bAry);
                        if(logger.isDebugEnabled()) {
                            String dumpMsg = Dump.dump("DEBUG: adabasCreate U2 A/B Create FCB() Record Buffer: ", bAry, bAry.length);
                            logger.debug(dumpMsg);
                        }

                        // - open FCB (catch = name)
                        fileName = getFileNameFromFCB(bAry);
                        opRB = new AdabasBufferX(fileName, (byte)'R');

                    }

                    if(opRB != null)
                    {
                        adcx.setRB(opRB);

                        adcx.callAdabas();

                        rc = acbx.getAcbRSP();

                        if(logger.isDebugEnabled())
                            logger.debug("DEBUG: adabasCreate U2 A/B CreateFCB(), rc = " + rc );
                    }
                }

                // ET follows only when both U2 calls returned 0; the success message is logged
                // once ET has been sent.
                if((rc == 0))
                {
                    acbx.setAcbCMD("ET");

                    adcx.setFB(null);
                    adcx.setRB(null);
                    adcx.callAdabas();

                    rc = acbx.getAcbRSP();
                    if(logger.isDebugEnabled())
                        logger.debug("DEBUG: adabasCreate ET successful, rc = " + rc);

                    msg = MessageManager.getMessage("Adabas.CreateOk", new Object[] {dbid, fnr} );
                    logger.info(msg);
                }
            }
         } catch (Exception e)
         {
            rc = 1;

            logger.error(Define.stackTraceToString(e));
  			msg = MessageManager.getMessage("Adabas.CreateErr", new Object[] {dbid, fnr, e.toString()} );
  			logger.error(msg);
        } finally {
            try
            {
                if(acbx != null) 
                {
                    // The option, ISN and ADD1 fields are reset so no value left from the U2 calls
                    // is sent with the CL.
                    acbx.setAcbISQ(0);
                    acbx.setAcbISL(0);
                    acbx.setAcbCOP1((byte)' ');
                    acbx.setAcbCOP2((byte)' ');
                    acbx.setAcbADD1(CLEAR_ADD1);

                    acbx.setAcbCMD("CL");

                    adcx.setFB(null);
                    adcx.setRB(null);
                    adcx.callAdabas();

                    int rc1 = acbx.getAcbRSP();		
                    if(logger.isDebugEnabled()) 
                        logger.debug("DEBUG: adabasCreate CL end, rc1 = " + rc1);
                }

                acbx = null;
                adcx = null;
            } catch (Exception e1) { }
        }

        if(logger.isDebugEnabled()) 
            logger.debug("DEBUG: adabasCreate U2 end. rc = " + rc );

        return rc;
    }
	
    public int adabasDrop(int dbidOriginal, int fnrOriginal, int dbid, int fnr, String fileName)
    {
        // Same utility session pattern as adabasCreate, with U0 A/D on fnr; the result is the U0
        // response or, when it is 0, the ET response. It is 1 on an exception and -1 only if the
        // call never reached U0.
        int rc = -1;
        String msg = null;
        final byte[] CLEAR_ADD1 = {0,0,0,0,0,0,0,0};

        // - create ACB and F+R call
        AdabasControlBlockX acbx = null;
        AdabasDirectCallX adcx =null;

        try
        {
            acbx = new AdabasControlBlockX();
            adcx = new AdabasDirectCallX(acbx);

            acbx.setAcbDBID(dbid);
            acbx.setAcbCMD("OP");
            acbx.setAcbADD1("artdrop");
            acbx.setAcbADD5(this.setOSPrivilegedCall());

            AdabasBufferX opFB = new AdabasBufferX(0 , (byte)'F');
            adcx.setFB(opFB);

            AdabasBufferX opRB = new AdabasBufferX("UTI.", (byte)'R');        //RB="UTI="UtilityJobName"
            adcx.setRB(opRB);

            adcx.callAdabas();

            // - drop file
            acbx.setAcbCMD("U0");
            acbx.setAcbCOP1((byte)'A');
            acbx.setAcbCOP2((byte)'D');   
            acbx.setAcbADD1(CLEAR_ADD1);
            acbx.setAcbFNR(fnr);

            // No buffers are set for U0, so the format and record buffers given for OP are still
            // attached to this call.
            adcx.callAdabas();
 
            rc = acbx.getAcbRSP();
            long rcISL = acbx.getAcbISL();

            if (logger.isDebugEnabled()) logger.debug("DEBUG: adabasDrop U0 A/D, rc = " + rc + ", ISL = " + rcISL);

            if((rc == 0))
            {
                acbx.setAcbCMD("ET");

                adcx.setFB(null);
                adcx.setRB(null);
                adcx.callAdabas();

                rc = acbx.getAcbRSP();
                if(logger.isDebugEnabled())
                    logger.debug("DEBUG: adabasCreate ET successful, rc = " + rc);

                msg = MessageManager.getMessage("Adabas.DropOk", new Object[] {dbid, fnr} );
                logger.info(msg);
            }
         } catch (Exception e)
         {
            rc = 1;

            logger.error(Define.stackTraceToString(e));
  			msg = MessageManager.getMessage("Adabas.DropErr", new Object[] {dbid, fnr, e.toString()} );
  			logger.error(msg);
        } finally {
            try
            {
                if(acbx != null) 
                {
                    acbx.setAcbISQ(0);
                    acbx.setAcbISL(0);
                    acbx.setAcbCOP1((byte)' ');
                    acbx.setAcbCOP2((byte)' ');
                    acbx.setAcbADD1(CLEAR_ADD1);

                    acbx.setAcbCMD("CL");

                    adcx.setFB(null);
                    adcx.setRB(null);
                    adcx.callAdabas();

                    int rc1 = acbx.getAcbRSP();		
                    if(logger.isDebugEnabled()) 
                        logger.debug("DEBUG: adabasDrop CL end, rc1 = " + rc1);
                }

                acbx = null;
                adcx = null;
            } catch (Exception e1) { }
        }

        if(logger.isDebugEnabled()) 
            logger.debug("DEBUG: adabasDrop U0 end. rc = " + rc );

        return rc;
    }
	

	private int adabasRefresh(int dbid, int fnr, AdabasControlBlockX acbx, AdaDBBuffer dbBuffer, AdabasDirectCallX adcx, SourceMessageBinary bmsg, OpMsg opMsg) throws Exception
	{
		// Issues the same N2 call as an insert, storing the record under the ISN carried by the
		// message; the response is returned unchanged.
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasRefresh N2 starting...");

		acbx.setAcbCMD("N2");
		acbx.setAcbFNR(fnr);
		acbx.setAcbISN(dbBuffer.isn);

		AdabasBufferX n2FB = new AdabasBufferX(dbBuffer.fb, (byte)'F');
		AdabasBufferX n2RB = new AdabasBufferX(dbBuffer.rb, (byte)'R');
		
		adcx.setFB(n2FB);
		adcx.setRB(n2RB);

		adcx.callAdabas();

		int rc = acbx.getAcbRSP();		
		
		if(logger.isDebugEnabled())
		{
			logger.debug("DEBUG: adabasRefresh N2 end, rc = " + rc + ", ISN = " + acbx.getAcbISN());
		}
			
		return rc;
	}
	
	
	private int adabasDelete(int dbid, int fnr, AdabasControlBlockX acbx, int isn, AdabasDirectCallX adcx, SourceMessageBinary bmsg, OpMsg opMsg) throws Exception
	{
		// The ISN comes from the batch's ISN array, not from dbBuffer; a non-zero response makes
		// the caller back out the whole batch.
		int rc = 1;
		
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasDelete E1 starting...");

		acbx.setAcbCMD("E1");	
		acbx.setAcbFNR(fnr);
		acbx.setAcbISN(isn);
		acbx.setAcbCOP1((byte)'R');

		adcx.setFB(null);
		adcx.setRB(null);
		adcx.callAdabas();

		rc = acbx.getAcbRSP();		
		
		if(logger.isDebugEnabled()) 
			logger.debug("DEBUG: adabasDelete E1 end, isn = " + acbx.getAcbISN() + ", rc = " + rc);
		
		return rc;
	}
}
