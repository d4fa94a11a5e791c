// Stand-in for the EntireX Broker ACI message (com.zallador.entirex.aci, served by no registry).
package com.zallador.entirex.aci;

public class BrokerMessage {

	private byte[] message;

	UnitofWork uow = null;

	public BrokerMessage() {
	}

	public BrokerMessage(byte[] message) {
		this.message = message;
	}

	public void setMessage(byte[] message) { this.message = message; }

	public byte[] getMessage() { return message; }

	/** The unit of work a received message belongs to. */
	public UnitofWork getUnitofWork() { return uow; }
}
