package com.zallador.ada.reptor.urb;

public class Urb {
	
	public byte[] bMsg;

	/**
	 *  Put a Value at the location of the Message
	 * 
	 * @param value
	 * @param location offset and length in the message
	 */
	public void putURB(byte[] value, int[] location) {
		
		// location is {offset, length}. The value is cut to length or padded with spaces up to it,
		// so "AB" with {10,4} fills bytes 10-11 with "AB" and bytes 12-13 with blanks.
		int  iFromlen = location[1];
		
		// check if value is less than value to copy from
		if (value.length < iFromlen)
			iFromlen = value.length; 
		
		// copy ignoring the left values of byte arry to the URB message
		System.arraycopy(value, 0, bMsg, location[0], iFromlen);

		// check if value has correct length
		if (value.length == location[1] )
			return; 
		
		// final copy position
		int iTo = location[0] + value.length;		
		// fill with blanks
		int iLn = location[1]-value.length;
		for (int i = 0; i < iLn; i++)
			bMsg[iTo+i] = (byte) 32;
	}  

	/**
	 *  Put a Value at the location of the Message
	 * 
	 * @param value
	 * @param location offset and length in the message
	 */
	public void putURB(int value, int[] location) {
		
		// define position
		int iPos = location[0]; 
		// save the integer
		bMsg[iPos++] = (byte) (value);  
		// The low byte comes first. Length 2 writes only the low 16 bits; any other length writes
		// all 4 bytes.
		bMsg[iPos++] = (byte) (value >>> 8); 
		// check if integer2 
		if (location[1] == 2)
			// no done 
			return;
		// save the integer
		bMsg[iPos++] = (byte) (value >>> 16);  
		bMsg[iPos++] = (byte) (value >>> 24);  
	}  

}
