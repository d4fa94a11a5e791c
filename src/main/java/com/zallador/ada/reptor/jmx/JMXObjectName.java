package com.zallador.ada.reptor.jmx;

public class JMXObjectName {

	/**
	 * Get a valid Object Name (Replace invalid characters with a hyphen).
	 * 
	 * @param $name
	 * @return String
	 */
	public static String getValidObjectName(final String $name) {

		//
		// Replace characters that are not allowed in an ObjectName value
		// with a hyphen.
		//

		String name = $name;
		// Each of , " : ' = * ? becomes '-', so "a:b,c" gives "a-b-c". A null name throws
		// NullPointerException.
		name = name.replace(',', '-');
		name = name.replace('"', '-');
		name = name.replace(':', '-');
		name = name.replace('\'', '-');
		name = name.replace('=', '-');
		name = name.replace('*', '-');
		name = name.replace('?', '-');

		return name;
	}

}
