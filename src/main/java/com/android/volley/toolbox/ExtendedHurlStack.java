/*
 * performRequest runs the normal HurlStack request. For an ExtendedRequest with a 2xx reply and a
 * body, it copies the headers into a case-insensitive map, hands the body stream to the request's
 * saveNetworkResponse, closes the stream and then removes the entity.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * HurlStack that streams the body of a successful ExtendedRequest into its saveNetworkResponse
 * and leaves BasicNetwork an empty body. A failed save is reported as an IOException.
 */
public class ExtendedHurlStack extends HurlStack {

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		HttpResponse response = super.performRequest(request, additionalHeaders);
		// Other request types pass through unchanged.
		if (!(request instanceof ExtendedRequest)) {
			return response;
		}
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// Error statuses and replies without an entity come back untouched, so BasicNetwork
		// handles them as usual.
		if (status < 200 || status > 299 || entity == null) {
			return response;
		}

		// Case-insensitive, so the lookup of "Content-Encoding" in isGzipped matches any casing
		// the server sends; for a repeated header name, the last value wins.
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Header header : response.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		ExtendedRequest<?> extended = (ExtendedRequest<?>) request;
		InputStream in = entity.getContent();
		boolean saved;
		try {
			saved = extended.saveNetworkResponse(headers, in, extended.getDestPath());
		} finally {
			// The stream is closed even when saveNetworkResponse throws.
			in.close();
		}
		if (!saved) {
			throw new IOException("could not save the response of " + request.getUrl());
		}
		// With no entity left, BasicNetwork reads no body; the stream has already been consumed.
		response.setEntity(null);
		return response;
	}
}
