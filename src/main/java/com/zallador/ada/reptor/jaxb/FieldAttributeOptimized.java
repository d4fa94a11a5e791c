package com.zallador.ada.reptor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FieldAttributeOptimized complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FieldAttributeOptimized">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="ai" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="bi" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ix" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ix2" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fmt" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="len" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="prc" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="att" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="key" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ei" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="gei" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fon" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldAttributeOptimized")
public class FieldAttributeOptimized {

    /**
     * No attribute is required on this type, so an empty element is valid and every getter may
     * return null. Fields are bound directly, so setter code does not run when a document is read.
     * Unlike FieldAttribute there is no name attribute.
     */
    @XmlAttribute(name = "ai")
    protected String ai;
    @XmlAttribute(name = "bi")
    protected String bi;
    @XmlAttribute(name = "ix")
    protected String ix;
    @XmlAttribute(name = "ix2")
    protected String ix2;
    @XmlAttribute(name = "fmt")
    protected String fmt;
    /**
     * len and prc are held as text. No numeric parsing or range check happens here, so malformed
     * values pass through as given.
     */
    @XmlAttribute(name = "len")
    protected String len;
    @XmlAttribute(name = "prc")
    protected String prc;
    @XmlAttribute(name = "att")
    protected String att;
    @XmlAttribute(name = "key")
    protected String key;
    /**
     * ei is optional here as on FieldAttribute, but AliasAttribute requires it, so a null copied
     * across leaves an alias that fails validation.
     */
    @XmlAttribute(name = "ei")
    protected String ei;
    /**
     * gei appears only on this type; FieldAttribute has no counterpart, so the value is lost when
     * converting to that type.
     */
    @XmlAttribute(name = "gei")
    protected String gei;
    @XmlAttribute(name = "fon")
    protected String fon;

    /**
     * Gets the value of the ai property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAi() {
        // The class has no root element annotation. Marshalling one by itself needs
        // ObjectFactory.createF, which wraps it under the element name F.
        return ai;
    }

    /**
     * Sets the value of the ai property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAi(String value) {
        this.ai = value;
    }

    /**
     * Gets the value of the bi property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getBi() {
        return bi;
    }

    /**
     * Sets the value of the bi property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setBi(String value) {
        this.bi = value;
    }

    /**
     * Gets the value of the ix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIx() {
        return ix;
    }

    /**
     * Sets the value of the ix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIx(String value) {
        this.ix = value;
    }

    /**
     * Gets the value of the ix2 property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIx2() {
        return ix2;
    }

    /**
     * Sets the value of the ix2 property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIx2(String value) {
        this.ix2 = value;
    }

    /**
     * Gets the value of the fmt property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFmt() {
        return fmt;
    }

    /**
     * Sets the value of the fmt property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFmt(String value) {
        this.fmt = value;
    }

    /**
     * Gets the value of the len property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLen() {
        return len;
    }

    /**
     * Sets the value of the len property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLen(String value) {
        this.len = value;
    }

    /**
     * Gets the value of the prc property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPrc() {
        return prc;
    }

    /**
     * Sets the value of the prc property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPrc(String value) {
        this.prc = value;
    }

    /**
     * Gets the value of the att property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAtt() {
        return att;
    }

    /**
     * Sets the value of the att property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAtt(String value) {
        this.att = value;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the ei property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEi() {
        return ei;
    }

    /**
     * Sets the value of the ei property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setEi(String value) {
        this.ei = value;
    }

    /**
     * Gets the value of the gei property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getGei() {
        return gei;
    }

    /**
     * Sets the value of the gei property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setGei(String value) {
        this.gei = value;
    }

    /**
     * Gets the value of the fon property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFon() {
        return fon;
    }

    /**
     * Sets the value of the fon property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFon(String value) {
        this.fon = value;
    }

}
