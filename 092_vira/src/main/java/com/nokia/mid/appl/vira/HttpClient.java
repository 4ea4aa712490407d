package com.nokia.mid.appl.vira;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This is the HttpClient class.
 */
public final class HttpClient implements HttpClient2 {

	/**
	 * Processes as servlet would process a GET request.
	 * @param retriever
	 *            Endpoint
	 * @param requestHeaders
	 *            to be sent (excluding user agent, which is assigned locally)
	 * @param maxTime
	 *            maximum content length accepted (or -1 if none)
	 * @return response header information.
	 */
	public final Headers get(final Endpoint retriever,
			final Headers requestHeaders, final long maxTime) {
		Headers response;
		// maxTime is a content-length limit in bytes; -1 disables it.
		response = request(retriever, "GET", requestHeaders, maxTime);
		return response;
	}

	/**
	 * Processes as servlet would process a POST request.
	 * @param recipient
	 *            Endpoint
	 * @param postData
	 *            to be added (as with the get, excluding user agent and
	 *            automatically added content length header)
	 * @return response header information
	 */
	
	public final Headers post(final Endpoint recipient,
			final Headers postData) {
		Headers response;
		// POST responses have no size limit.
		response = request(recipient, "POST", postData, -1);
		return response;
	}

	/**
	 * Opens a connection.
	 * @param retriever
	 *            Endpoint from which given resource information should be
	 *            retrieved.
	 * 
	 * @param requestHeaders
	 *            request headers to be passed.
	 * @param method
	 *            HTTP method to be used (typically GET or POST).
	 * @return HttpConnection instance holding open connection (awaiting
	 *         response), or null on failure.
	 */
	private static HttpConnection openConnection(final Endpoint retriever,
			final Headers requestHeaders, final String method) {
		HttpConnection conn = null;

		OutputStream out = null;
		try {
			// The third argument asks the platform to throw on timeouts.
			conn = (HttpConnection) Connector.open(retriever.getUrl(),
					Connector.READ_WRITE, true);
			conn.setRequestMethod(method); // get or post

			// Caller headers are applied after these, so a caller key with the same name replaces
			// the value.
			conn.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.1");
			conn.setRequestProperty("Accept", "*/*");

			Enumeration headers = requestHeaders.keys();
			while (headers.hasMoreElements()) {
				// Adds header values to the request header stream.

				String key = (String) headers.nextElement();
				conn.setRequestProperty(key, requestHeaders.get(key));
			}

			// Set after the caller headers so the body's real length wins. For example, a 42-byte
			// body sends "42".
			if (requestHeaders.body != null) {
				conn.setRequestProperty("Content-Length", Integer.toString(
						requestHeaders.body.length));
			}

			// The output stream is opened and flushed even when there is no body.
			out = conn.openOutputStream();

			if (requestHeaders.body != null) {
				out.write(requestHeaders.body);
			}
			out.flush();
		} catch (IOException iox) {

			// On any write failure the connection is closed and null is returned, so no response
			// is read.
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException io) {
				}
				conn = null;
			}
		} finally {
			// Only the output stream is closed; the connection stays open for readResponse.
			if (out != null) {
				try {
					out.close();
				} catch (IOException io) {
				}
			}
		}
		return conn;
	}

	/**
	 * Reads response from the given connection, closing the stream and the
	 * connection afterwards.
	 * @param conn
	 *            connection instance responding to HTTP request.
	 * @param maxTime
	 *            maximum content length allowed
	 * @return Headers containing headers and entity body, or null on failure.
	 */
	private static final Headers readResponse(final HttpConnection conn,
			final long maxTime) {
		final int BUF_SIZE = 512;
		Headers headers = new Headers();

		InputStream stream = null;
		try {
			System.currentTimeMillis();
			headers.statusCode = conn.getResponseCode();

			int i = 0;
			String key = conn.getHeaderFieldKey(i);
			// No point in proceeding any further if no status code
			if (headers.statusCode == -1) {
				// A status of -1 returns headers with no body; the finally block still closes the
				// connection.
				return headers; // effectively no response
			}

			while (key != null) {
				// The announced Content-Length is stored in lastModified. An unparseable value
				// becomes -1, which never trips the size check.
				if (key.equalsIgnoreCase("Content-Length")) {
					try {
						// record the announced length of the response
						headers.lastModified = Long.parseLong(
								conn.getHeaderField(i));
					} catch (NumberFormatException nx) {
						headers.lastModified = -1;
					}
				}

				// Every header is copied, including Content-Length.
				headers.put(key, conn.getHeaderField(i));

				key = conn.getHeaderFieldKey(++i);
			}

			// Rejects early from the announced length. The exception turns the result into null.
			if ((maxTime > 0) && (headers.lastModified > maxTime)) {
				// The length of this content exceeds that for the device

				throw new IOException("Content is too large "
						+ "for the device. (from response header)");
			}

			if (headers.statusCode != HttpConnection.HTTP_NOT_MODIFIED
					&& headers.statusCode != HttpConnection.HTTP_NO_CONTENT) {
				// 304 and 204 responses carry no body.
				stream = conn.openInputStream();

				int totalDataRead = 0;
				// A known length is read into an array of that size; with getLength -1 the body is
				// read to the end of the stream.
				final int length = (int) conn.getLength();
				int bytesRemaining = length;

				if (length >= 0) {
					headers.body = new byte[length];
					while (true) {
						// At most 512 bytes per read. For example, a length of 1200 is read as
						// 512, 512 and 176.
						int read = bytesRemaining < BUF_SIZE ? bytesRemaining
								: BUF_SIZE;

						read = stream.read(headers.body, totalDataRead, read);

						// An early end of stream leaves the rest of the array zero-filled at the
						// announced size.
						if (read <= 0) {
							// reached end of message
							break;
						}

						totalDataRead += read;
						bytesRemaining -= read;
						if ((maxTime > 0) && (totalDataRead > maxTime)) {
							throw new IOException("Content"
									+ " is too large for the "
									+ "device (while reading)");
						}

						if (bytesRemaining <= 0) {
							break;
						}
					}
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[BUF_SIZE];
					int read;
					while ((read = stream.read(buf, 0, BUF_SIZE)) > 0) {
						bos.write(buf, 0, read);
						if ((maxTime > 0) && (bos.size() > maxTime)) {
							throw new IOException("Content"
									+ " is too large for the "
									+ "device (while reading)");
						}
					}
					headers.body = bos.toByteArray();
				}
			}
		} catch (IOException iox) {
			// IO, argument and security failures all yield null, which looks the same as a failed
			// open.
			headers = null;
		} catch (IllegalArgumentException iae) {
			headers = null;
		} catch (SecurityException se) {
			headers = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException io) {
				}
			}
			// The connection is always closed here, including on success.
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException io) {
				}
			}
		}
		return headers;
	}

	/**
	 * Sends a request using the given method. This covers the details common to
	 * GET and POST methods.
	 * @param retriever
	 *            Endpoint from which given resource information should be
	 *            retrieved.
	 * 
	 * @param requestHeaders
	 *            request headers and body to be sent.
	 * @param method
	 *            HTTP method to be used (typically GET or POST).
	 * @param maxTime
	 *            maximum content length accepted (or -1 if none)
	 * @return returns Headers holding server response to request, or null.
	 */
	private static Headers request(final Endpoint retriever,
			final String method, final Headers requestHeaders,
			final long maxTime) {

		Headers headers = null;
		HttpConnection conn = openConnection(retriever, requestHeaders, method);
		// Returns null if the request could not be sent.
		if (conn != null) {
			headers = readResponse(conn, maxTime);
		}
		return headers;
	}
}
