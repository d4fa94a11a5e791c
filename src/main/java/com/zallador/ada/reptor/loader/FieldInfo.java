/*
 * Describes one field through plain string attributes; the name and length are fixed at
 * construction because their setters are private, while the other attributes and the real name can
 * change later.
 */
package com.zallador.ada.reptor.loader;

public class FieldInfo
{
	private String name;

	private String fmt;

	private String key;

	private String att;

	private String ei;

	private String gname;

	private String len;

	private String real_name;

	public FieldInfo(String name, String fmt, String att, String key, String ei, String gname)
	{
		// The six-argument form leaves the length null.
		this(name, fmt, att, key, ei, gname, null);
	}

	public FieldInfo(String name, String fmt, String att, String key, String ei, String gname, String length)
	{
		setName(name);
		setFmt(fmt);
		setAtt(att);
		setKey(key);
		setEi(ei);
		setGname(gname);
		setLen(length);
		// The real name starts as null until setRealName supplies it.
		this.real_name = null;
	}

	public String getLen()
	{
		return len;
	}

	private void setLen(String len)
	{
		this.len = len;
	}

	public String getName()
	{
		return name;
	}

	private void setName(String name)
	{
		this.name = name;
	}

	public String getFmt()
	{
		return fmt;
	}

	public void setFmt(String fmt)
	{
		this.fmt = fmt;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	@Override
	public String toString()
	{
		// Shows only the name, e.g. FieldType CITY.
		return "FieldType " + getName();
	}

	public String getAtt()
	{
		return att;
	}

	public void setAtt(String att)
	{
		this.att = att;
	}

	public String getEi()
	{
		return ei;
	}

	public void setEi(String ei)
	{
		this.ei = ei;
	}

	public String getGname()
	{
		return gname;
	}

	public void setGname(String gname)
	{
		this.gname = gname;
	}

	public void setRealName(String name)
	{
		this.real_name = name;
	}

	public String getRealName()
	{
		return this.real_name;
	}

}
