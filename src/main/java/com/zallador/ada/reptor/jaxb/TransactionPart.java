package com.zallador.ada.reptor.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "event", "e", "c5", "lods", "urbs", "transactionEnd" })
@XmlRootElement(name = "TransactionPart")
public class TransactionPart {

    // Field access means JAXB reads and writes these fields directly and never uses the getters or
    // setters. Renaming a field leaves the XML unchanged, but changing a name= value or propOrder
    // changes the document format. Children are always written in the order Event, E, C5, LODS,
    // URBS, TransactionEnd.
    @XmlElement(name = "Event")
    protected List<Event> event;
    // E holds EventOptimized items in a list separate from Event, and is written after all Event
    // elements. When neither element appears in the input, both list fields stay null.
    @XmlElement(name = "E")
    protected List<EventOptimized> e;
    // C5, LODS, URBS and TransactionEnd occur at most once each and read back as null when their
    // element is absent.
    @XmlElement(name = "C5")
    protected C5 c5;
    @XmlElement(name = "LODS")
    protected LODS lods;
    @XmlElement(name = "URBS")
    protected URBS urbs;
    @XmlElement(name = "TransactionEnd")
    protected TransactionEnd transactionEnd;
    // Part and Id are declared required, while Sub, Origin, Prefix, Source and Target are
    // optional. Every attribute is held as a String with no parsing. The setters accept null, and
    // a null attribute is left out when marshalling.
    @XmlAttribute(name = "Part", required = true)
    protected String part;
    @XmlAttribute(name = "Id", required = true)
    protected String id;
    @XmlAttribute(name = "Sub")
    protected String sub;
    @XmlAttribute(name = "Origin")
    protected String origin;
    @XmlAttribute(name = "Prefix")
    protected String prefix;
    @XmlAttribute(name = "Source")
    protected String source;
    @XmlAttribute(name = "Target")
    protected String target;

    /**
     * Gets the value of the event property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the event property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getEvent().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Event }
     * 
     * 
     */
    public List<Event> getEvent() {
	// The list is created on first access, so callers never get null. A read alone is enough to
	// create an empty list, and an empty list marshals as no Event elements.
	if (event == null) {
	    event = new ArrayList<Event>();
	}
	return this.event;
    }

    /**
     * Gets the value of the e property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the e property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getE().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EventOptimized }
     * 
     * 
     */
    public List<EventOptimized> getE() {
	// Same lazy creation as getEvent: the first call turns a null field into an empty list, which
	// is then shared with the caller.
	if (e == null) {
	    e = new ArrayList<EventOptimized>();
	}
	return this.e;
    }

    /**
     * Gets the value of the c5 property.
     * 
     * @return possible object is {@link C5 }
     * 
     */
    public C5 getC5() {
	return c5;
    }

    /**
     * Sets the value of the c5 property.
     * 
     * @param value
     *            allowed object is {@link C5 }
     * 
     */
    public void setC5(C5 value) {
	this.c5 = value;
    }

    /**
     * Gets the value of the lods property.
     * 
     * @return possible object is {@link LODS }
     * 
     */
    public LODS getLODS() {
	return lods;
    }

    /**
     * Sets the value of the lods property.
     * 
     * @param value
     *            allowed object is {@link LODS }
     * 
     */
    public void setLODS(LODS value) {
	this.lods = value;
    }

    /**
     * Gets the value of the urbs property.
     * 
     * @return possible object is {@link URBS }
     * 
     */
    public URBS getURBS() {
	return urbs;
    }

    /**
     * Sets the value of the urbs property.
     * 
     * @param value
     *            allowed object is {@link URBS }
     * 
     */
    public void setURBS(URBS value) {
	this.urbs = value;
    }

    /**
     * Gets the value of the transactionEnd property.
     * 
     * @return possible object is {@link TransactionEnd }
     * 
     */
    public TransactionEnd getTransactionEnd() {
	return transactionEnd;
    }

    /**
     * Sets the value of the transactionEnd property.
     * 
     * @param value
     *            allowed object is {@link TransactionEnd }
     * 
     */
    public void setTransactionEnd(TransactionEnd value) {
	this.transactionEnd = value;
    }

    /**
     * Gets the value of the part property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPart() {
	return part;
    }

    /**
     * Sets the value of the part property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPart(String value) {
	this.part = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getId() {
	return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setId(String value) {
	this.id = value;
    }

    /**
     * Gets the value of the sub property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSub() {
	return sub;
    }

    /**
     * Sets the value of the sub property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSub(String value) {
	this.sub = value;
    }

    /**
     * Gets the value of the origin property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOrigin() {
	return origin;
    }

    /**
     * Sets the value of the origin property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setOrigin(String value) {
	this.origin = value;
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPrefix() {
	return prefix;
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPrefix(String value) {
	this.prefix = value;
    }

    /**
     * Gets the value of the source property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSource() {
	return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSource(String value) {
	this.source = value;
    }

    /**
     * Gets the value of the target property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTarget() {
	return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTarget(String value) {
	this.target = value;
    }

}
