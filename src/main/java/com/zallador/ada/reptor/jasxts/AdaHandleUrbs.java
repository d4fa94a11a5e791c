/*
 * Handles one replication status record (URBS) by its four-letter status code. Almost every code
 * only logs a message from the message catalog. The AUTI code sends the attached utility data
 * through the source-to-target file mapping, and for each mapped target it drops a file, saves a
 * file definition and creates the file, or saves a field-definition text. The BinaryMessageInfo
 * given to the constructor supplies the record on every call. A result of 0 means success, and -1
 * means the utility data was rejected.
 */
package com.zallador.ada.reptor.jasxts;

import com.zallador.ada.reptor.binmessage.BinaryBuffer;
import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.binmessage.BinaryURBS;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.util.BinaryFileAccessUtil;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;
import com.zallador.adabas.cfdu.CFDU;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdaHandleUrbs
{
    private static final Logger logger = LogManager.getLogger(AdaHandleUrbs.class);
    /**
     * Set once by the constructor and never reassigned. executeUrbs reads the record from it
     * through getUrbs on each call.
     */
    private BinaryMessageInfo binaryMessageInfo = null;

    public AdaHandleUrbs(BinaryMessageInfo binaryMessageInfo)
    {
        this.binaryMessageInfo = binaryMessageInfo;
    }

    private String getIKey(SourceMessage smsg, BinaryURBS urbs)
    {
        // Used only by the INIT and CMPL messages. It combines the message's source and target
        // names with the record's database id, file number and initial-state name.
        String iKey = "Source: " + smsg.getSourceName() + " Target: " + smsg.getTargetName() + " Dbid: " + urbs.databaseId + " Fnr: "
                + urbs.fileNumber + " Istate: " + urbs.initialStateName;
        return iKey;
    }

    /*Logs each URBS status; only the utility URBS (AUTI) is actually processed*/
    public int executeUrbs(SourceMessage smsg, String message, AdaAccess adaAccess) throws Exception
    {
        BinaryURBS urbs = binaryMessageInfo.getUrbs();
        /*For the command can be handled, rc must be set*/
        int rc = 0;
        // Java's switch on a String matches with equals(), and throws a NullPointerException if
        // reptorStatus is null.
        switch (urbs.reptorStatus)
        {
            case "LODS":
                logger.info(MessageManager.getMessage("Urbsmg.Rcvlods", new Object[] { smsg.getSourceName(), smsg.getTargetName() }));
                break;

            case "INIT":
                logger.info(MessageManager.getMessage("Urbsmg.ISstart", new Object[] { getIKey(smsg, urbs) }));
                break;
            case "CMPL":
                logger.info(MessageManager.getMessage("Urbsmg.IScomplete", new Object[] { getIKey(smsg, urbs) }));
                break;
            case "ERRO":
                logger.info(MessageManager.getMessage("Urbsmg.ISreject"));
                break;
            case "SUBS":
                logger.info(MessageManager.getMessage("Urbsmg.Substatus"));
                break;

            case "STRT":
                logger.info(MessageManager.getMessage("Urbsmg.Repstart", new Object[] { smsg.getSourceName() }));
                break;
            case "REST":
                logger.info(MessageManager.getMessage("Urbsmg.Represtart"));
                break;
            case "TERM":
                logger.info(MessageManager.getMessage("Urbsmg.Repterm", new Object[] { smsg.getSourceName() }));
                break;
            case "DEAC":
                logger.info(MessageManager.getMessage("Urbsmg.Repdeac"));
                break;
            case "REAC":
                logger.info(MessageManager.getMessage("Urbsmg.Repreac"));
                break;
            case "TRSP":
                logger.info(MessageManager.getMessage("Urbsmg.Repprior"));
                break;
            case "LOST":
                logger.info(MessageManager.getMessage("Urbsmg.Replost"));
                break;
            case "RPLS":
                logger.info(MessageManager.getMessage("Urbsmg.Reprplst"));
                break;
            case "RPLE":
                logger.info(MessageManager.getMessage("Urbsmg.Reprplend"));
                break;
            case "REFR":
                logger.info(MessageManager.getMessage("Urbsmg.Reprefresh"));
                break;
            case "UPDS":
                logger.info(MessageManager.getMessage("Urbsmg.Replupdst"));
                break;
            case "UPDE":
                logger.info(MessageManager.getMessage("Urbsmg.Replupdend"));
                break;
            case "LODE":
                logger.info(MessageManager.getMessage("Urbsmg.Reploadend", new Object[] { smsg.getSourceName(), smsg.getTargetName() }));
                break;
            case "AUTI":
                logger.info(MessageManager.getMessage("Urbsmg.RepUtility"));
                rc = handleURBSU(urbs, adaAccess);
                break;
            case "C5DA":
                logger.info(MessageManager.getMessage("Urbsmg.c5da"));
                break;
            case "SAVS":
                logger.info(MessageManager.getMessage("Urbsmg.savs"));
                break;
            case "SAVE":
                logger.info(MessageManager.getMessage("Urbsmg.save"));
                break;
            case "RESS":
                logger.info(MessageManager.getMessage("Urbsmg.ress"));
                break;
            case "RESE":
                logger.info(MessageManager.getMessage("Urbsmg.rese"));
                break;

            case "CLOS":
                logger.info(MessageManager.getMessage("Urbsmg.clos"));
                break;
            case "OPEN":
                logger.info(MessageManager.getMessage("Urbsmg.open"));
                break;
            case "ASEC":
                logger.info(MessageManager.getMessage("Urbsmg.asec"));
                break;

            case "SLON":
                logger.info(MessageManager.getMessage("Urbsmg.slon"));
                break;
            case "SLOF":
                logger.info(MessageManager.getMessage("Urbsmg.slof"));
                break;
            case "SLDO":
                logger.info(MessageManager.getMessage("Urbsmg.sldo"));
                break;
            case "SLDF":
                logger.info(MessageManager.getMessage("Urbsmg.sldf"));
                break;
            case "SLDS":
                logger.info(MessageManager.getMessage("Urbsmg.slds"));
                break;
            case "SLDR":
                logger.info(MessageManager.getMessage("Urbsmg.sldr"));
                break;
            case "SLDD":
                logger.info(MessageManager.getMessage("Urbsmg.sldd"));
                break;

            case "DFUL":
                logger.info(MessageManager.getMessage("Urbsmg.dful"));
                break;
            case "DERR":
                logger.info(MessageManager.getMessage("Urbsmg.derr"));
                break;

            case "DBCO":
                logger.info(MessageManager.getMessage("Urbsmg.dbco"));
                break;
            case "DBDI":
                logger.info(MessageManager.getMessage("Urbsmg.dbdi"));
                break;
            case "DBNP":
                logger.info(MessageManager.getMessage("Urbsmg.dbnp"));
                break;
            case "DCMP":
                logger.info(MessageManager.getMessage("Urbsmg.dcmp"));
                break;
            case "REFG":
                logger.info(MessageManager.getMessage("Urbsmg.refg"));
                break;

            /*Index query commands*/
            case "IQOP":
                logger.info(MessageManager.getMessage("Urbsmg.iqop"));
                break;
            case "IQCL":
                logger.info(MessageManager.getMessage("Urbsmg.iqcl"));
                break;

            case "HRBT":
                // Unlike the other cases, HRBT builds its log text directly from the raw message
                // instead of a catalog entry.
                logger.info("INFO: Display information about URBS (HRBT): " + message);
                break;
            case "RSTA":
                logger.info(MessageManager.getMessage("Urbsmg.rsta"));
                break;

            case "SLTN":
                logger.info(MessageManager.getMessage("Urbsmg.sltn"));
                break;
            case "SLTI":
                logger.info(MessageManager.getMessage("Urbsmg.slti"));
                break;
            default:
                // The raw message is passed as the catalog parameter so the unknown status can be
                // seen in the log.
                logger.error(MessageManager.getMessage("Urbsmg.Reperrmsg", new Object[] { message }));

                break;

        }
        return rc;
    }

    /*Change '%' sign to new line*/
    private String changePercentToNewLine(String text)
    {
        // Replaces each '%' with Define.newLine and copies every other character unchanged. For
        // example, "A%B" becomes "A", a line break, then "B". A null text would throw at
        // toCharArray.
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '%')
                sb.append(Define.newLine);
            else
                sb.append(c);
        }
        text = sb.toString();
        return text;
    }

    private int handleURBSU(BinaryURBS urbs, AdaAccess adaAccess) throws Exception
    {
        // The source database id and file number are passed unchanged to each target call. The
        // saved fcb and fdt files and the drop and create calls are keyed by these source ids,
        // while the mapped ids choose the target file.
        int dbidOriginal = urbs.databaseId;
        int fnrOriginal = urbs.fileNumber;
        AdaAccess.DbData dbdata = adaAccess.dbdata;
        byte[] urbsData = urbs.getURBSDATA();
        int rc = -1;

        /*URBSU without (enough) data is ignored*/
        if (urbsData == null || urbsData.length < 7)
        {
            // Seven bytes is the minimum because handleURBSUInternal reads a six-byte eye-catcher
            // and then the type byte at index 6. Shorter data is treated as success.
            rc = 0;
            return rc;
        }

        // When no rule matches, getMapping returns the file itself as the only target, so the loop
        // below runs at least once. A '*' source file number matches any file, and a '*' target
        // keeps the source file number. For example, the rule (1,*):(3,*) with a record for (1,7)
        // gives the target (3,7).
        ArrayList<AdaMapping.cbid> mappings = dbdata.adaMapping.getMapping(dbidOriginal, fnrOriginal);
        /*A discard mapping (target -1) gives null: nothing to do, as for the URBF*/
        if (mappings == null)
            return 0;
        // Every mapped target gets the same data. The first failing target's rc is returned,
        // otherwise the last target's rc.
        int failedRc = 0;
        // The loop does not stop on a failure, so every target is tried. If the targets return 0,
        // 5 and 9, failedRc becomes 5 and 5 is returned. If they return 0 and 0, the last rc (0)
        // is returned.
        for (AdaMapping.cbid cb : mappings)
        {
            int dbid = cb.dbid;
            int fnr = cb.fnr;
            rc = handleURBSUInternal(adaAccess, dbidOriginal, fnrOriginal, dbid, fnr, urbsData);
            if (rc != 0 && failedRc == 0)
                failedRc = rc;
        }
        if (failedRc != 0)
            rc = failedRc;
        return rc;

    }

    private int handleURBSUInternal(AdaAccess adaAccess, int dbidOriginal, int fnrOriginal, int dbid, int fnr, byte[] urbsData)
            throws Exception
    {

        // Stays -1 for a wrong header, for data too short for a 0x57 or 0x58 payload, and for an
        // unknown type byte.
        int rc = -1;
        /*There are three kinds of URBSU: DROP (type 0x44), DEFINE (type 0x57), FDT (type 0x58)*/
        String urbsuEyeCather = "URBSU ";
        byte[] urbsuHeaderStr = new byte[urbsuEyeCather.length()];
        // 6 + 1 = 7 covers the eye-catcher and the type byte that follows it. Each payload case
        // then adds the reserved bytes and its own prefix.
        int skipBytes = urbsuEyeCather.length() + 1;
        /*Reserved bytes after the header and type*/
        int reservedBytes = 25;
        // This copy and the read of index 6 depend on handleURBSU having checked for at least
        // seven bytes.
        System.arraycopy(urbsData, 0, urbsuHeaderStr, 0, urbsuHeaderStr.length);
        byte urbsuType = urbsData[urbsuHeaderStr.length];

        // The header is decoded with BinaryBuffer's encoding, so it matches "URBSU " only when the
        // data uses that character set.
        String strUrbsuHeader = new String(urbsuHeaderStr, 0, urbsuEyeCather.length(), BinaryBuffer.getEncoding());
        if (strUrbsuHeader.compareTo(urbsuEyeCather) != 0)
        {
            logger.error("ERROR: Don't know how to handle URBS DATA Header: " + strUrbsuHeader);
            if (logger.isDebugEnabled())
            {
                String dumpMsg = Dump.dump("Byte array from URBSDATA : ", urbsData, urbsData.length);
                logger.debug(dumpMsg);
            }
            return rc;
        }
        switch (urbsuType)
        {
            /*Drop the file:*/
            case 0x44:
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: URBSU type: 0x44, Drop the Table");

                // The existence check is made on the mapped target. A missing file is not an
                // error, and the drop is skipped with rc 0.
                if (AdaAccess.existFnr(dbid, fnr))
                {
                    /*Only drop file if it exists*/
                    rc = adaAccess.adabasDrop(dbidOriginal, fnrOriginal, dbid, fnr, null);
                } else
                {
                    if (logger.isDebugEnabled())
                        logger.debug("DEBUG: File doesn't exist, skip drop it");
                    rc = 0;
                }
                break;
            /*file definition, save the binary record in fcb file*/
            case 0x57:
                // With no prefix the payload starts at 7 + 25 = 32. For example, 100 bytes of data
                // give 68 bytes of definition.
                int usbsuPrefix = 0;
                skipBytes += (reservedBytes + usbsuPrefix);
                if (urbsData.length < skipBytes)
                {
                    logger.error("ERROR: URBS DATA too short: " + urbsData.length);
                    // Breaking here leaves rc at -1, and no fcb file is saved.
                    break;
                }
                byte[] realData = new byte[urbsData.length - skipBytes];
                System.arraycopy(urbsData, skipBytes, realData, 0, (urbsData.length - skipBytes));

                if (logger.isDebugEnabled())
                {
                    String dumpMsg = Dump.dump("Byte array from URBSDATA 0x57, Define File: ", realData, realData.length);
                    logger.debug(dumpMsg);
                }

                // The save happens before the existence check, so the definition is written even
                // when the target file already exists. Because the ids are the source's, each
                // mapped target rewrites the same fcb entry. The cast to short does not preserve
                // ids above 32767.
                BinaryFileAccessUtil.saveBinaryFileAccess((short) dbidOriginal, (short) fnrOriginal, realData, "fcb");

                // The file is created only when the target does not exist yet, so a repeated
                // definition is not an error.
                if (AdaAccess.existFnr(dbid, fnr))
                    /*Already exist, don't create twice*/
                    rc = 0;
                else
                    rc = adaAccess.adabasCreate(dbidOriginal, fnrOriginal, dbid, fnr, null);
                break;

            /*FDT, convert it to text and save it in fdt file*/
            case 0x58:
                // An eight-byte prefix moves the start to 7 + 25 + 8 = 40. For example, 50 bytes
                // of data give a 10-byte field definition.
                usbsuPrefix = 8;
                skipBytes += (reservedBytes + usbsuPrefix);
                if (urbsData.length < skipBytes)
                {
                    logger.error("ERROR: URBS DATA too short: " + urbsData.length);
                    break;
                }
                realData = new byte[urbsData.length - skipBytes];
                System.arraycopy(urbsData, skipBytes, realData, 0, (urbsData.length - skipBytes));
                /*The data is always converted as EBCDIC*/
                if (logger.isDebugEnabled())
                {
                    String dumpMsg = Dump.dump("Byte array from URBSDATA 0x58, Write FDT: ", realData, realData.length);
                    logger.debug(dumpMsg);
                }
                // The converter is always told the data is EBCDIC, whatever encoding BinaryBuffer
                // uses for the header.
                boolean ebcdicFlag = true;
                String fdtString = CFDU.convertFDU(realData, ebcdicFlag);
                // The text is rewritten before both the debug log and the save, so both show the
                // line-broken form.
                fdtString = changePercentToNewLine(fdtString);
                if (logger.isDebugEnabled())
                    logger.debug("DEBUG: FDT string:" + Define.newLine + fdtString);

                // This type makes no database call for the target and always ends with rc 0. As
                // with fcb, the file is keyed by the source ids.
                BinaryFileAccessUtil.saveStringFileAccess((short) dbidOriginal, (short) fnrOriginal, fdtString, "fdt");
                rc = 0;
                break;
            default:
                // The unknown byte is logged in hex, and rc stays -1, which handleURBSU reports as
                // a failed target.
                logger.error("ERROR: unknown URBS/URBSU type: " + BinaryBuffer.hexString(urbsuType));
                break;
        }
        return rc;

    }

}
