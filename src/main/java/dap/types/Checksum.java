/*
 * Holds only the algorithm constants that InitializeResponse reports to the client.
 */
package dap.types;

import json.JSONObject;

public class Checksum extends JSONObject {
	public enum ChecksumAlgorithm {
		MD5, SHA1, SHA256, TIMESTAMP
	}
}
