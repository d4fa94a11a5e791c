package com.zallador.ada.reptor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="Op" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="DBID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="FNR" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="State" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Sub" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="File" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Value" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "C5")
public class C5 {

    /**
     * C5 is a root element with an anonymous type, so it can be marshalled on its own without a
     * wrapper. Fields are bound directly, so the accessors below serve callers only, and any check
     * put in a setter is skipped when a document is read.
     */
    @XmlAttribute(name = "Op", required = true)
    protected String op;
    /**
     * Every attribute here is kept as text, so DBID and FNR are not parsed or range-checked.
     * Callers that need numbers must convert them and handle bad input themselves.
     */
    @XmlAttribute(name = "DBID", required = true)
    protected String dbid;
    @XmlAttribute(name = "FNR", required = true)
    protected String fnr;
    @XmlAttribute(name = "State", required = true)
    protected String state;
    /**
     * Sub, like the other required attributes, is enforced only when the unmarshaller validates
     * against a schema; otherwise an absent attribute leaves its field null.
     */
    @XmlAttribute(name = "Sub", required = true)
    protected String sub;
    @XmlAttribute(name = "File", required = true)
    protected String file;
    /**
     * This is the only optional attribute. It is null when absent and is dropped from the output
     * when null, rather than written as an empty string.
     */
    @XmlAttribute(name = "Value")
    protected String value;

    /**
     * Gets the value of the op property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getOp() {
        return op;
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setOp(String value) {
        this.op = value;
    }

    /**
     * Gets the value of the dbid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDBID() {
        // The accessor names follow the attribute names, but the binding comes from the field
        // annotation. Renaming these methods does not change the XML.
        return dbid;
    }

    /**
     * Sets the value of the dbid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDBID(String value) {
        this.dbid = value;
    }

    /**
     * Gets the value of the fnr property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFNR() {
        return fnr;
    }

    /**
     * Sets the value of the fnr property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFNR(String value) {
        this.fnr = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setState(String value) {
        this.state = value;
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
     * Gets the value of the file property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFile() {
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFile(String value) {
        this.file = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

}
