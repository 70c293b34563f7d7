package z9.jsonapi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;

/**
 * Base of the clients of JSON APIs over HTTP(S). Each reply is read whole, and a reply whose
 * status is not 2xx throws.
 */
public abstract class JsonApiBase {

	protected final Logger logger;

	/** Sent as headers on every request */
	protected final Map<String, String> additionalHeaderProperties = new LinkedHashMap<>();

	private HttpClient httpClient;

	/**
	 * @param host with port and useHttps, the server; the subclass builds its URLs from them
	 * @param username with password, sent as basic auth on every request; null for none
	 */
	protected JsonApiBase(Logger logger, String host, int port, boolean useHttps, String username, String password) {
		this.logger = logger;
		if (username != null) {
			// A null password is sent as empty, e.g. "admin" gives "admin:", encoded as "Basic
			// YWRtaW46".
			String credentials = username + ":" + (password == null ? "" : password);
			additionalHeaderProperties.put("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Must be called before any request, or every call throws IllegalStateException. The client is
	 * not closed here.
	 */
	public void bind(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public InputStream invoke_ReturnStream(String url) throws Exception {
		// The whole body is already in memory, and the stream only wraps it.
		return new ByteArrayInputStream(invoke_ReturnBytes(url));
	}

	public byte[] invoke_ReturnBytes(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	public InputStream post_ReturnStream(String url, String content, String contentType) throws Exception {
		HttpPost post = new HttpPost(url);
		// With null content the POST goes without a body, and contentType is not used.
		if (content != null) post.setEntity(new StringEntity(content, ContentType.create(contentType, StandardCharsets.UTF_8)));
		return new ByteArrayInputStream(execute(post));
	}

	public void delete(String url) throws Exception {
		execute(new HttpDelete(url));
	}

	private byte[] execute(HttpRequestBase request) throws Exception {
		if (httpClient == null) throw new IllegalStateException("No HttpClient bound");
		// setHeader replaces any header of the same name already on the request.
		for (Map.Entry<String, String> header : additionalHeaderProperties.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		// Only the method and path reach the log and the error, so query strings stay out.
		String target = request.getMethod() + " " + request.getURI().getPath();
		if (logger.isTraceEnabled()) logger.trace(target);
		HttpResponse response = httpClient.execute(request);
		// The body is read before the status check, so the entity is consumed and the connection
		// released even on failure.
		byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		// e.g. a 401 throws "GET /path failed: HTTP/1.1 401 Unauthorized", and the body is
		// dropped.
		if (status < 200 || status > 299) {
			throw new Exception(target + " failed: " + response.getStatusLine());
		}
		return body;
	}
}
