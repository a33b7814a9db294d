// Stand-in for the host program's EieUtils: the host is not part of this project.
package com.valbenor.service;

import java.util.HashMap;
import java.util.Map;

public class EieUtils {

	/** The last segment of a "/" path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The host's licence properties: this stand-in holds no licence, ever. */
	public static Map getLicProperties() {
		return new HashMap();
	}

}
