package com.philips.lighting.hue.sdk.clip;

import org.json.JSONObject;

public class PHParserFactory {

	final static int	LOCAL_KEY = 0x1212;

	/**
	 * Use this class to get the correct parser.
	 * 
	 * @param rootObject
	 * 
	 * @return PHCLIPParser
	 */
	public static PHCLIPParser getParser(JSONObject rootObject, int key) {

		// A missing config or swversion gives null or "", read as version 0.
		final String bridgeSoftwareVersion = getBridgeSoftwareVersion(rootObject);

		final int softwareVersion = bridgeSoftwareVersion == null || bridgeSoftwareVersion.isEmpty() ? 0 : Integer.parseInt(bridgeSoftwareVersion);

		// Bridges with a software version up to 264845 get the 1.0 parser, and newer ones the 1.1
		// parser.
		if (softwareVersion <= 264845) {
			// Bridges up to this software version get the CLIP 1.0 parser.
			return PHCLIPParser1_0.getInstance(key);
		} else {
			return PHCLIPParser1_1.getInstance(key);
		}
	}

	private static String getBridgeSoftwareVersion(JSONObject rootObject) {
		String bridgeSoftwareVersion = null;

		final JSONObject config = rootObject.optJSONObject("config");

		if (config != null) {
			bridgeSoftwareVersion = config.optString("swversion");
		}
		return bridgeSoftwareVersion;
	}
}
