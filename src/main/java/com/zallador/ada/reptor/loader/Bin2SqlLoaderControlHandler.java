/*
 * Shared base for loader-script writers: it holds the name-formatting flags and the target writer.
 * Subclasses emit text through streamWrite and streamWriteLn, format identifiers through
 * writeName, and finish with endOfProcessing, which flushes and closes the writer.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class Bin2SqlLoaderControlHandler 
{
    private boolean underscore = false;
    private boolean lowercase = false;
    private boolean muoccurence = false;
    private boolean compatiable23 = false;
    private boolean usestream = false;

    /**
     * Public and nullable; while it is null, streamWrite silently drops every write.
     */
    public OutputStreamWriter out = null;
    
    public void streamWrite(String line) throws Exception
	{
		// Null or empty text is ignored, but streamWriteLn("") still writes, because the newline
		// is appended before this check.
		if ((line == null) || (line.length() == 0))
			return;
        try
        {
			if (out != null)
			{
				out.write(line);
			}
        }
        catch (java.io.IOException e)
        {
			// Callers receive only a generic Exception with the message "I/O error.", without the
			// original IOException.
			throw new Exception("I/O error.");
        }
	}

	public void streamWriteLn(String line) throws Exception
	{
		streamWrite(line + Define.newLine);
	}
	
	/**
	 * Each emitted table or column name passes through this method, so the flag settings decide
	 * how identifiers appear in the output.
	 */
	public String writeName(String name) 
	{
		return lowercaseHyphenIfNeedAndSlash(name);
	}
	
    public boolean isUnderscore()
    {
        return this.underscore;
    }

    public void setUnderscore(boolean underscore)
    {
        this.underscore = underscore;
    }

    public boolean isLowercase()
    {
        return this.lowercase;
    }

    public void setLowercase(boolean lowercase)
    {
        this.lowercase = lowercase;
    }

    public boolean isMuoccurence()
    {
        return this.muoccurence;
    }

    public void setMuoccurence(boolean muoccurence)
    {
        this.muoccurence = muoccurence;
    }

    public boolean isCompatiable23()
    {
        return this.compatiable23;
    }

    public void setCompatiable23(boolean compatiable23)
    {
        this.compatiable23 = compatiable23;
    }

    public void setUseStream(boolean useStream) {this.usestream = useStream;}
	
    public boolean getUseStream() { return this.usestream;}
    
    /**
     * Hyphen conversion runs before lowercasing and only when underscore is set, while slash
     * conversion runs on every call regardless of the flags.
     */
    protected String lowercaseHyphenIfNeedAndSlash(String value)
    {
        if (isUnderscore())
        {
        	value = Define.hyphenToUnderscore(value);
        }
        if (isLowercase())
        {
        	if (value != null)
        		value = value.toLowerCase();
        }
		value = Define.slashToUnderscore(value);
        return value;
    }

	public void setPrefix(String prefix) {
	}

	public void setSubscription(String subscription) {
	}

	public void setOut(OutputStreamWriter st) { this.out = st;}
	
	/**
	 * Closes the writer, so nothing can be written after this call. Flush and close errors are
	 * rethrown as UncheckedIOException, and out must be set.
	 */
	protected void endOfProcessing() 
	{
		try
		{
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}
}
