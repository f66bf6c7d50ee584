/*
 * Volley request to the OneSDK server, built through Builder. A Gson that keeps only @Expose
 * fields serializes the body, which can be Base64-encoded. The response bytes are read as UTF-8
 * JSON and parsed into the typeToken class, and Volley hands the result to the success listener.
 * Builder.create is the only way to build one, and it turns response caching off.
 */
package com.brimemex.onesdk.onesdkcommon.util;

import android.util.Base64;

import com.brimemex.android.volley.AuthFailureError;
import com.brimemex.android.volley.NetworkResponse;
import com.brimemex.android.volley.ParseError;
import com.brimemex.android.volley.Request;
import com.brimemex.android.volley.Response;
import com.brimemex.android.volley.toolbox.HttpHeaderParser;
import com.brimemex.google.gson.Gson;
import com.brimemex.google.gson.GsonBuilder;
import com.brimemex.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * OneSDK 服务器请求：请求体为 @Expose 字段组成的 JSON（encrypt 时以 Base64 传输，
 * 并以请求头 X-OneSDK-Encrypt: 1 标明），应答体为 JSON，解析成 typeToken 类型
 */
public class NetRequest<T> extends Request<T> {

	public static final String HEADER_ENCRYPT = "X-OneSDK-Encrypt";

	/**
	 * Shared by all requests; Gson instances are thread-safe, which matters because Volley parses
	 * responses on its worker threads.
	 */
	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private final Object mBody;
	/**
	 * Type given to Gson when it writes the body; Gson picks its adapter from this type and not
	 * from the object's class.
	 */
	private final Class<?> mBodyType;
	private final boolean mEncrypt;
	private final Class<T> mTypeToken;
	private final Response.Listener<T> mListener;

	private NetRequest(Builder<T> builder) {
		super(builder.method, builder.url, builder.errorListener);
		mBody = builder.body;
		mBodyType = builder.bodyType;
		mEncrypt = builder.encrypt;
		mTypeToken = builder.typeToken;
		mListener = builder.successListener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		// Tells the server whether the body is Base64 text: "1" when encrypt is set and "0"
		// otherwise. The header is sent on every request.
		headers.put(HEADER_ENCRYPT, mEncrypt ? "1" : "0");
		return headers;
	}

	@Override
	public String getBodyContentType() {
		// Base64 text is labelled as plain text; an unencoded body is labelled as JSON.
		return mEncrypt ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A null body means the request is sent without a body.
		if (mBody == null) {
			return null;
		}
		byte[] json = GSON.toJson(mBody, mBodyType).getBytes(StandardCharsets.UTF_8);
		// The Base64 output is ASCII bytes. NO_WRAP leaves out the line breaks that the default
		// flag adds every 76 characters.
		return mEncrypt ? Base64.encode(json, Base64.NO_WRAP) : json;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String text = new String(response.data, StandardCharsets.UTF_8);
			// An empty response body makes Gson return null, which becomes a ParseError below and
			// is not delivered to the listener as null.
			T result = GSON.fromJson(text, mTypeToken);
			if (result == null) {
				return Response.error(new ParseError(response));
			}
			// This runs on a Volley worker thread; deliverResponse later passes the result to the
			// listener.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonParseException e) {
			// Both parse errors end at the error listener but map differently in
			// LibVolleyErrorCode. An empty 200 body keeps the response and reports 200, while
			// malformed JSON, built without the response, reports CODE_PARSE (-4).
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		// A request built without a success listener still completes, and its result is dropped.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	public static class Builder<T> {
		/**
		 * POST unless setMethod changes it; encrypt defaults to false.
		 */
		private int method = Method.POST;
		private String url;
		private boolean encrypt;
		private Object body;
		private Class<?> bodyType;
		private Response.Listener<T> successListener;
		private Response.ErrorListener errorListener;
		private Class<T> typeToken;

		public Builder<T> setMethod(int method) {
			this.method = method;
			return this;
		}

		public Builder<T> setUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder<T> setEncrypt(boolean encrypt) {
			this.encrypt = encrypt;
			return this;
		}

		public Builder<T> setReqeustBody(Object body) {
			this.body = body;
			return this;
		}

		public Builder<T> setReqeustBodyType(Class<?> bodyType) {
			this.bodyType = bodyType;
			return this;
		}

		public Builder<T> setSuccessListener(Response.Listener<T> listener) {
			this.successListener = listener;
			return this;
		}

		public Builder<T> setErrorListener(Response.ErrorListener listener) {
			this.errorListener = listener;
			return this;
		}

		public Builder<T> setTypeToken(Class<T> typeToken) {
			this.typeToken = typeToken;
			return this;
		}

		public NetRequest<T> create() {
			NetRequest<T> request = new NetRequest<>(this);
			// With caching off, each request goes to the server even for an identical body.
			request.setShouldCache(false);
			return request;
		}
	}
}
