package com.zallador.ada.reptor.urb;

import com.zallador.ada.reptor.common.ArtException;

/**
 * A 96-byte URBI record; variable data is appended after it by subclasses.
 */
public class Urbi extends Urb {

	// URBI field offsets
	public static final int URBIEYE  [] = { 0,  4}; // URBI (Eye catcher)
	/**
	 * Each array is {offset, length}; the fields lie back to back from 0 to 96.
	 */
	public static final int URBILEN  [] = { 4,  4}; // Total URB Length
	public static final int URBILENH [] = { 8,  4}; // Length of Header
	public static final int URBILEND [] = { 12, 4}; // Length of Data
	public static final int URBIRTOK [] = { 16, 8}; // Replicator Token
	public static final int URBIRNAM [] = { 24, 8}; // Replicator Name
	public static final int URBIRT   [] = { 32, 4}; // Replicator Command
	public static final int URBIDBID [] = { 36, 2}; // Database Id
	public static final int URBIFNR  [] = { 38, 2}; // Field Nr
	public static final int URBIINAM [] = { 40, 8}; // Initial Status Name
	public static final int URBISNAM [] = { 48, 8}; // Step Cmd/Name/ String
	public static final int URBIDNAM [] = { 56, 8}; // Destination Name

	// The next 4 are used for bulk instructions
	public static final int URBIACOD [] = { 64, 4}; // Action Code (INST/DELE)
	public static final int URBIWCOD [] = { 68, 4}; // Write/Delete Code
	public static final int URBIARC  [] = { 72, 1}; // Array Count/Index (MF)
	public static final int URBIRES1 [] = { 73, 3}; // Reserved

	// The next is used for [STAT] Instructions
	public static final int URBITSNR [] = { 76, 4}; // Tempfile Sequence Nr

	// Reserved Field used for URBE / Error Info
	public static final int URBIRES2 [] = { 80, 16};

	public static final int URBIL  = 96; // URBI Length
	public static final String URBIH = "URBI"; // Header

	public static final String URBIRTST       = "STAT";
	public static final String URBIRTIS       = "INST";
	public static final String URBIRTTA       = "TRAN";

	public static final String URBITOKEN      = "ART26TOK";
	/**
	 * Eight blanks, sized to fill the 8-byte name fields.
	 */
	public static final String URBIDESTINATION= "        ";

	/**
	 * Both length fields start at 96; command, DBID, FNR and data length are left for subclasses
	 * to fill in.
	 */
	public Urbi() throws ArtException {
		bMsg = new byte[URBIL];
		putURB(URBIH.getBytes(), URBIEYE);
		putURB(URBIL, URBILEN);
		putURB(URBIL, URBILENH);
		putURB(URBITOKEN.getBytes(), URBIRTOK);
		putURB(URBIDESTINATION.getBytes(), URBIRNAM);
		putURB(URBIDESTINATION.getBytes(), URBISNAM);
		putURB(URBIDESTINATION.getBytes(), URBIDNAM);
	}

	/**
	 * Appends raw bytes after the record but updates no length field; callers must set URBILEN and
	 * URBILEND themselves.
	 */
	public void appendUrbi(byte[] $value) {
		byte[] obMsg = bMsg;
		byte[] nbMsg = new byte[bMsg.length+$value.length];
		System.arraycopy(obMsg, 0, nbMsg, 0, obMsg.length);
		System.arraycopy($value, 0, nbMsg, obMsg.length, $value.length);
		bMsg = nbMsg;
	}

}
