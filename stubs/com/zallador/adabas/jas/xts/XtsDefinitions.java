// Stand-in for the XTS definitions base class of the Adabas direct-call API (com.zallador.adabas.jas.xts,
// served by no registry). AdaAccess extends it and uses none of its members.
package com.zallador.adabas.jas.xts;

public class XtsDefinitions {
}
