/*
 * Holds one record's context for the IUserTarget operations: a transaction id, file name,
 * subscription, database and file numbers, and two AdabasObject values, adabasObject and
 * beforeObject. The constructor sets all seven fields. Every field except the transaction id can
 * be replaced later through a setter, so one instance can be changed and reused. toString prints
 * only the identifying fields.
 */
package com.zallador.adabas.targetadapter.sdk;

public class AdabasObjectData 
{
    private String _fileName;
    private String _subscription;
    private int _databaseNumber;
    private int _fileNumber;
    private AdabasObject _adabasObject;
    private AdabasObject _beforeObject;
    /**
     * Set only in the constructor and has no setter, so it stays fixed for the object's life.
     */
    private String _transactionId;

	/**
	 * Stores each argument as given, with no null checks and no range check on the two numbers.
	 */
	public AdabasObjectData (String transactionId, String fileName, String subscription, 
		int databaseNumber, int fileNumber,
		AdabasObject adabasObject, AdabasObject beforeObject)
	{
	    this._transactionId = transactionId;
		this._fileName = fileName;
        this._subscription = subscription;
        this._databaseNumber = databaseNumber;
        this._fileNumber = fileNumber;
        this._adabasObject = adabasObject;
        this._beforeObject = beforeObject;
    }

    public String getTransactionId() 
    {
        return _transactionId;
    }

	
	public String getFileName() { 
		return _fileName; 
	}

	public void setFileName(String fileName) { 
		this._fileName = fileName; 
	}
	
	public String getSubscription() { 
		return _subscription; 	
	}
	
	public void setSubscription(String subscription) { 
		this._subscription = subscription; 	
	}

	public int getFileNumber() { 
		return this._fileNumber;
	}

	public void setFileNumber(int fileNumber) { 
		this._fileNumber = fileNumber;
	}

	public int getDatabaseNumber() { 
		return this._databaseNumber;
	}

	public void setDatabaseNumber(int databaseNumber) { 
		this._databaseNumber = databaseNumber;
	}

	public AdabasObject getAdabasObject() { 
		return this._adabasObject;
	}

	public void setAdabasObject(AdabasObject adabasObject) { 
		this._adabasObject = adabasObject;
	}

	public AdabasObject getBeforeObject() { 
		return this._beforeObject;
	}

	public void setBeforeObject(AdabasObject beforeObject) { 
		this._beforeObject = beforeObject;
	}

    @Override
    public String toString() {
        // Labels the transaction id as commitId and leaves out both AdabasObject values, so two
        // records differing only in those values print the same.
        return "AdabasObjectData [commitId=" + this._transactionId + ", fileName=" + this._fileName + ", subscription=" + this._subscription + ", databaseNumber=" + this._databaseNumber + ", fileNumber=" + this._fileNumber + "]";
    }

    
}
