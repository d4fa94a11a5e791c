package com.zallador.ada.reptor.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EventOptimized complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="EventOptimized">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="F" type="{}FieldAttributeOptimized" maxOccurs="unbounded"/>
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
@XmlType(name = "EventOptimized", propOrder = { "f" })
public class EventOptimized {

    // EventOptimized has a named type but no root element annotation, so marshalling one on its
    // own needs the JAXBElement from ObjectFactory.createE. Its only child list is F, and unlike
    // Event there is no Alias list. propOrder names this field f, so a rename must be made there
    // too.
    @XmlElement(name = "F", required = true)
    protected List<FieldAttributeOptimized> f;
    // The attribute set matches Event's name for name, so copying between the two maps attribute
    // to attribute. All are plain strings, null when absent and omitted when null.
    @XmlAttribute(name = "Row")
    protected String row;
    @XmlAttribute(name = "File")
    protected String file;
    @XmlAttribute(name = "ISN")
    protected String isn;
    // Op is required only in the schema; without validation on the unmarshaller, a missing Op
    // yields null here.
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
     * Gets the value of the f property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the f property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getF().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FieldAttributeOptimized }
     * 
     * 
     * @return possible object is {@link FieldAttributeOptimized }
     * 
     */
    public List<FieldAttributeOptimized> getF() {
        // Lazy creation guarantees a non-null list. Marshalling does not enforce the schema's
        // minimum of one F, so an empty list simply writes no F elements. Fields are bound
        // directly, so nothing here runs during unmarshalling.
        if (f == null) {
            f = new ArrayList<FieldAttributeOptimized>();
        }
        return this.f;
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
