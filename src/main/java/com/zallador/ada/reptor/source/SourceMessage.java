/*
 * Carries one message received from a source with its control flags and timing data. The payload
 * is held as bytes and/or text, with a length that setByteMessage keeps in step; the stripped,
 * commit, rollback and out-message flags can only be switched on. Named byte blocks go into a
 * SourceEabMessage created on the first addEabInfo call. The copy constructor carries over only
 * timing, thread name, type flags and the block collection.
 */
package com.zallador.ada.reptor.source;

/**
 * class used to indicate that the source service should be committed or rolled
 * back. The message may be null.
 */
public class SourceMessage
{
    protected byte[]      bMessage;
    protected String      sMessage;
    protected boolean     bNextMessage;
    protected int         length;
    protected long        seq;
    protected long        time;
    protected long        waitTime;

    protected boolean     forceCommit = false;
    protected boolean     bTypeCommit;
    protected boolean     bTypeRollBack;
    protected boolean bTypeOutMsg;
    protected byte[] bReplyMsg;

    protected boolean     bEndTransaction;
    protected boolean     bDbRetry;

    protected String      sSourceName;
    protected String      sTargetName;
    protected boolean     bMsgStripped;
    protected boolean	  bMsgEAB;
    protected boolean	  bMsgSCM;
    protected boolean	  bMsgADA;
    /**
     * Null until addEabInfo is first called.
     */
    protected SourceEabMessage eabObject;
    /**
     * A blank space until set.
     */
    protected char		  cMsgType;
    
    /**
     * Public timing fields, zero until assigned; the copy constructor carries them over.
     */
    public long           lReceiveFromQueueBefore;
    public long           lReceiveFromQueueAfter;
    public long           lRemoveFromPrefetch;
    public long           lCommittedTime;
    public String         sThreadName;

    public SourceMessage()
    {
        lReceiveFromQueueBefore = 0;
        lReceiveFromQueueAfter  = 0;
        lRemoveFromPrefetch     = 0;
        lCommittedTime          = 0;
        sThreadName             = null;
        bMsgEAB					= false;
        bMsgSCM					= false;
        bMsgADA					= false;
        eabObject				= null;
        cMsgType				= ' ';
    }
    
    /**
     * Payload, length, seq, names and commit flags start at their defaults rather than being
     * copied. The EAB collection is shared by reference once it exists, so later addEabInfo calls
     * on either message add to the same collection.
     */
    public SourceMessage(SourceMessage s)
    {
        lReceiveFromQueueBefore = s.lReceiveFromQueueBefore;
        lReceiveFromQueueAfter  = s.lReceiveFromQueueAfter;
        lRemoveFromPrefetch     = s.lRemoveFromPrefetch;
        lCommittedTime          = s.lCommittedTime;
        sThreadName             = s.sThreadName;
        bMsgEAB                 = s.bMsgEAB;
        bMsgADA  				= s.bMsgADA;
        bMsgSCM					= s.bMsgSCM;
        eabObject               = s.eabObject;
        cMsgType                = s.cMsgType;
    }
    
    public boolean isMsgStripped()
    {
		return bMsgStripped;
	}

	public void setMsgStripped()
	{
		this.bMsgStripped = true;
    }
    
	
    public boolean IsMsgEAB() {
		return bMsgEAB;
	}

	public void setbMsgEAB(boolean bMsgEAB) {
		this.bMsgEAB = bMsgEAB;
	}


	public boolean isMsgADA() {
		return bMsgADA;
	}

	public void setMsgADA(boolean bMsgADA) {
		this.bMsgADA = bMsgADA;
	}

	   
    public char getcMsgType() {
		return cMsgType;
	}

	public void setcMsgType(char cMsgType) {
		this.cMsgType = cMsgType;
	}

	
	public boolean isbMsgSCM() {
		return bMsgSCM;
	}

	public void setbMsgSCM(boolean bMsgSCM) {
		this.bMsgSCM = bMsgSCM;
	}


	/**
	 * Creates the collection on first use, so getEabObject returns null until a block is added.
	 */
	public void addEabInfo(String name, byte[] data)
	{
		if (eabObject == null)
		{
			eabObject = new SourceEabMessage();
		}
		eabObject.addEabInfo(name, data);
	}
	
	public SourceEabMessage getEabObject()
	{
		return eabObject;
	}
	
	 public void setReplyMsg(byte[] replyMsg)
	{
		bReplyMsg = replyMsg;
	}

	public byte[] getReplyMsg()
	{
		return bReplyMsg;
	}
	
	public boolean isTypeCommit()
    {
        return bTypeCommit;
    }

    public void setTypeCommit()
    {
        this.bTypeCommit = true;
    }

    public boolean isTypeRollBack()
    {
        return bTypeRollBack;
    }

    public void setTypeRollBack()
    {
        this.bTypeRollBack = true;
    }

    public boolean isTypeOutMsg()
    {
        return bTypeOutMsg;
    }

    public void setTypeOutMsg()
    {
        this.bTypeOutMsg = true;
    }

    public void setEndTransaction(boolean value)
    {
        this.bEndTransaction = value; 
    }

    public boolean getEndTransaction()
    {
        return this.bEndTransaction;
    }

    public boolean isForceCommit()
    {
        return forceCommit;
    }

    public void setForceCommit(boolean forceCommit)
    {
        this.forceCommit = forceCommit;
    }

    public long getSeq()
    {
        return seq;
    }

    public void setSeq(long seq)
    {
        this.seq = seq;
    }

    /**
     * This method gets the message from the buffer.
     * 
     * @return byte[] The message buffer.
     */
    public byte[] getByteMessage()
    {

        return bMessage;
    }
    
    /**
     * Keeps length in step: a 10-byte array sets it to 10 and null sets 0.
     */
    public void setByteMessage(byte[] bMessage)
    {
        this.bMessage = bMessage;
        if (this.bMessage != null)
        {
            this.length = this.bMessage.length;
        }
        else
        {
            this.length = 0;
        }
    }

    public String getMessage()
    {

        return sMessage;
    }

    public void setMessage(String msg)
    {

        sMessage = msg;
    }

    public boolean hasNextMessage()
    {
        return bNextMessage;
    }

    public void setNextMessage(boolean b)
    {
        this.bNextMessage = b;
    }

    /**
     * Sets length independently of bMessage; a later setByteMessage call replaces it.
     */
    public void setMessageLength(int i)
    {
        length = i;
    }

    public int getMessageLength()
    {

        return length;
    }

    public void setTime(long time)
    {

        this.time = time;
    }

    public long getTime()
    {

        return time;
    }

    public void setWaitTime(long time)
    {

        waitTime = time;
    }

    public long getWaitTime()
    {

        return waitTime;
    }
    
    public void setDbRetry(boolean value)
    {
        this.bDbRetry = value;
    }

    public boolean getDbRetry()
    {
        return this.bDbRetry;
    }

    public void setSourceName(String value)
    {
        sSourceName = value;
    }

    public String getSourceName()
    {
        return sSourceName;
    }
    
    public void setTargetName(String value)
    {
        sTargetName = value;
    }

    public String getTargetName()
    {
        return sTargetName;
    }
  
    /**
     * Shows only the ADA flag, next-message flag, length and text message; the byte payload is not
     * printed, and a null text prints as null inside the brackets.
     */
    @Override
    public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("SourceMessage bMsgADA:").append(bMsgADA?"true":"false");
    	sb.append(", bNextMessage:").append(bNextMessage?"true":"false");
    	sb.append(", length:").append(length);
    	sb.append(", [").append(sMessage).append("]");
           	
    	return sb.toString();
    }
}
