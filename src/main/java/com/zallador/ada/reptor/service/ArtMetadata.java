/*
 * Binds a TransactionPart XML element to Java objects through JAXB annotations. The root holds one
 * Event, one TransactionEnd and five attributes; Event holds an ordered mix of Field and Alias
 * children; TransactionEnd carries its text and its attributes. Every class uses field access, so
 * JAXB reads and writes the annotated fields directly, and the getters and setters serve only Java
 * callers. Numeric attributes are typed Byte, Short, Integer or Float, so their text must parse
 * into those ranges, while the other attributes stay raw strings.
 */
package com.zallador.ada.reptor.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * propOrder makes marshalled output put Event before TransactionEnd; the empty type name makes the
 * type anonymous in a generated schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"event"	, "transactionEnd"})
@XmlRootElement(name = "TransactionPart")
public class ArtMetadata {
	 // required=true marks both elements as mandatory in a generated schema; without schema
	 // validation, a document lacking one unmarshals with the field left null.
	 @XmlElement(name = "Event", required = true)
	 protected Event event;
	    @XmlElement(name = "TransactionEnd", required = true)
	    protected TransactionEnd transactionEnd;
	    // Byte limits Part to -128..127, so a part number such as 200 does not fit this field.
	    @XmlAttribute(name = "Part")
	    protected Byte part;
	    @XmlAttribute(name = "Id")
	    protected String id;
	    @XmlAttribute(name = "Sub")
	    protected String sub;
	    @XmlAttribute(name = "Origin")
	    protected String origin;
	    @XmlAttribute(name = "Prefix")
	    protected String prefix;
	    
	 
	    public Event getEvent() {
	        return event;
	    }

	    public void setEvent(Event value) {
	        this.event = value;
	    }

	    public TransactionEnd getTransactionEnd() {
	        return transactionEnd;
	    }

	    public void setTransactionEnd(TransactionEnd value) {
	        this.transactionEnd = value;
	    }

	    public Byte getPart() {
	        return part;
	    }
	
	    public void setPart(Byte value) {
	        this.part = value;
	    }

	    public String getId() {
	        return id;
	    }
		
	    public void setId(String value) {
	        this.id = value;
	    }

	    public String getSub() {
	        return sub;
	    }

	    public void setSub(String value) {
	        this.sub = value;
	    }
	    public String getOrigin() {
	        return origin;
	    }

	    public void setOrigin(String value) {
	        this.origin = value;
	    }

	    public String getPrefix() {
	        return prefix;
	    }

	    public void setPrefix(String value) {
	        this.prefix = value;
	    }
	    
	    // Event carries four attributes and one mixed child list, and only Field and Alias
	    // children are bound into that list.
	    @XmlAccessorType(XmlAccessType.FIELD)
	    @XmlType(name = "", propOrder = {"fieldOrAlias"	})
	    public static class Event {
	    	// Each Field child becomes a Field and each Alias child an Alias, all in one list in
	    	// document order; for <Field name="A">1</Field><Alias name="B">x</Alias> the list is
	    	// [Field, Alias], so readers must test each entry with instanceof.
	    	@XmlElements({
	    		@XmlElement(name = "Field", type = Field.class),
	    		@XmlElement(name = "Alias", type = Alias.class)
	    		})
	        protected List<Object> fieldOrAlias;
	    	@XmlAttribute(name = "File")
	        protected String file;
	    	@XmlAttribute(name = "Op")
	        protected String op;
	    	// Attribute names are case-sensitive: this one is bound as lowercase "time", unlike
	    	// the capitalised File, Op and FNR.
	    	@XmlAttribute(name = "time")
	        protected String time;
	    	@XmlAttribute(name = "FNR")
	        protected Byte fnr;
	    	
	    	// There is no setter for the list; the getter creates it on the first call and returns
	    	// the live list, so callers add entries through it, and a missing list reads as empty
	    	// rather than null.
	    	public List<Object> getFieldOrAlias() {
	            if (fieldOrAlias == null) {
	                fieldOrAlias = new ArrayList<Object>();
	            }
	            
	            return this.fieldOrAlias;
	        }
	    	public String getFile() {
		        return file;
		    }
	    	 public void setFile(String value) {
	 	        this.file = value;
	 	    }
	    	public String getOp() {
		        return op;
		    }
	    	 public void setOp(String value) {
	  	        this.op = value;
	  	    }
	    	public String getTime() {
			        return time;
			    }
	    	 public void setTime(String value) {
	   	        this.time = value;
	     	    }
	    	 public Byte getFNR() {
	 	        return fnr;
	 	    }
	     	
	     public void setFNR(Byte value) {
	           this.fnr = value;
	       }
	     
	     
	    	
