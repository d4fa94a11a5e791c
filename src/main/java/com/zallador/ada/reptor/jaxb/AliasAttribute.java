package com.zallador.ada.reptor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AliasAttribute complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AliasAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ei" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sn" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AliasAttribute")
public class AliasAttribute {

    /**
     * JAXB reads and writes these fields directly, so code added to the setters below never runs
     * during unmarshalling. The required flag is only checked when the unmarshaller validates
     * against a schema; otherwise a missing name leaves this null.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * Same rule as name: ei is required in the schema but only enforced under validation.
     */
    @XmlAttribute(name = "ei", required = true)
    protected String ei;
    /**
     * Optional attribute: null when absent on input, and left out of the output when null.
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
