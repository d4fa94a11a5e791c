/*
 * Holds a message's fixed source and target kinds, plus the message type, URBS and URBF that
 * BinaryMain sets on each hand-out.
 */
package com.zallador.ada.reptor.binmessage;

/**
 * Where a binary message comes from, where it goes, and what BinaryMain handed out last: 'S' for
 * a URBS, 'F' for a URBF, 'D' for data records.
 */
public class BinaryMessageInfo
{
    public enum SOURCE_TYPE { FILE, MESG }

    public enum TARGET_TYPE { UNUSED, ADABAS, LOADER }

    private SOURCE_TYPE sourceType;
    private TARGET_TYPE targetType;
    /**
     * Stays ' ' until the first hand-out, then holds 'S', 'F' or 'D'.
     */
    private char cMessageType = ' ';
    /**
     * Holds the last URBF read at hand-out time; a 'D' hand-out carries it too, so it may come
     * from an earlier unit.
     */
    private BinaryURBF urbf = null;
    private BinaryURBS urbs = null;

    public BinaryMessageInfo(SOURCE_TYPE sourceType, TARGET_TYPE targetType)
    {
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    public boolean IsFileSource()
    {
        return sourceType == SOURCE_TYPE.FILE;
    }

    public boolean IsAdabasTarget()
    {
        // Only ADABAS counts; UNUSED and LOADER give false. With a file source, true makes
        // BinaryMain wrap URBS/URBF XML in a SourceMessageBinary.
        return targetType == TARGET_TYPE.ADABAS;
    }

    public char getcMessageType()
    {
        return cMessageType;
    }

    public void setcMessageType(char cMessageType)
    {
        this.cMessageType = cMessageType;
    }

    public BinaryURBF getUrbf()
    {
        return urbf;
    }

    public void setUrbf(BinaryURBF urbf)
    {
        this.urbf = urbf;
    }

    public BinaryURBS getUrbs()
    {
        return urbs;
    }

    public void setUrbs(BinaryURBS urbs)
    {
        this.urbs = urbs;
    }

    @Override
    public String toString()
    {
        // Example: a FILE source with an ADABAS target after a URBF gives "BinaryMessageInfo
        // source: FILE, target: ADABAS, message type: 'F'".
        return "BinaryMessageInfo source: " + sourceType + ", target: " + targetType + ", message type: '" + cMessageType + "'";
    }
}
