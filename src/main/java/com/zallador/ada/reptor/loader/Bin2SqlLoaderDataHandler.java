package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.util.Define;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles creation of the data file and writes the actual data.
 */
public abstract class Bin2SqlLoaderDataHandler
{
  // output stream writer
  private OutputStreamWriter out = null;
  // control file handler
  protected IBinControlHandler controlHandler;

	/**
	 * write to stream
	 * 
	 * @param line
	 *        line of text to stream
	 * @throws Exception
	 *         I/O error
	 */
	public void streamWrite(String line) throws Exception
	{
		// Null or empty text is skipped. streamWriteLn always appends a newline, so its calls are
		// never skipped.
		if (line == null || line.length() == 0)
			return;

		try
		{
			// Writes are dropped without error while no writer is set.
			if (out != null)
				out.write(line);
		}
		catch (IOException e)
		{
			// The IOException is replaced and its cause is not kept.
			throw new Exception("I/O error.");
		}
	}
	
	/**
	 * write a single character to stream
	 * 
	 * @param line
	 *        character to stream
	 * @throws Exception
	 *         I/O error
	 */
	public void streamInt(int line) throws Exception
	{
		try
		{
			if (out != null)
				out.write(line);
		}
		catch (IOException e)
		{
			throw new Exception("I/O error.");
		}
	}

	/**
	 * double the double quote characters in the given string
	 * 
	 * @param v
	 *        string to escape
	 * @throws Exception
	 *         error on escaping double quote characters
	 */
	public String writeValue (String v) throws Exception
	{
		// v must be non-null. If it has no quote, the same string comes back; a"b becomes a""b.
		if(v.indexOf('"') == -1)
			return v;
		
		StringBuffer sb = new StringBuffer();
		
		for(int j = 0; j < v.length(); j++)
		{
			char c = v.charAt(j);
			if(c == '"')
				sb.append("\"\"");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Do whatever makes sense with the field's value before writing it
	 * to disk
	 *   
	 * @param value field value
	 * @param metadata 
	 * 
	 * @return String 'formatted' value
	 */
  protected String formatFieldValue(Object value, MetadataField metadata)
	{
		// Base format: integers as digits, dates as yyyy/MM/dd, null as an empty field. The
		// metadata argument is not used here.
		if (value instanceof Integer || value instanceof Long)
		{
			return value.toString();
		}
		else if (value instanceof Date)
		{
			SimpleDateFormat _format_date = new SimpleDateFormat("yyyy/MM/dd"); 
			return _format_date.format((Date) value);
		}
		else
		{
			return (value == null) ? "" : value.toString();
		}
	}
 
 
  
  
	/**
	 * write to given buffer
	 * 
	 * @param sb
	 *        buffer to write line of text to
	 * @param line
	 *        line of text to add to buffer
	 * @throws Exception
	 *         buffer I/O error
	 */
	public void bufferStreamWrite(StringBuffer sb, String line) throws Exception
	{
		if (line == null || line.length() == 0)
			return;

		try
		{
			sb.append(line);
		}
		catch (Exception e)
		{
			throw new Exception("Buffer I/O error.");
		}
	}

	/**
	 * write to stream followed by a newline
	 * 
	 * @param line
	 *        line of text to stream
	 * @throws Exception
	 *         I/O error
	 */
	public void streamWriteLn(String line) throws Exception
	{
		streamWrite(line + Define.newLine);
	}

	/**
	 * close output stream writer
	 */
	public void closeAllStreams()
	{
		// close output stream writer
		if (out != null)
		{
			try
			{
				// Flush and close errors are ignored, and out is cleared regardless, so later
				// writes are dropped until setOut is called again.
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
			  // do nothing
			}
			finally
      {
        out = null;
      }
		}
	}

	/**
	 * @param out the out to set
	 */
	public void setOut(OutputStreamWriter out)
	{
		// The previous writer is not closed; the owner of the stream map closes them.
		this.out = out;
	}

}
