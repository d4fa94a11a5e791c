package com.zallador.ada.reptor.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.zallador.ada.reptor.jaxb package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _E_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd", "E");
    private final static QName _F_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd", "F");
    /**
     * The local name is matched exactly as spelled, so it must stay identical to the schema
     * element name.
     */
    private final static QName _RequestAddReponse_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd",
            "RequestAddReponse");
    private final static QName _Alias_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd", "Alias");
    private final static QName _Field_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd", "Field");
    private final static QName _AdaFault_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd", "AdaFault");
    private final static QName _UserDefinedEventValue_QNAME = new QName("http://www.softwarAG.com/sqlrep.xsd",
            "UserDefinedEventValue");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.zallador.ada.reptor.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EventOptimized }
     * 
     */
    public EventOptimized createEventOptimized() {
        // These are plain constructors. The @XmlRegistry annotation lets a JAXBContext built from
        // this package or this class find every bound type listed here.
        return new EventOptimized();
    }

    /**
     * Create an instance of {@link FieldAttributeOptimized }
     * 
     */
    public FieldAttributeOptimized createFieldAttributeOptimized() {
        return new FieldAttributeOptimized();
    }

    /**
     * Create an instance of {@link TransactionPart }
     * 
     */
    public TransactionPart createTransactionPart() {
        return new TransactionPart();
    }

    /**
     * Create an instance of {@link Event }
     * 
     */
    public Event createEvent() {
        return new Event();
    }

    /**
     * Create an instance of {@link FieldAttribute }
     * 
     */
    public FieldAttribute createFieldAttribute() {
        return new FieldAttribute();
    }

    /**
     * Create an instance of {@link AliasAttribute }
     * 
     */
    public AliasAttribute createAliasAttribute() {
        return new AliasAttribute();
    }

    /**
     * Create an instance of {@link C5 }
     * 
     */
    public C5 createC5() {
        return new C5();
    }

    /**
     * Create an instance of {@link LODS }
     * 
     */
    public LODS createLODS() {
        return new LODS();
    }

    /**
     * Create an instance of {@link URBS }
     * 
     */
    public URBS createURBS() {
        return new URBS();
    }

    /**
     * Create an instance of {@link TransactionEnd }
     * 
     */
    public TransactionEnd createTransactionEnd() {
        return new TransactionEnd();
    }

    /**
     * Create an instance of {@link FaultDetail }
     * 
     */
    public FaultDetail createFaultDetail() {
        return new FaultDetail();
    }

    /**
     * Create an instance of {@link RequestAdd }
     * 
     */
    public RequestAdd createRequestAdd() {
        return new RequestAdd();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link EventOptimized }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "E")
    public JAXBElement<EventOptimized> createE(EventOptimized value) {
        // The null scope makes this a global element. Wrapping is needed because EventOptimized
        // has no root element annotation of its own.
        return new JAXBElement<EventOptimized>(_E_QNAME, EventOptimized.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link FieldAttributeOptimized }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "F")
    public JAXBElement<FieldAttributeOptimized> createF(FieldAttributeOptimized value) {
        // This is needed to marshal a FieldAttributeOptimized by itself, since that class has no
        // root element annotation.
        return new JAXBElement<FieldAttributeOptimized>(_F_QNAME, FieldAttributeOptimized.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "RequestAddReponse")
    public JAXBElement<String> createRequestAddReponse(String value) {
        // Wraps a plain String, so this element carries text content only and no attributes.
        return new JAXBElement<String>(_RequestAddReponse_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AliasAttribute }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "Alias")
    public JAXBElement<AliasAttribute> createAlias(AliasAttribute value) {
        // AliasAttribute and FieldAttribute have no root annotation either, so standalone Alias
        // and Field elements come only from these methods.
        return new JAXBElement<AliasAttribute>(_Alias_QNAME, AliasAttribute.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link FieldAttribute }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "Field")
    public JAXBElement<FieldAttribute> createField(FieldAttribute value) {
        return new JAXBElement<FieldAttribute>(_Field_QNAME, FieldAttribute.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FaultDetail }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "AdaFault")
    public JAXBElement<FaultDetail> createAdaFault(FaultDetail value) {
        // Same wrapping for FaultDetail, whose class has no root element annotation.
        return new JAXBElement<FaultDetail>(_AdaFault_QNAME, FaultDetail.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.softwarAG.com/sqlrep.xsd", name = "UserDefinedEventValue")
    public JAXBElement<String> createUserDefinedEventValue(String value) {
        return new JAXBElement<String>(_UserDefinedEventValue_QNAME, String.class, null, value);
    }

}
