/*
 * Builds an INST record from a database id, file number, initial state name and optional value,
 * and places it after a header for the sender tools.
 */
package com.zallador.ada.reptor.urb;

import com.zallador.ada.reptor.common.ArtException;
import com.zallador.ada.reptor.util.Dump;

public class UrbiInst extends Urbi {

	private int iDbid;
	private int iFnr;
	private int iValueLen;

	public UrbiInst(String $dbid, String $fnr, String $initialStateName, String $value) throws ArtException {

		System.out.println("UrbiInst Dbid ...: "+$dbid);
		System.out.println("UrbiInst Fnr ....: "+$fnr);
		System.out.println("UrbiInst Name ...: "+$initialStateName);
		System.out.println("UrbiInst Value .:: "+$value);

		try {
			// A non-numeric id becomes an ArtException that quotes the bad text.
			iDbid = Integer.parseInt($dbid);
		} catch (Exception ex) {
			throw new ArtException(new Exception("Invalid DBID: ("+$dbid+")"));
		}
		try {
			iFnr  = Integer.parseInt($fnr);
		} catch (Exception ex) {
			throw new ArtException(new Exception("Invalid Fnr: ("+$fnr+")"));
		}
		// A null or empty value leaves iValueLen at 0, giving only the 96-byte fixed part. A value
		// of "ABC" gives a record length of 99 and a data length of 3.
		if ($value != null && $value.length() > 0) {
			iValueLen = $value.length();
		}

		putURB(URBIL+iValueLen, URBILEN);
		putURB(iValueLen, URBILEND);
		putURB(URBIRTIS.getBytes(), URBIRT);  // INST
		putURB(iDbid, URBIDBID);
		putURB(iFnr, URBIFNR);
		putURB($initialStateName.getBytes(), URBIINAM);

		if (iValueLen>0) {
			try {
				// The value is encoded in EBCDIC code page 037, one byte per character, and
				// appended after the fixed part.
				appendUrbi($value.getBytes("Cp037"));
			} catch (Exception Ex) {
				throw new ArtException(new Exception("Unable to Convert Value: ("+$value+")"));
			}
		}
	}


	/**
	 * Builds header plus one INST record and prints a dump; failures are printed, not thrown,
	 * and null is returned.
	 */
	public static Urbh getInitialState(String $dbid, String $fnr, String $initialStateName, String $value) {
		UrbiInst oUrbi = null;
		Urbh oUrbh = null;
		try {
			oUrbh = new Urbh();
			oUrbi = new UrbiInst($dbid, $fnr, $initialStateName, $value);
			oUrbh.appendUrbi(oUrbi);
			System.out.println(Dump.dump("Urbh",oUrbh.bMsg, oUrbh.bMsg.length));
		} catch (Exception ex) {
			ex.printStackTrace();
			oUrbh = null;
		}
		return (oUrbh);
	}


	public static void main(String[] $args) {
		// With a null value, this dumps a 160-byte message: the 64-byte header plus the 96-byte
		// record.
		getInitialState("31", "5", "DB31F05", null);
	}
}
