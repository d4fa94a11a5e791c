package com.zallador.ada.reptor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FieldAttribute complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FieldAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ai" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="bi" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ix" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ix2" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fmt" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="len" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="prc" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="att" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="key" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="gname" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ei" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fon" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sn" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldAttribute")
public class FieldAttribute {

    /**
     * FieldAttribute has no root element annotation, so a standalone Field element comes from
     * ObjectFactory.createField. Fields are bound directly, so the setters below are not called
     * while reading. Only name is required, and that is enforced only when the unmarshaller
     * validates.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * The remaining attributes are optional plain strings. Each reads back as null when absent and
     * is left out of the output when null.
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
     * len and prc are kept as text, so no numeric parsing or range check happens here. A
     * non-numeric value passes through unchanged.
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
     * gname and sn exist only on this type. FieldAttributeOptimized has no name, gname or sn and
     * adds gei, so copying between the two cannot carry those values across.
     */
    @XmlAttribute(name = "gname")
    protected String gname;
    /**
     * ei is optional here but required on AliasAttribute. A value copied from a field without ei
     * would leave an alias that fails schema validation.
     */
    @XmlAttribute(name = "ei")
    protected String ei;
    @XmlAttribute(name = "fon")
    protected String fon;
    /**
     * sn also appears on AliasAttribute under the same attribute name. The two are separate fields
     * with no link between them in this code.
     */
    @XmlAttribute(name = "sn")
    protected String sn;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        // Accessor names only serve callers; the XML names come from the field annotations, so
        // renaming a getter or setter does not change the format.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the ai property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAi() {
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
     * Gets the value of the gname property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getGname() {
        return gname;
    }

    /**
     * Sets the value of the gname property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setGname(String value) {
        this.gname = value;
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

    /**
     * Gets the value of the sn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSn() {
        return sn;
    }

    /**
     * Sets the value of the sn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSn(String value) {
        this.sn = value;
    }

}
