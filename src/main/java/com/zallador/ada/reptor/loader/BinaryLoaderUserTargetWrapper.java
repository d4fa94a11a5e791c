/*
 * Lets a user-defined target stand in for a file-based data handler, turning each batch into one
 * transaction on the IUserTarget.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.adabas.targetadapter.sdk.AdabasObjectData;
import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class BinaryLoaderUserTargetWrapper implements IBinDataHandler
{
	private IUserTarget _target = null;
	
	public BinaryLoaderUserTargetWrapper(IUserTarget target)
	{
		_target = target;
	}

	@Override
	public void createData(ArrayList<AdabasObjectWrapper> objectList) throws Exception
	{
		// One id per batch, taken from the hex form of System.nanoTime; every record of the batch
		// is populated under it and committed once, even when the batch is empty.
		String transactionId = Long.toHexString(System.nanoTime());
			
		for(AdabasObjectWrapper aow : objectList)
		{
			_target.populate(new AdabasObjectData(transactionId,
					aow.getMetadata().getFileName(),
					aow.getMetadata().getSubscription(), 
					aow.getMetadata().getDatabaseNumber(), 
					aow.getMetadata().getFileNumber(), 
					aow.getAdabasObject(), 
					null));			
		}
		
		_target.commit(transactionId);	
	}
	
	@Override
	public void closeAllStreams()
	{
		// Exceptions from the target's close are dropped.
		try {_target.close();} catch (Exception e){}
	}

	/**
	 * This handler uses no writer, so the one passed in is ignored.
	 */
	@Override
	public void setOut(OutputStreamWriter out)
	{
	}

}
