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
 *       &lt;attribute name="RowCount" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Committed" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Committed2" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Sent" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Version" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="DBID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TransactionEnd")
public class TransactionEnd {

    /**
     * TransactionEnd is a root element with an anonymous type and no child elements. Fields are
     * bound directly, so setter code is not run on unmarshal. Every attribute is optional and held
     * as text, so RowCount is not parsed as a number here; callers converting it must handle null
     * and non-numeric values.
     */
    @XmlAttribute(name = "RowCount")
    protected String rowCount;
    /**
     * Committed and Committed2 are independent attributes; setting one does not touch the other.
     */
    @XmlAttribute(name = "Committed")
    protected String committed;
    @XmlAttribute(name = "Committed2")
    protected String committed2;
    @XmlAttribute(name = "Sent")
    protected String sent;
    /**
     * Version is stored as given, with no format check.
     */
    @XmlAttribute(name = "Version")
    protected String version;
    /**
     * DBID has the same attribute name as on C5 and LODS but is optional here, so an element
     * without it reads back as null.
     */
    @XmlAttribute(name = "DBID")
    protected String dbid;

    /**
     * Gets the value of the rowCount property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRowCount() {
        return rowCount;
    }

    /**
     * Sets the value of the rowCount property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRowCount(String value) {
        this.rowCount = value;
    }

    /**
     * Gets the value of the committed property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCommitted() {
        return committed;
    }

    /**
     * Sets the value of the committed property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCommitted(String value) {
        this.committed = value;
    }

    /**
     * Gets the value of the committed2 property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCommitted2() {
        return committed2;
    }

    /**
     * Sets the value of the committed2 property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCommitted2(String value) {
        this.committed2 = value;
    }

    /**
     * Gets the value of the sent property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSent() {
        return sent;
    }

    /**
     * Sets the value of the sent property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSent(String value) {
        this.sent = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the dbid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDBID() {
        // The accessor case differs from the field name; the binding comes from the field
        // annotation, so renaming these methods leaves the XML unchanged.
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

}
