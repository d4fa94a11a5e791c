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
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Field" type="{}FieldAttribute" maxOccurs="unbounded"/>
 *         &lt;element name="Alias" type="{}AliasAttribute" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Row" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="File" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ISN" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Op" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Time" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="FNR" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Resend" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fi" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Response" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="C" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field", "alias" })
@XmlRootElement(name = "Event")
public class Event {

    // Event is a root element, so it can be marshalled directly. Field is listed first in
    // propOrder, so Field elements are always written before any Alias elements, whatever order
    // callers fill the lists in. An empty list writes no Field element at all.
    @XmlElement(name = "Field", required = true)
    protected List<FieldAttribute> field;
    // The propOrder entries name these Java fields, so renaming field or alias without updating
    // propOrder makes JAXB context creation fail. With no Alias elements on input, this field can
    // stay null until getAlias is called.
    @XmlElement(name = "Alias")
    protected List<AliasAttribute> alias;
    // All attributes are plain strings, so Row, ISN, Time and the rest are carried as text without
    // parsing. A missing attribute reads back as null and a null one is omitted on output.
    @XmlAttribute(name = "Row")
    protected String row;
    @XmlAttribute(name = "File")
    protected String file;
    @XmlAttribute(name = "ISN")
    protected String isn;
    // Op is the only required attribute. It is checked only when the unmarshaller validates;
    // otherwise a missing Op leaves this null.
    @XmlAttribute(name = "Op", required = true)
    protected String op;
    @XmlAttribute(name = "Time")
    protected String time;
    @XmlAttribute(name = "FNR")
    protected String fnr;
    @XmlAttribute(name = "Resend")
    protected String resend;
    @XmlAttribute(name = "fi")
    protected String fi;
    @XmlAttribute(name = "Response")
    protected String response;
    @XmlAttribute(name = "C")
    protected String c;

    /**
     * Gets the value of the field property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the field property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getField().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FieldAttribute }
     * 
     * 
     * @return possible object is {@link FieldAttribute }
     * 
     */
    public List<FieldAttribute> getField() {
        // Lazy creation means this getter never returns null. An event built in code with no
        // fields still hands back a non-null, empty list.
        if (field == null) {
            field = new ArrayList<FieldAttribute>();
        }
        return this.field;
    }

    /**
     * Gets the value of the alias property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the alias property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getAlias().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AliasAttribute }
     * 
     * 
     * @return possible object is {@link AliasAttribute }
     * 
     */
    public List<AliasAttribute> getAlias() {
        // Same lazy creation as getField. Calling this on an unmarshalled event without aliases
        // replaces the null field with an empty list, which marshals to nothing.
        if (alias == null) {
            alias = new ArrayList<AliasAttribute>();
        }
        return this.alias;
    }

    /**
     * Gets the value of the row property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRow() {
        return row;
    }

    /**
     * Sets the value of the row property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRow(String value) {
        this.row = value;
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
     * Gets the value of the isn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getISN() {
        return isn;
    }

    /**
     * Sets the value of the isn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setISN(String value) {
        this.isn = value;
    }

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
     * Gets the value of the time property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTime() {
        return time;
    }

    /**
     * Sets the value of the time property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTime(String value) {
        this.time = value;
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
     * Gets the value of the resend property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getResend() {
        return resend;
    }

    /**
     * Sets the value of the resend property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setResend(String value) {
        this.resend = value;
    }

    /**
     * Gets the value of the fi property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFi() {
        return fi;
    }

    /**
     * Sets the value of the fi property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFi(String value) {
        this.fi = value;
    }

    /**
     * Gets the value of the response property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setResponse(String value) {
        this.response = value;
    }

    /**
     * Gets the value of the c property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getC() {
        return c;
    }

    /**
     * Sets the value of the c property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setC(String value) {
        this.c = value;
    }

}
