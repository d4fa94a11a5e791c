/*
 * Holds one field-value occurrence, with its ei, value, two integer indexes, att and gname, and
 * links such occurrences into a singly linked chain through next. The constructor fills every
 * field through the public setters, and callers grow or relink the chain with setNext.
 */
package com.zallador.ada.reptor.loader;

//Class to hold multiple field reference to an EI.
//one FieldValue object for each occurance of a specific
//Field:Value pair.

public class FieldValue 
{ 
    private String   ei      ;
    private String   value   ;
    private int      index   ;
    private int      index2  ;
    private String   att     ;

    private String   gname   ;

    /**
     * Null marks the last node, so a newly built FieldValue always starts as a chain of one.
     */
    private FieldValue next = null ;

    /**
     * The name argument is stored as ei; no field called name exists.
     */
    public FieldValue(String name, String value, int index, int index2, String att, String gname)
    {
        setEi   (name);
        setValue(value);
        setIndex(index);
        setIndex2(index2);
        setAtt(att);
        setGname(gname);
    }

    public String getEi ()            {  return ei;                     }
    public void   setEi (String name) {        ei = name;               }
    public String getValue()          {  return value;                  }
    public void   setValue(String v)  {  value = v;                     }
    public int getIndex()             {  return index;                  }
    public void setIndex(int index)   {   this.index = index;           }
    public String getAtt()            {   return att;                   }
    public void setAtt(String att)    {   this.att = att;               }
    public FieldValue getNext()       {   return next;                  }
    public void setNext(FieldValue n) {   next = n;                     }
    public int getIndex2()            {   return index2;                }
    public void setIndex2(int index2) {   this.index2 = index2;         }
    public String getGname()          {   return gname;                 }
    public void setGname(String gname){    this.gname = gname;          }

    @Override
    public String toString()
    {
        // Concatenating next calls its toString in turn, so the text nests every following node
        // and ends with next=null.
        return "FieldValue [ei=" + ei + ", value=" + value + ", index=" + index + ", index2=" + index2 + ", att=" + att + ", gname=" + gname + ", next=" + next + "]";
    }

};
