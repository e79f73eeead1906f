/*
 * Holds shared constants for key sizes, certificate key sizes, the default certificate name and
 * host version thresholds, paired as string and integer forms of 1024 and 2048.
 */
package com.valtarex.plugin.acs8000;

public class AcsDsviewConstants {
	
	final public static String DSVIEW_DEFAULT_KEYSIZE = "1024_bit";
	final public static String DSVIEW_2048_BIT_KEYSIZE = "2048_bit";
	final public static String DSVIEW_DEFAULT_CERT_KEYSIZE = "1024";
	final public static String DSVIEW_UPDATED_CERT_KEYSIZE = "2048";
	final public static Integer DSVIEW_BITS_SIZE_1024 = 1024;
	final public static Integer DSVIEW_BITS_SIZE_2048 = 2048;
	final public static Integer DSVIEW_MIN_VERSION_2048_SUPPORT = 570;
	/** Min dsview version for HTML5 SerialViewer Support*/
	final public static Integer DSVIEW_MIN_VERSION_HTML5_SERIALVIEWER_SUPPORT= 427;
	final public static String DSVIEW_DEFAULT_CERTIFICATE = "avctDefaultCert";
}
