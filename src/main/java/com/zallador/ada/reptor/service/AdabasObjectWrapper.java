package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.binmessage.BinaryURBF;
import com.zallador.ada.reptor.binmessage.BinaryURBR;
import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

/**
 * One decoded record with the URBF and URBR it came from. Data type 'B' marks a before image that
 * is followed by its after image; update type is D, I, U or R.
 */
public class AdabasObjectWrapper
{
    private AdabasObject adabasObject = AdabasObject.newObject();
    private char dataType;
    private char updateType;
    private BinaryURBF urbf;
    private BinaryURBR urbr;

    public static AdabasObjectWrapper newObject()
    {
        return new AdabasObjectWrapper();
    }

    public AdabasObject getAdabasObject()
    {
        return adabasObject;
    }

    public char getDataType()
    {
        return dataType;
    }

    public void setDataType(char dataType)
    {
        this.dataType = dataType;
    }

    public char getUpdateType()
    {
        return updateType;
    }

    public void setUpdateType(char updateType)
    {
        this.updateType = updateType;
    }

    public BinaryURBF getUrbf()
    {
        return urbf;
    }

    public void setUrbf(BinaryURBF urbf)
    {
        this.urbf = urbf;
    }

    public BinaryURBR getUrbr()
    {
        return urbr;
    }

    public void setUrbr(BinaryURBR urbr)
    {
        this.urbr = urbr;
    }

    public Metadata getMetadata()
    {
        return urbf.getMetadata();
    }
}
