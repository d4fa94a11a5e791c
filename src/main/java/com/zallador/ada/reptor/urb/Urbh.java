package com.zallador.ada.reptor.urb;

/**
 * A 64-byte URBH header followed by the URBI records appended to it.
 */
public class Urbh extends Urb {

	// URBH Header field offsets
	public static final int URBHEYE [] = { 0, 4 }; // URBH (Eye catcher)
	/**
	 * Each array is {offset, length}; the fields lie back to back and fill bytes 0 to 63.
	 */
	public static final int URBHLEN [] = { 4, 4 }; // Total URB Length
	public static final int URBHVERS[] = { 8, 2 }; // URB Version
	public static final int URBHBORD[] = { 10, 2}; // ByteOrder Indicator
	public static final int URBHLENT[] = { 12, 4}; // Length of valid data
	public static final int URBHMSNR[] = { 16, 4}; // Message Sequence No.
	public static final int URBHTIME[] = { 20, 8}; // Timestamp
	public static final int URBHRPID[] = { 28, 2}; // Replictor ID
	public static final int URBHRPNI[] = { 30, 2}; // Replication Network ID
	public static final int URBHNAME[] = { 32, 8}; // Replication ID
	public static final int URBHFREE[] = { 40, 24};

	public static final int URBHL  = 64; // URBH Length
	public static final String URBHH = "URBH"; // Header
	public static final String URBHV = "01";   // Version
	public static final String URBHN = "ART26URB";
	/**
	 * Byte-order indicator bytes 1 and 0.
	 */
	public static final byte   URBHB[] = {  1, 0  };

	public Urbh() {
		bMsg = new byte[URBHL];
		putURB(URBHH.getBytes(), URBHEYE);
		putURB(URBHV.getBytes(), URBHVERS);
		putURB(URBHN.getBytes(), URBHNAME);
		// URBHLEN always holds the header length 64; the total is kept in URBHLENT.
		putURB(URBHL, URBHLEN);
		putURB(URBHB, URBHBORD);
	}

	/**
	 * Appends the record's bytes and sets URBHLENT to the new total, e.g. 64 + 96 + 3 value bytes
	 * gives 163. Repeated calls accumulate records.
	 */
	public void appendUrbi(Urbi $Urbi) {
		byte[] obMsg = bMsg;
		byte[] nbMsg = new byte[bMsg.length+$Urbi.bMsg.length];
		System.arraycopy(obMsg, 0, nbMsg, 0, obMsg.length);
		System.arraycopy($Urbi.bMsg, 0, nbMsg, obMsg.length, $Urbi.bMsg.length);
		bMsg = nbMsg;
		putURB(bMsg.length, URBHLENT);
	}
}
