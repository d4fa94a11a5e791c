/*
 * Carries the outcome of one operation from thread to thread: an exception and message, retry,
 * commit, print and stop flags, source and target names, the source messages gathered for it, and
 * public timing fields. A sender fills it through the setters, or marks success with
 * setNormalCompletetion, and the receiver reads the same fields back.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.source.SourceMessage;

import java.util.ArrayList;

/********************************************************************************
 * Operation message to be passed betwen threads.
 *
 */
public class OpMsg
{
	private Exception 				exception = null;
	private String 					message = null;
	private boolean 				retry = false;
	private boolean 				printOut = false;
	private boolean 				commit = false;
	private boolean 				stop = false;

	private String 					sSourceName = null;
	private String 					sTargetName = null;
	/**
	 * Created on the first setSourceMessage call and null until then; it only grows.
	 */
	private ArrayList<SourceMessage>	sourceMessageList = null;
	

	/**
	 * Public and written directly; they have no accessors.
	 */
	public long						lSendToSoapBefore = 0L;
	public long						lSendToSoapAfter = 0L;
	public long						jdbcTime = 0L;
	public String					sThreadName = null;


	/*
	 * Set the next source message to be processed. Add to list not overwrite.
	 */
	public void	setSourceMessage( ArrayList<SourceMessage> sourceMessageList)
	{
		// Both branches append the whole argument, and an empty list still creates the internal
		// list. The argument must not be null.
		if ( sourceMessageList.size() == 1 )
		{
			if ( this.sourceMessageList == null )
			{
				this.sourceMessageList = new ArrayList<SourceMessage>();
			}
			this.sourceMessageList.add( sourceMessageList.get(0));
		}
		else
		{
			if ( this.sourceMessageList == null )
			{
				this.sourceMessageList = new ArrayList<SourceMessage>();
			}
			this.sourceMessageList.addAll( sourceMessageList);			
		}
	}

	/**
	 * Marks success: commit is set, and retry, printOut and stop are cleared. The exception,
	 * message and source messages are left as they were.
	 */
	public void setNormalCompletetion()
	{
		this.retry = false;
		this.commit = true;
		this.printOut = false;
		this.stop = false;
	}
	
	public boolean isStop()
	{
		return(stop);
	}
	public void		setStop( boolean stop)
	{
		this.stop = stop; 
	}

	public boolean getCommit()
	{
		return(commit);
	}
	public void		setCommit( boolean commit)
	{
		this.commit = commit; 
	}

	public boolean getPrintOut()
	{
		return(printOut);
	}
	public void		setPrintOut( boolean printOut)
	{
		this.printOut = printOut; 
	}

	public Exception 				getException(){ return(exception);}
	public void 						setException( Exception exception){ this.exception = exception;}

	public String 					getMessage(){ return(message);}
	public void 						setMessage( String message){ this.message = message;}

	public boolean 					getRetry(){ return(retry);}
	public void 						setRetry( boolean retry){ this.retry = retry;}
	
	public void						setSourceName( String value) { this.sSourceName = value;}
	public String					getSourceName() { return(this.sSourceName);}
	
	public void 					setTargetName( String value) { this.sTargetName = value;}
	public String					getTargetName() { return(this.sTargetName);}
}
