/*
 * Holds the app version that the service appends to each request to the hosting server.
 */
package de.ralrovio.movemygps;

public class Constants {

	/** The versionName of the installed package, set by MainActivity at start. */
	public static String appVersion = "";

}
