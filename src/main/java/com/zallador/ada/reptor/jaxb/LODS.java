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
 *       &lt;attribute name="Sub" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "LODS")
public class LODS {

    /**
     * LODS is a root element with an anonymous type, so it can be marshalled directly. All four
     * attributes are required, yet that is checked only when the unmarshaller validates; otherwise
     * a missing one leaves its field null.
     */
    @XmlAttribute(name = "Op", required = true)
    protected String op;
    /**
     * DBID and FNR are held as text, with no numeric parsing or range check.
     */
    @XmlAttribute(name = "DBID", required = true)
    protected String dbid;
    @XmlAttribute(name = "FNR", required = true)
    protected String fnr;
    @XmlAttribute(name = "Sub", required = true)
    protected String sub;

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
        // getDBID and setDBID differ in case from the field. This does not matter because the XML
        // name comes from the field annotation.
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

}
