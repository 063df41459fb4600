/*
 * Holds the application's name, edition and three-part version numbers as constants, and get()
 * formats them into one display string.
 */
package com.calmevex.DatastoreBackup;

public class Version {
	public static final String COMPANY_NAME = "Sample Software Ltd";
	public static final String APP_NAME	= "DatastoreBackup";
	public static final String APP_EDITION = "FREE";
	public static final int APP_VERSION_MAJOR =	3;
	public static final int APP_VERSION_MINOR =	1;
	public static final int APP_VERSION_BUILD =	2;

	public static String get() {
		// With the current values this yields "DatastoreBackup (FREE) v3.1.2".
		return String.format("%s (%s) v%d.%d.%d",
				Version.APP_NAME,
				Version.APP_EDITION,
				Version.APP_VERSION_MAJOR,
				Version.APP_VERSION_MINOR,
				Version.APP_VERSION_BUILD);
	}
}
