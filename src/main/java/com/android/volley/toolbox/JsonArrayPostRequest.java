/*
 * The constructor stores the listener and params. Volley calls getParams to build the POST body,
 * then parseNetworkResponse on a network thread to turn the bytes into a JSONArray, then
 * deliverResponse with the result.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POSTs params form-encoded (no body when params is null) and parses the reply as a JSONArray.
 */
public class JsonArrayPostRequest extends Request<JSONArray> {
	private final Listener<JSONArray> mListener;
	private final Map<String, String> mParams;

	public JsonArrayPostRequest(String url, Listener<JSONArray> listener, ErrorListener errorListener,
			Map<String, String> params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() {
		// The caller's map is returned as is, so later changes to it show up in a body built
		// afterwards.
		return mParams;
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset from Content-Type, or UTF-8 when none is named; for example,
			// "application/json" decodes as UTF-8.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			// The cache entry is derived from the reply's headers, so the queue's disk cache
			// follows them.
			return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both kinds of decoding failure become a ParseError, which reaches the error listener
			// instead of mListener.
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONArray response) {
		// Runs on the delivery thread, and only after parsing succeeded.
		mListener.onResponse(response);
	}
}
