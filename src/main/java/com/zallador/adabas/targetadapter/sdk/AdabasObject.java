package com.zallador.adabas.targetadapter.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One Adabas record as field name to value, in the order the fields were put. A value is a
 * scalar, an ArrayList of values for a multiple-value field, an ArrayList of AdabasObject for a
 * periodic group, or null.
 */
public class AdabasObject
{
    private LinkedHashMap<String, Object> _values = new LinkedHashMap<String, Object>();

    public static AdabasObject newObject()
    {
        return new AdabasObject();
    }

    public void putValue(String name, Object value)
    {
        _values.put(name, value);
    }

    /**
     * Null both for a missing field and for a field put with null.
     */
    public Object evaluateValue(String name)
    {
        return _values.get(name);
    }

    /**
     * A copy, so callers may put values while walking it.
     */
    public List<String> getKeyList()
    {
        return new ArrayList<String>(_values.keySet());
    }

    public Collection<String> getKeys()
    {
        return _values.keySet();
    }

    @Override
    public String toString()
    {
        return _values.toString();
    }
}
