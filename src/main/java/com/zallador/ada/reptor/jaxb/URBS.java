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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "URBS")
public class URBS {

    /**
     * This element carries attributes only and has no child content. Field access means the XML
     * names come solely from the name= values, which are case-sensitive: the input must spell
     * "CTime", "RpNid" or "DTyp" exactly this way. Op through Seq, 13 attributes, are declared
     * required.
     */
    @XmlAttribute(name = "Op", required = true)
    protected String op;
    /**
     * All values are kept as raw Strings. Nothing in this class parses, trims or range-checks
     * them, so identifiers, counters and times reach callers exactly as written in the document.
     */
    @XmlAttribute(name = "DBID", required = true)
    protected String dbid;
    @XmlAttribute(name = "FNR", required = true)
    protected String fnr;
    @XmlAttribute(name = "Time", required = true)
    protected String time;
    @XmlAttribute(name = "Type", required = true)
    protected String type;
    @XmlAttribute(name = "Status", required = true)
    protected String status;
    @XmlAttribute(name = "Response", required = true)
    protected String response;
    @XmlAttribute(name = "Code", required = true)
    protected String code;
    @XmlAttribute(name = "Error", required = true)
    protected String error;
    @XmlAttribute(name = "Init", required = true)
    protected String init;
    @XmlAttribute(name = "Sub", required = true)
    protected String sub;
    @XmlAttribute(name = "Dest", required = true)
    protected String dest;
    @XmlAttribute(name = "Seq", required = true)
    protected String seq;
    /**
     * The 16 attributes from CTime to DTyp are optional and read back as null when absent from the
     * input.
     */
    @XmlAttribute(name = "CTime")
    protected String cTime;
    @XmlAttribute(name = "RpId")
    protected String rpId;
    @XmlAttribute(name = "RpNid")
    protected String rpNid;
    @XmlAttribute(name = "HCTM")
    protected String hctm;
    @XmlAttribute(name = "HTTM")
    protected String httm;
    @XmlAttribute(name = "HBTO")
    protected String hbto;
    @XmlAttribute(name = "HBTN")
    protected String hbtn;
    @XmlAttribute(name = "HBCU")
    protected String hbcu;
    @XmlAttribute(name = "HBCM")
    protected String hbcm;
    @XmlAttribute(name = "HBCB")
    protected String hbcb;
    @XmlAttribute(name = "HBXM")
    protected String hbxm;
    @XmlAttribute(name = "HBXB")
    protected String hbxb;
    @XmlAttribute(name = "HBTM")
    protected String hbtm;
    @XmlAttribute(name = "HSDW")
    protected String hsdw;
    @XmlAttribute(name = "HSDR")
    protected String hsdr;
    @XmlAttribute(name = "DTyp")
    protected String dTyp;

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
	// Accessor names use upper case, as in getDBID and getFNR, while the fields are lower case.
	// Only the fields and their annotations decide the XML, so renaming an accessor does not
	// change the format.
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
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
	return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value) {
	this.type = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStatus() {
	return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setStatus(String value) {
	this.status = value;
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
     * Gets the value of the code property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCode() {
	return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCode(String value) {
	this.code = value;
    }

    /**
     * Gets the value of the error property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getError() {
	return error;
    }

    /**
     * Sets the value of the error property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setError(String value) {
	this.error = value;
    }

    /**
     * Gets the value of the init property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInit() {
	return init;
    }

    /**
     * Sets the value of the init property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setInit(String value) {
	this.init = value;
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
     * Gets the value of the dest property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDest() {
	return dest;
    }

    /**
     * Sets the value of the dest property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDest(String value) {
	this.dest = value;
    }

    /**
     * Gets the value of the seq property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSeq() {
	return seq;
    }

    /**
     * Sets the value of the seq property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSeq(String value) {
	this.seq = value;
    }

    /**
     * Gets the value of the cTime property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCTime() {
	// The getter is getCTime, with a capital C, for the field cTime, and the XML name is "CTime".
	// All three must be kept apart when searching or renaming.
	return cTime;
    }

    /**
     * Sets the value of the cTime property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCTime(String value) {
	this.cTime = value;
    }

    /**
     * Gets the value of the rpId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRpId() {
	return rpId;
    }

    /**
     * Sets the value of the rpId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRpId(String value) {
	this.rpId = value;
    }

    /**
     * Gets the value of the rpNid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRpNid() {
	return rpNid;
    }

    /**
     * Sets the value of the rpNid property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setRpNid(String value) {
	this.rpNid = value;
    }

    /**
     * Gets the value of the hctm property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHCTM() {
	return hctm;
    }

    /**
     * Sets the value of the hctm property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHCTM(String value) {
	this.hctm = value;
    }

    /**
     * Gets the value of the httm property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHTTM() {
	return httm;
    }

    /**
     * Sets the value of the httm property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHTTM(String value) {
	this.httm = value;
    }

    /**
     * Gets the value of the hbto property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBTO() {
	return hbto;
    }

    /**
     * Sets the value of the hbto property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBTO(String value) {
	this.hbto = value;
    }

    /**
     * Gets the value of the hbtn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBTN() {
	return hbtn;
    }

    /**
     * Sets the value of the hbtn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBTN(String value) {
	this.hbtn = value;
    }

    /**
     * Gets the value of the hbcu property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBCU() {
	return hbcu;
    }

    /**
     * Sets the value of the hbcu property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBCU(String value) {
	this.hbcu = value;
    }

    /**
     * Gets the value of the hbcm property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBCM() {
	return hbcm;
    }

    /**
     * Sets the value of the hbcm property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBCM(String value) {
	this.hbcm = value;
    }

    /**
     * Gets the value of the hbcb property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBCB() {
	return hbcb;
    }

    /**
     * Sets the value of the hbcb property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBCB(String value) {
	this.hbcb = value;
    }

    /**
     * Gets the value of the hbxm property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBXM() {
	return hbxm;
    }

    /**
     * Sets the value of the hbxm property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBXM(String value) {
	this.hbxm = value;
    }

    /**
     * Gets the value of the hbxb property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBXB() {
	return hbxb;
    }

    /**
     * Sets the value of the hbxb property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBXB(String value) {
	this.hbxb = value;
    }

    /**
     * Gets the value of the hbtm property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHBTM() {
	return hbtm;
    }

    /**
     * Sets the value of the hbtm property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHBTM(String value) {
	this.hbtm = value;
    }

    /**
     * Gets the value of the hsdw property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHSDW() {
	return hsdw;
    }

    /**
     * Sets the value of the hsdw property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHSDW(String value) {
	this.hsdw = value;
    }

    /**
     * Gets the value of the hsdr property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHSDR() {
	return hsdr;
    }

    /**
     * Sets the value of the hsdr property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHSDR(String value) {
	this.hsdr = value;
    }

    /**
     * Gets the value of the dTyp property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDTyp() {
	return dTyp;
    }

    /**
     * Sets the value of the dTyp property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDTyp(String value) {
	this.dTyp = value;
    }

}
