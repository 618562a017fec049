/*
 * Builds one HTTP request against host + url. AddParam accumulates form-encoded pairs, Execute
 * sends them as a POST body or a GET query and keeps the reply body as text, and getResponse
 * returns that text afterwards. getResponse is null until an Execute call has succeeded, and a
 * client can be executed again with the same parameters.
 */
package com.fenmeza.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP(S) call to host + url. POST sends the params form-encoded; GET appends them to the query.
 */
public class RestClient {
	/**
	 * Both the connection and each read time out after 30 seconds.
	 */
	private static final int TIMEOUT = 30000;

	public enum RequestMethod {
		GET, POST
	}

	private final String address;
	private final StringBuilder params = new StringBuilder();
	private String response;

	public RestClient(String url, String host) {
		this.address = host + url;
	}

	public void AddParam(String name, String value) {
		// Pairs are joined with '&', and both name and value are URL-encoded, with a null value
		// sent as empty; for example, AddParam("a b", null) adds "a+b=".
		if (params.length() > 0)
			params.append('&');
		params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public void Execute(RequestMethod method) throws Exception {
		String target = address;
		if (method == RequestMethod.GET && params.length() > 0)
			target += (target.contains("?") ? "&" : "?") + params;
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method.name());
			if (method == RequestMethod.POST) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// getInputStream throws for error status codes, so a failed reply surfaces as an
			// exception from Execute and response keeps its previous value.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			response = body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}
}
