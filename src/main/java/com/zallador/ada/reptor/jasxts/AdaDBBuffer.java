/*
 * Plain holder of package-visible fields isn, updateType, dataType, fb and rb.
 */
package com.zallador.ada.reptor.jasxts;

//
// Class Implementation
//
public class AdaDBBuffer
{
	//
	// Internal Data
	//
	int isn = 0;
	char updateType = ' ';
	char dataType = ' ';
	String fb = null;
	byte [] rb = null;

	//
	// Constructors
	//
	public AdaDBBuffer()
	{
	}

}
