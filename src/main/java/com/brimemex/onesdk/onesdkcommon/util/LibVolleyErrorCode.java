/*
 * Maps a Volley error to one int. It gives the HTTP status when a response arrived, a negative
 * code for a timeout, network failure or parse failure, and -1 for anything else or for null.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import com.brimemex.android.volley.NetworkError;
import com.brimemex.android.volley.ParseError;
import com.brimemex.android.volley.TimeoutError;
import com.brimemex.android.volley.VolleyError;

/**
 * 把 Volley 错误换成错误码：有 HTTP 应答时为其状态码，否则按错误类别
 */
public class LibVolleyErrorCode {

	public static final int CODE_UNKNOWN = -1;
	public static final int CODE_TIMEOUT = -2;
	public static final int CODE_NETWORK = -3;
	public static final int CODE_PARSE = -4;

	public static int getVolleyErroryCode(VolleyError error) {
		if (error == null) {
			return CODE_UNKNOWN;
		}
		// Checked first, so a 500 response yields 500 whatever the error's class, and never a
		// negative code.
		if (error.networkResponse != null) {
			return error.networkResponse.statusCode;
		}
		// The negative codes cannot collide with HTTP status codes, which are all positive.
		if (error instanceof TimeoutError) {
			return CODE_TIMEOUT;
		}
		if (error instanceof NetworkError) {
			return CODE_NETWORK;
		}
		if (error instanceof ParseError) {
			return CODE_PARSE;
		}
		return CODE_UNKNOWN;
	}
}
