/*
 * Sends GET or POST requests through HttpURLConnection and copies the response bytes into
 * caller-supplied streams. RequestOption collects the method, the body or parameters, the charset,
 * gzip and the buffer size. request() builds the URL, applies headers and the client's timeouts,
 * writes any POST body, then copies either the normal stream or the error stream and returns the
 * status code. text() runs request() into an in-memory buffer and decodes it with the client's
 * response charset into a Response. Setters return this for chaining, and the fields are volatile
 * so later requests see updated values.
 */
package com.jd.jim.cli.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

	private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);

	/**
	 * Milliseconds, read by apply() for each new connection; a setter call after a request only
	 * affects later requests.
	 */
	private volatile int connectTimeout = 3000;
	private volatile int readTimeout = 3000;
	private	volatile String userAgent = "jim-cfs-client";
	private volatile String responseCharset = "utf-8";
	/**
	 * Prefixed to every url in request() when non-empty; the no-arg constructor passes "", so its
	 * callers must give absolute urls.
	 */
	private final String baseUrl;

	public HttpClient() {
		this("");
	}
	
	public HttpClient(String baseUrl){
		this.baseUrl = baseUrl;
	}

	public HttpClient setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public HttpClient setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public HttpClient setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}
	
	public HttpClient setResponseCharset(String responseCharset){
		this.responseCharset = responseCharset;
		return this;
	}

	static class Parameter {
		final String name;

		final String value;

		Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		static Parameter of(String name, String value) {
			return new Parameter(name, value);
		}
	}

	public static class Response<T> {
		final T body;
		final int httpCode;

		Response(T body, int httpCode) {
			this.body = body;
			this.httpCode = httpCode;
		}
		
		public boolean ok(){
			return httpCode == 200;
		}
		
		public boolean notModified(){
			return httpCode == 304;
		}
		
		/**
		 * Any code below 400 counts, so a 304 is a success while not ok().
		 */
		public boolean success(){
			return httpCode < 400;
		}

		public int getHttpCode() {
			return httpCode;
		}

		public T getBody() {
			return body;
		}
	}

	/**
	 * body and parameters exclude each other: withJson() rejects options that already have
	 * parameters, and addParameter() rejects options that already have a body.
	 */
	public static class RequestOption {

		String requestCharset = "utf-8";
		boolean useGzip;
		final String requestMethod;
		String body;
		List<Parameter> parameters;
		String contentType = "text/plain";
		/**
		 * Caps the size of each read chunk in copy(), not the total number of bytes read.
		 */
		int maxBufferSize = 1024 * 64;

		RequestOption(String requestMethod) {
			this.requestMethod = requestMethod;
		}

		public static RequestOption post() {
			return new RequestOption("POST");
		}

		public static RequestOption get() {
			return new RequestOption("GET");
		}

		public RequestOption setMaxBufferSize(int maxBufferSize) {
			this.maxBufferSize = maxBufferSize;
			return this;
		}

		public RequestOption enableGzip() {
			return useGzip(true);
		}

		public RequestOption useGzip(boolean flag) {
			this.useGzip = flag;
			return this;
		}

		public RequestOption withJson(String json) throws IllegalStateException {
			if (!isPost()) {
				throw new IllegalStateException("should in post.");
			}
			if (parameters != null) {
				throw new IllegalStateException("parameters already set.");
			}
			this.contentType = "application/json";
			this.body = json;
			return this;
		}

		public RequestOption addParameter(String name, String value) throws IllegalStateException {
			if (body != null) {
				throw new IllegalStateException("body already set.");
			}
			if (parameters == null) {
				parameters = new ArrayList<Parameter>();
			}
			parameters.add(Parameter.of(name, value));
			// For GET the parameters go into the query string instead, and the content type stays
			// text/plain.
			if (isPost()) {
				contentType = "application/x-www-form-urlencoded";
			}
			return this;
		}

		public RequestOption charset(String charset) {
			this.requestCharset = charset;
			return this;
		}

		boolean isGet() {
			return "GET".equalsIgnoreCase(requestMethod);
		}

		boolean isPost() {
			return "POST".equalsIgnoreCase(requestMethod);
		}

		/**
		 * A POST with neither body nor parameters gets null from toQueryString(), so request()
		 * opens no output stream.
		 */
		String getPostBody() throws UnsupportedEncodingException {
			if (!isPost()) {
				return null;
			}
			if (body == null) {
				return toQueryString(requestCharset, parameters);
			} else {
				return body;
			}
		}

		/**
		 * Content-Encoding gzip declares a compressed body; request() compresses the POST data to
		 * match.
		 */
		void apply(HttpClient client, HttpURLConnection connection) throws ProtocolException {
			if (useGzip) {
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("Content-Encoding", "gzip");
			}
			connection.setRequestMethod(requestMethod);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("User-Agent", client.userAgent);
			connection.setConnectTimeout(client.connectTimeout);
			connection.setReadTimeout(client.readTimeout);
		}

		/**
		 * With parameters a=1 this gives "?a=1", because "" contains no '?'; with no parameters,
		 * or if encoding fails, it gives "".
		 */
		public String requestParam() {
			try {
				return appendQuery("", requestCharset, parameters);
			} catch (Exception e) {
				return "";
			}
		}
	}
	
	/**
	 * The same buffer serves as both out and errorOut, so an error page also becomes the body;
	 * body stays null when nothing was read.
	 */
	public Response<String> text(String url, RequestOption option) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		int status = request(url, option, out, out);
		String body = null;
		if(out.size() > 0){
			body = out.toString(responseCharset);
		}
		return new Response<String>(body, status);
	}
	
	public static void main(String[] args) throws IOException {
		RequestOption ro = RequestOption.post().addParameter("spaceId", "/redis/cluster/13333")
				.addParameter("data", "content").charset("utf-8");
		System.out.println(new HttpClient().text("http://cfs.example/cachecloud-cfs/cfs/update", ro));
	}

	public int request(String url, RequestOption option, OutputStream out, OutputStream errorOut) throws IOException {
		boolean isGet = option.isGet();
		if (isGet) {
			url = appendQuery(url, option.requestCharset, option.parameters);
		}
		// The query is appended before the prefix, so baseUrl must not contain its own query.
		if(!this.baseUrl.isEmpty()){
			url = this.baseUrl.concat(url);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		option.apply(this, connection);
		String postData = option.getPostBody();
		if (postData != null) {
			connection.setDoOutput(true);
			byte[] data = null;
			if (option.useGzip) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
				// close() writes the gzip trailer and must run before toByteArray(), or the data
				// would be truncated.
				GZIPOutputStream gos = new GZIPOutputStream(bos);
				gos.write(postData.getBytes(option.requestCharset));
				gos.close();
				data = bos.toByteArray();
			} else {
				data = postData.getBytes(option.requestCharset);
			}
			int length = data.length;
			// The header carries the length of the bytes actually sent, which is the compressed
			// length when gzip is on.
			connection.setRequestProperty("Content-Length", Integer.toString(length));
			OutputStream post = null;
			try {
				post = connection.getOutputStream();
				post.write(data, 0, length);
			} finally {
				IOUtils.closeQuietly(post);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("header:{}", connection.getHeaderFields());
		}
		final int statusCode = connection.getResponseCode();
		// -1 means the length is unknown; MAX_VALUE makes the min below pick maxBufferSize. A
		// 100-byte body gives a 100-byte buffer, an unknown length 65536; a 0 length gives an
		// empty buffer, whose read returns 0 and ends the copy at once.
		int contentLength = connection.getContentLength();
		if (contentLength == -1) {
			contentLength = Integer.MAX_VALUE;
		}
		InputStream in = null;
		// For statuses of 400 and above this throws IOException, which sends control to the error
		// stream branch.
		try {
			in = connection.getInputStream();
			if (isGzipped(connection)) {
				in = new GZIPInputStream(in);
			}
			copy(in, out, Math.min(option.maxBufferSize, contentLength));
		} catch (IOException e) {
			// When there is an error stream, its body goes to errorOut and the exception is
			// dropped; when there is none and the status is 400 or above, the status is still
			// returned with nothing copied.
			InputStream errorStream = connection.getErrorStream();
			if (errorStream != null) {
				try {
					copy(isGzipped(connection) ? new GZIPInputStream(errorStream) : errorStream, errorOut,
							Math.min(option.maxBufferSize, contentLength));
				} finally {
					IOUtils.closeQuietly(errorStream);
				}
			} else if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				// A success response without an error stream broke while its body was read.
				throw e;
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		return statusCode;
	}

	/**
	 * Reads until read() returns 0 or -1; bufferSize only sets the chunk size, so longer bodies
	 * are copied in several passes.
	 */
	static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int readed = 0;
		while ((readed = in.read(buffer)) > 0) {
			out.write(buffer, 0, readed);
		}
	}

	static String appendQuery(String orignalUrl, String encode, List<Parameter> parameters)
			throws UnsupportedEncodingException {
		String queryString = toQueryString(encode, parameters);
		if (queryString == null) {
			return orignalUrl;
		} else {
			// Uses '&' when the url already has a '?' after its first character: "/a?x=1" with k=v
			// gives "/a?x=1&k=v".
			return new StringBuilder(orignalUrl.length() + queryString.length() + 1).append(orignalUrl)
					.append(orignalUrl.indexOf("?") > 0 ? "&" : "?").append(queryString).toString();
		}
	}

	static String toQueryString(String encode, List<Parameter> parameters) throws UnsupportedEncodingException {
		if (parameters != null && parameters.size() > 0) {
			// Counts down so '&' goes between pairs and never after the last: [a=1, b=2] gives
			// "a=1&b=2"; names and values are URL-encoded in the given charset.
			int i = parameters.size();
			StringBuilder buffer = new StringBuilder();
			for (Parameter param : parameters) {
				buffer.append(URLEncoder.encode(param.name, encode)).append("=")
						.append(URLEncoder.encode(param.value, encode));
				if (--i > 0) {
					buffer.append("&");
				}
			}
			return buffer.toString();
		}
		return null;
	}

	static boolean isGzipped(HttpURLConnection connection) {
		String encoding = connection.getContentEncoding();
		// Substring match, so any Content-Encoding value containing "gzip" makes the caller wrap
		// the stream in GZIPInputStream.
		if (encoding != null && encoding.indexOf("gzip") >= 0) {
			return true;
		}
		return false;
	}
}
