/*
 * Builds a one-record command message: a header followed by a record that sets the command and
 * destination fields and blanks the initial state name.
 */
package com.zallador.ada.reptor.urb;

import com.zallador.ada.reptor.common.ArtException;
import com.zallador.ada.reptor.util.Dump;

public class UrbiDest extends Urbi {


	public UrbiDest(String $command, String $dest) throws ArtException {

		System.out.println("UrbiDest Command .....: "+$command);
		System.out.println("UrbiDest Destination .: "+$dest);

		putURB(URBIL, URBILEN);

		try {
			putURB($command.getBytes(), URBIRT);
			putURB($dest.getBytes(), URBIDNAM);
			putURB(URBIDESTINATION.getBytes(), URBIINAM);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Failures are printed, not thrown. If the header fails the result is null, and if the record
	 * fails it is a header with no record.
	 */
	public static Urbh getCommand(String $command, String $dest) {
		UrbiDest oUrbi = null;
		Urbh oUrbh = null;
		try {
			oUrbh = new Urbh();
			oUrbi = new UrbiDest($command, $dest);
			oUrbh.appendUrbi(oUrbi);
			System.out.println(Dump.dump("Urbh",oUrbh.bMsg, oUrbh.bMsg.length));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (oUrbh);
	}
}