	    	// Field maps one Field element: its text content goes to value, and everything else
	    	// comes from lowercase attributes.
	    	@XmlAccessorType(XmlAccessType.FIELD)
	        @XmlType(name = "", propOrder = {
	            "value"
	        })
	     public static class Field {	
	    		 @XmlValue
	    		  protected String value;
	    		 @XmlAttribute(name = "name")
	    	       protected String name;
	    		 @XmlAttribute(name = "fmt")
	    	       protected String fmt;
	    		 // len and prc are Byte, so values above 127 do not fit; ei below is Integer and
	    		 // has the full int range.
	    		 @XmlAttribute(name = "len")
	    	       protected Byte len;
	    		 @XmlAttribute(name = "prc")
	    	       protected Byte prc;
	    		 @XmlAttribute(name = "ei")
	    	       protected Integer ei;
	    		 @XmlAttribute(name = "att")
	    	       protected String att;
	    	    @XmlAttribute(name = "gname")
	    	       protected String gname;
	    	    @XmlAttribute(name = "key")
	    	       protected String key;
	    	    @XmlAttribute(name = "sn")
	    	       protected String sn;
	    	    
	    	   public String getValue() {
	 	        return value;
	 	    	}
	    	   public void setValue(String value) {
		 	       this.value = value;
		 	    	}
	    		
	    	   public String getName() {
		 	        return name;
		 	    	}
		     	
		     public void setName(String value) {
		           this.name = value;
		       }
		     public String getFmt() {
		 	        return fmt;
		 	    	}
		     	
		     public void setFmt(String value) {
		           this.fmt = value;
		       }
		     public Byte getLen() {
		 	        return len;
		 	    	}
		     	
		     public void setLen(Byte value) {
		           this.len = value;
		       }
		     public Byte getPrc() {
		 	        return prc;
		 	    	}
		     	
		     public void setPrc(Byte value) {
		           this.prc = value;
		       }
		     public Integer getEi() {
		 	        return ei;
		 	    	}
		     	
		     public void setEi(Integer value) {
		           this.ei = value;
		       }
		     public String getAtt() {
			 	        return att;
			 	    	}
			     	
			     public void setAtt(String value) {
			           this.att = value;
			       }
			     public String getGname() {
		 	        return gname;
			    	}
			     public void setGname(String value) {
		           this.gname = value;
			       }
			     public String getKey() {
		 	        return key;
			    	}
			     public void setKey(String value) {
		           this.key = value;
			       }
			   
			     public void setSn(String value) {
		           this.sn = value;
			       }
			     public String getSn() {
			 	        return sn;
				    	}
		     
		     
	    	}
		     // Alias keeps only the text, name, ei and sn of an Alias element; it shares no base
		     // type with Field, which is why the Event list is typed Object.
		     @XmlAccessorType(XmlAccessType.FIELD)
		        @XmlType(name = "", propOrder = {
		            "value"
		        })
		     public static class Alias {
		    	 @XmlValue
		          protected String value;
		    	 @XmlAttribute(name = "name")
		         protected String name;
		    	 @XmlAttribute(name = "ei")
		         protected Integer ei;
		    		@XmlAttribute(name = "sn")
		    	       protected String sn;
		    	 public String getValue() {
	 				        return value;
	 				    	}
	    	     public void setValue(String value) {
			 			       this.value = value;
			 			    	}
		    	 public String getName() {
			 			        return name;
			 			    	}
			 	     public void setName(String value) {
			 			           this.name = value;
			 			       }
			 	     public Integer getEi() {
			 			 	        return ei;
			 			 	    	}
			 	     	
			 	     public void setEi(Integer value) {
			 			           this.ei = value;
			 			       }
			 	     public void setSn(String value) {
				 			           this.sn = value;
				 			       }
				 	     public String getSn() {
				 			 	        return sn;
				 			 	    	}
		     	
		     }
	    	
	    	
	    	
	     
	    }
	    // TransactionEnd pairs the element's text content with four attributes; Committed and Sent
	    // stay strings, so no format is checked when they are read.
	    @XmlAccessorType(XmlAccessType.FIELD)
	    @XmlType(name = "", propOrder = {
	           "value" 
	       })
	   public static class TransactionEnd {
		   @XmlValue
		   protected String value;
		   @XmlAttribute(name = "Committed")
		   protected String committed;
		   @XmlAttribute(name = "Sent")
		   protected String sent;
		   // Version parses as a Float, so "1.5" arrives as 1.5f; DBID is a Short, limited to
		   // -32768..32767.
		   @XmlAttribute(name = "Version")
		   protected Float version;
		   @XmlAttribute(name = "DBID")
		   protected Short dbid;
		   
		   public String getValue() {
		        return value;
		    	}
	   	   public void setValue(String value) {
	 	       this.value = value;
	 	    	}
	    
		   public String getCommitted() {
		        return committed;
		    	}
	   	   public void setCommitted(String value) {
	 	       this.committed = value;
	 	    	}
	   	   
	   	   public String getSent() {
			        return sent;
			    	}
		   	   public void setSent(String value) {
		 	       this.sent = value;
		 	    	}
		   	   public Float getVersion() {
				        return version;
				    	}
			   	   public void setVersion(Float value) {
			 	       this.version = value;
			 	    	}
			   	   public Short getDBID() {
					        return dbid;
					    	}
				   	   public void setDBID(Short value) {
				 	       this.dbid = value;
				 	    	}
	   }
}
