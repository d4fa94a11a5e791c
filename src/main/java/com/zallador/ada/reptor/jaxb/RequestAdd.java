package com.zallador.ada.reptor.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="TransactionPart" type="{}TransactionPart" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "transactionPart" })
@XmlRootElement(name = "RequestAdd")
public class RequestAdd {

    // The schema requires at least one TransactionPart, but marshalling an empty list just writes
    // no children without error. The propOrder entry names this field, so rename both together.
    @XmlElement(name = "TransactionPart", required = true)
    protected List<TransactionPart> transactionPart;

    /**
     * Gets the value of the transactionPart property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the transactionPart property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getTransactionPart().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TransactionPart }
     * 
     * 
     * @return possible object is {@link TransactionPart }
     * 
     */
    public List<TransactionPart> getTransactionPart() {
        // Lazily created so the getter never returns null. Unmarshalling a RequestAdd with no
        // children may leave the field null until this is called.
        if (transactionPart == null) {
            transactionPart = new ArrayList<TransactionPart>();
        }
        return this.transactionPart;
    }

}
