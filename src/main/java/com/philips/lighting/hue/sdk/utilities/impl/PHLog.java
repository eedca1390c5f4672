package com.philips.lighting.hue.sdk.utilities.impl;

public class PHLog {
	
	/**<p>
	 * Log level that suppresses the SDK logs.
	 * </p>.
	 */
	public static final int SUPPRESS = 1;
	/**<p>
	 * Log level that enables the SDK logs.
	 * </p>.
	 */
	public static final int DEBUG = 2;

	//Flags to enable/disable sdk logs.
	private static boolean debug;
	/**
	 * These flags are never set in this class, so d, e, w and i print nothing unless the flags get
	 * set somewhere else.
	 */
	private static boolean error;
	private static boolean info;
	private static boolean warn;
	
	/**
	 * Static value shared by all instances, even though the setter and getter are instance
	 * methods.
	 */
	private static int 	sdkLogLevel = SUPPRESS; 

	/**
	 * @return the sdkLogLevel
	 */
	public int getSdkLogLevel() {
		return sdkLogLevel;
	}

	/**
	 * @param sdkLogLevel the sdkLogLevel to set
	 */
	public void setSdkLogLevel(int sdkLogLevel) {
		PHLog.sdkLogLevel = sdkLogLevel;
		initLogLevel();
	}

	/**
	 * Empty, so changing the level does not turn on the per-level flags.
	 */
	private void initLogLevel() {
	}
	
	
	public static void d(String tag, String message) {
			if (debug) {
				System.out.println(tag + " " + message);
			}
	}
	
	public static void e(String tag, String message) {
			if (error) {
				System.out.println(tag + " " + message);
			}
	}
	
	public static void w(String tag, String message) {
			if (warn) {
				System.out.println(tag + " " + message);
			}
	}
	
	public static void i(String tag, String message) {
			if (info) {
				System.out.println(tag + " " + message);
			}
	}
		
	public static boolean isLoggable() {
		// True for any level above SUPPRESS, such as DEBUG; this check is separate from the
		// per-level flags.
		return sdkLogLevel > SUPPRESS;
	}
}
