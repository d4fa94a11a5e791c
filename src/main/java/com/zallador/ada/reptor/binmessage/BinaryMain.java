package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.connector.ConnectorFileChannel;
import com.zallador.ada.reptor.connector.ConnectorFileExceptionEndOfFile;
import com.zallador.ada.reptor.source.SourceMessageBinary;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Reads the URB records of a binary stream and hands out one unit per call: the XML of a URBS or
 * URBF, or the data records (URBR + URBD) gathered in a SourceMessageBinary. A file source reads
 * the channel to its end; a message source reads the array passed on each call.
 */
public class BinaryMain
{
    private static final Logger logger = BinaryTrace.getLogger(BinaryMain.class);

    /**
     * Data messages handed out and not yet processed.
     */
    private static int sourceMessageCnt = 0;

    private BinaryBuffer buf;
    private byte[] data;
    private StringBuilder transactionEnd = new StringBuilder();
    private HashMap<Short, BinaryURBF> urbfs = new HashMap<Short, BinaryURBF>();
    private BinaryURBF urbf = null;
    private BinaryURBS urbs = null;
    private BinaryURBR urbr = null;
    private BinaryURBF recordUrbf = null;
    private SourceMessageBinary pendingData = null;
    /**
     * A URBS or URBF unit read while data was pending; it goes out on the next call.
     */
    private Object pendingUnit = null;
    private char pendingType;

    public BinaryMain(ConnectorFileChannel ch, byte[] first)
    {
        buf = new BinaryBuffer(ch, first);
        data = first;
    }

    /**
     * File source: never null; at the end of data ConnectorFileExceptionEndOfFile is thrown and
     * pending data waits for dumpInternalSourceMessageBinary. Message source: a different array
     * starts the next message, and null means its bytes are used up.
     */
    public Object returnURBS_URBFOnly(byte[] data, BinaryMessageInfo info) throws Exception
    {
        boolean fileSource = info.IsFileSource();

        if (!fileSource && data != null && data != this.data)
        {
            buf = new BinaryBuffer(null, data);
            this.data = data;
        }

        if (pendingUnit != null)
        {
            Object unit = pendingUnit;
            pendingUnit = null;
            return handOut(info, pendingType, unit);
        }

        while (buf.enoughBuffer(8))
        {
            String eyeCatcher = buf.peekString(4);
            StringBuilder output = null;
            char type = 'S';

            if (eyeCatcher.equals("URBH"))
            {
                // The byte order field decides how every length after it is read.
                byte[] header = buf.peekByteArray(12);
                buf.setEndian((short) (((header[10] & 0xFF) << 8) | (header[11] & 0xFF)));
                new BinaryURBH(buf);
            }
            else if (eyeCatcher.equals("URBT"))
            {
                new BinaryURBT(buf, null);
                // A message source hands out the records of one transaction together.
                if (!fileSource && pendingData != null)
                {
                    return takeData(info);
                }
            }
            else if (eyeCatcher.equals("URBS"))
            {
                output = new StringBuilder();
                urbs = new BinaryURBS(buf, output, transactionEnd);
            }
            else if (eyeCatcher.equals("URBF"))
            {
                BinaryBufferOffset start = new BinaryBufferOffset(buf);
                buf.getString(4);
                int lenTotal = buf.peekInt();
                start.setBinaryBuffer(buf);
                // A refill rebases the offsets, so the record start is taken once it is all buffered.
                buf.enoughBuffer(lenTotal);
                output = new StringBuilder();
                urbf = new BinaryURBF(buf, urbs, output, transactionEnd, null, new BinaryBufferOffset(buf));
                urbfs.put(urbf.fileNumber, urbf);
                type = 'F';
            }
            else if (eyeCatcher.equals("URBR"))
            {
                urbr = new BinaryURBR(buf);
                recordUrbf = urbfs.get(urbr.fileNumber);
                if (recordUrbf == null)
                {
                    recordUrbf = BinaryURBF.getBinaryURBF((short) (urbf == null ? 0 : urbf.dbid), urbr.fileNumber);
                }
                // A file source gathers the records of one file in one message.
                if (fileSource && pendingData != null && pendingData.getLoaderUrbf() != recordUrbf)
                {
                    return takeData(info);
                }
            }
            else if (eyeCatcher.equals("URBD"))
            {
                BinaryURBD urbd = new BinaryURBD(buf, recordUrbf, urbr, null, null);
                if (pendingData == null)
                {
                    pendingData = newDataMessage(info);
                }
                pendingData.addObject(urbd.getAdabasObject());
            }
            else
            {
                throw new Exception(buf.wrongEyeCatcher(eyeCatcher, 64));
            }

            if (output != null)
            {
                Object unit = output;
                if (fileSource && info.IsAdabasTarget())
                {
                    SourceMessageBinary msg = new SourceMessageBinary();
                    msg.setStringBuilder(output);
                    msg.setBinaryMsgInfo(info);
                    unit = msg;
                }
                if (pendingData != null)
                {
                    pendingUnit = unit;
                    pendingType = type;
                    return takeData(info);
                }
                return handOut(info, type, unit);
            }
        }

        if (!fileSource)
        {
            return (pendingData != null) ? takeData(info) : null;
        }
        if (pendingData != null)
        {
            handOut(info, 'D', null);
        }
        throw new ConnectorFileExceptionEndOfFile("End of binary data");
    }

    private Object handOut(BinaryMessageInfo info, char type, Object unit)
    {
        info.setcMessageType(type);
        info.setUrbs(urbs);
        info.setUrbf(urbf);
        if (logger.isDebugEnabled())
        {
            logger.debug("DEBUG: BinaryMain hands out " + info + ": " + unit);
        }
        return unit;
    }

    private SourceMessageBinary newDataMessage(BinaryMessageInfo info)
    {
        SourceMessageBinary msg = new SourceMessageBinary();
        msg.setDatabaseNumber(recordUrbf.dbid);
        msg.setLoaderFileNumber(recordUrbf.fileNumber);
        msg.setLoaderMetadata(recordUrbf.getMetadata());
        msg.setLoaderUrbf(recordUrbf);
        msg.setLoaderUpdateType(urbr.updateType);
        msg.setBinaryMsgInfo(info);
        // Nothing downstream commits a data message on its own.
        msg.setForceCommit(true);
        return msg;
    }

    private SourceMessageBinary takeData(BinaryMessageInfo info)
    {
        SourceMessageBinary msg = dumpInternalSourceMessageBinary();
        return (SourceMessageBinary) handOut(info, 'D', msg);
    }

    /**
     * Hands over the data records not yet handed out, once.
     */
    public SourceMessageBinary dumpInternalSourceMessageBinary()
    {
        SourceMessageBinary msg = pendingData;
        pendingData = null;
        if (msg != null)
        {
            increaseSourceMessageCnt();
        }
        return msg;
    }

    /**
     * Hands over a URBS or URBF XML not yet handed out, once.
     */
    public StringBuilder dumpInternalOutput()
    {
        if (!(pendingUnit instanceof StringBuilder))
        {
            return null;
        }
        StringBuilder output = (StringBuilder) pendingUnit;
        pendingUnit = null;
        return output;
    }

    private static synchronized void increaseSourceMessageCnt()
    {
        sourceMessageCnt++;
    }

    public static synchronized void decreaseSourceMessageCnt()
    {
        sourceMessageCnt--;
    }
}
