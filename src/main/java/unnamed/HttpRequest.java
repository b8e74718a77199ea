package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kalmeo.kuix.core.f;

final public class HttpRequest 
	implements Action {

	private Object userData = null;
	
	private String url = null;
	
	private String method = null;
	
	private QueryParam[] params = null;
	
	private StringBuffer body = null;
	
	private QueryParam[] headers = null;
	
	private Point multipart = null;
	
	private boolean buffered = false;
	
	private ResponseListener listener = null;
	
	private boolean cancelled = false;
	
	private int bodyLength = 0;
	private int contentLength = 0;
	private int bytesSent = 0;
	private int bytesReceived = 0;
	
	/**
	 * Show the authentication panel if the server responds with
	 * 401 (NOT_AUTHORIZED)
	 */
	private boolean reauthOnFail = false;
	
	public static HttpRequest get(String url, QueryParam[] params, StringBuffer body,
			QueryParam[] headers, boolean buffered, boolean reauthOnFail, 
			ResponseListener listener, Object userData) {
	
		return create("GET", url, params, null, headers, null, buffered, reauthOnFail, listener, userData);
	}
	
	public static HttpRequest post(String url, QueryParam[] params, StringBuffer body,
			QueryParam[] headers, Point multipart, boolean buffered, boolean reauthOnFail, 
			ResponseListener listener, Object userData) {

		return create("POST", url, params, body, headers, multipart, buffered, reauthOnFail, listener, userData);
	}
	
	private static HttpRequest create(String method, String url, QueryParam[] params, 
			StringBuffer body, QueryParam[] headers, Point multipart, 
			boolean buffered, boolean reauthOnFail, ResponseListener listener, Object userData) {

		HttpRequest request = new HttpRequest();
	
		request.method = method;
		request.url = url;
		request.params = params;
		request.body = body;
		request.headers = headers;
		request.multipart = multipart;
		request.buffered = buffered;
		request.reauthOnFail = reauthOnFail;
		request.listener = listener;
		request.userData = userData;
		
		return request;
	}
	
	private HttpRequest() {
		super();
	}
	
	/**
	 * Cancel the request at any point
	 */
	public final void cancel() {
		// Only a flag is set. It is checked between steps and body chunks, so a blocking network
		// call already under way is not interrupted.
		cancelled = true;
	}
	
	/**
	 * Writes the body in chunks of 512 bytes, stopping when the request
	 * is cancelled
	 * 
	 * @param oStream
	 * 		OutputStream to write the body to
	 * @param body
	 * 		body data to write
	 * @throws IOException
	 * 		j2me IOException
	 */
	private void writeBody(final OutputStream oStream, byte[] body) 
		throws IOException {
		
		if (cancelled)
			return;
		
		// The loop ends on a pass that finds nothing left. For example, 1200 bytes go out as 512,
		// 512 and 176, then a pass with 0.
		if (body.length > 512) {
			int pos = 0;
			int msize = 0;
			
			do {
				// prepare next mark
				msize = Math.min(512, body.length - pos);
				
				// writing
				if (msize > 0) {
					oStream.write(body, pos, msize);
					pos += msize;
					bytesSent += msize;
					
					if (listener != null) {
						// no progress notification
					}
				}
				
			} while (cancelled == false && msize > 0);
		}
		else {
			oStream.write(body);
			bytesSent += body.length;
			
			if (listener != null) {
				// no progress notification
			}
		}
	}
	
	public final boolean execute() {
		HttpConnection httpConn = null;
		HttpResponse response = new HttpResponse();
		
		try {
			// use the prepared body, else build it from the params
			StringBuffer buff = this.body != null ? this.body : new StringBuffer();
			
			if (this.body == null && this.params != null && this.params.length > 0) {
				for (int i = 0; i < this.params.length; i++) 
					if (this.params[i] != null) {
						buff.append(FocusNavigator.urlEncode(this.params[i].getKey())).append("=");
						buff.append(FocusNavigator.urlEncode(this.params[i].getValue()));

						// multiple entries
						if (i + 1 < this.params.length) 
							buff.append("&");
					}
			}
			
			// append language info
			if (buff.toString().indexOf("language") == -1) {
				// The test looks for a substring in the whole query, so any key or value
				// containing "language" stops the language parameter from being added.
				if (buff.length() > 0) 
					buff.append("&");
				
				buff.append("language=");
				buff.append(FocusNavigator.urlEncode(f.a_15()));
			}
			
			/* ##########################################################
			 * Handling both GET/POST method
			 * for GET we just add the params and body into URL string
			 *###########################################################*/
			StringBuffer urlBuffer = new StringBuffer(url);
			
			// Only GET carries the query in the URL. POST sends the same text as the body.
			if ("GET".equals(method)) {
				if (buff.length() > 0) {
					urlBuffer.append("?");
					urlBuffer.append(buff.toString());
				}
			}

			// count the outgoing data, including the header size
			TrafficCounter.getInstance().addSentBytes(urlBuffer.toString().length());
			
			// These counts are string lengths, taken before connecting, so they are added even
			// when the request later fails or is cancelled.
			if (headers != null)
				TrafficCounter.getInstance().addSentBytes(QueryParam.totalLength(headers));
			
			if (params != null)
				TrafficCounter.getInstance().addSentBytes(QueryParam.totalLength(params));
			
			try {
				// connect to URL
				httpConn = (HttpConnection) Connector.open(urlBuffer.toString());
				
				// set request method
				httpConn.setRequestMethod(method);
				
				// setup headers
				if (headers != null) {
					for (int i = 0; i < headers.length; i++) 
						if (headers[i] != null) {
							String value = headers[i].getValue();
							if (value != null) 
								httpConn.setRequestProperty(headers[i].getKey(), value);
						}
				}
				
				// send query if any
				if (cancelled == false) {
					if ("POST".equals(method)) {
						OutputStream oStream = null;
						
						try {
							oStream = httpConn.openOutputStream();
							
							if (multipart != null) {
								throw new IllegalArgumentException("Multipart not supported!");
							}
							else {
								if (body == null) {
									if (params == null) 
										throw new IOException("No data to POST - either prepared args, input args or multipart must be non-null");
								}

								byte[] bodyar = buff.toString().getBytes();
								bodyLength = bodyar.length;
								
								writeBody(oStream, bodyar);
							}
						}
						finally {
							if (oStream != null) {
								try {
									oStream.close();
								}
								catch (IOException e) {
									// ignore
								}
							}
						}
					}
				
					// get response code and response
					if (cancelled == false) {
						// fetch response headers
						readHeaders(httpConn, response);
						
						// fetch response code
						response.statusCode = httpConn.getResponseCode();
			
						// handle response if only the status code 200 given
						if (response.statusCode == 200 && cancelled == false) {
							// get content type
							response.contentType = httpConn.getHeaderField("content-type");
							
							/*##################################################
							 * assign and parse the content type and its charset
							 ################################################### */
							if (response.contentType == null) {
								// A response without a content type is taken as XML in UTF-8.
								response.contentType = "application/xml";
								response.charset = "utf-8";
							}
							else {
								// For example, "text/xml; charset=\"UTF-8\"" yields contentType
								// "text/xml" and charset UTF-8. A parameter after ';' without '='
								// raises an IOException.
								int sep = response.contentType.indexOf(';');
								
								if (sep >= 0) {
									response.charset = response.contentType.substring(sep + 1).trim();
									
									int eq = response.charset.indexOf('=');
									if (eq >= 0) {
										String charset = response.charset.substring(eq + 1).trim();
										
										// remove surrounding quotes
										if (charset.startsWith("\"") && charset.endsWith("\"") ||	
												charset.startsWith("'") && charset.endsWith("'")) {
											
											charset = charset.substring(1, charset.length() - 1);
										}
										
										response.charset = charset;
									}
									else 
										throw new IOException("Missing charset value: " + response.charset);
									
									response.contentType = response.contentType.substring(0, sep).trim();
								}
								
								// Only UTF-8 is accepted, in any letter case. A content type
								// without ';' leaves charset null and passes.
								if (response.charset != null && 
									"utf-8".equals(response.charset.toLowerCase()) == false) {
									
									throw new IOException("Unsupported charset: " + response.charset);
								}
							}
							
							/* #############################################
							 * if the response should be buffered, its content
							 * is read into a byte array;
							 *
							 * if not, the input stream is handed over.
							 ################################################ */
							
							if (buffered) {
								// Received traffic is counted from the declared length, not from
								// the bytes actually read.
								long recvtmp = httpConn.getLength();
								
								// body read here
								response.body = this.readBody(httpConn);
								
								// count the byte
								TrafficCounter.getInstance().addReceivedBytes(recvtmp);
							}
							else {
								// The receiver owns this stream and has to close it, as
								// NewsScreen2 does.
								InputStream iStream = httpConn.openInputStream();

								// actual body
								response.body = new LoggingInputStream(iStream);
							}
						}
					}
				}
			}
			finally {
				if (httpConn != null && !(response.body instanceof InputStream)) {
					httpConn.close();
				}
			}
			
			/* ##################################################
			 * check response code 
			 *################################################### */
			
			int code = response.statusCode;
			
			TrafficCounter.getInstance().addReceivedBytes(QueryParam.totalLength(response.headers));
			
			// Mapping: 401 gives E_HTTP_3 and, with reauthOnFail, also queues the password panel.
			// 500 and above give E_HTTP_4 with the code, other 4xx give E_HTTP_5, and anything
			// else, such as 3xx, gives E_HTTP_2 with the code.
			if (200 != code) {
				String errorMessage = null;
				
				if (401 == code) {
					if (reauthOnFail) {
						WorkerQueue.INSTANCE.addTask(new ShowNewPasswordAction(this));
					}
					
					errorMessage = f.a_14("E_HTTP_3");
				}
				else {
					if (500 <= code)
						 errorMessage = f.a_14("E_HTTP_4")
						+ " [" + code + "]";
					
					else if (400 <= code)
						errorMessage = f.a_14("E_HTTP_5");

					else 
						errorMessage = f.a_14("E_HTTP_2") 
						+ " [" + code + "]";
				}
					
				throw new Exception(errorMessage); 
			}
		}
		catch (SecurityException se) {
			// A denied network permission ends here and is reported as E_SEC.
			String errorMessage = f.a("E_SEC", new String[] { "Network" }); 
			
			response.error = new Exception(errorMessage);
		}
		catch (IOException e) {
			String errorMessage = f.a_14("E_HTTP_1");
			
			response.error = new Exception(errorMessage);
		}
		catch (Throwable e) {
			// fallbacks for any other unexpected error. This will be necessary 
			// to keep application state running. Listeners take a null message for no failure,
			// so a throwable without one is reported as unexpected.
			response.error = new Exception(e.getMessage() != null ? e.getMessage() : f.a_14("E_UNEXPECTED"));
		}
		finally {
			// the response is always handed over and errors are never passed on
			SaveAction sRequest = new SaveAction(this, response);
			
			// Returning from finally discards any throwable, so execute always returns true. The
			// outcome reaches the listener only through the queued SaveAction.
			WorkerQueue.INSTANCE.addTask(sRequest);
			
			return true;
		}
	}
	
	/**
	 * Read the response into a byte array.
	 * 
	 * @param con
	 * @return the body, or null if the request was cancelled
	 * @throws IOException 
	 */
	private byte[] readBody(HttpConnection con) throws IOException {
		InputStream iStream = null;
		ByteArrayOutputStream bOStream = null;

		contentLength = con.getHeaderFieldInt("content-length", 0);
		
		byte[] buff = new byte[512];

		try {
			iStream = con.openInputStream();

			bOStream = new ByteArrayOutputStream();
			
			int read = 0;
			// Cancellation is tested after each read, so a chunk read after cancel is dropped and
			// the method returns null.
			while ((read = iStream.read(buff)) > 0 && cancelled == false) {
				bOStream.write(buff, 0, read);
				bytesReceived += read;
				
				if (listener != null) {
					// no progress notification
				}
			}
		}
		finally {
			if (iStream != null)
				iStream.close();
			
			if (bOStream != null)
				bOStream.close();
		}
		
		if (cancelled)
			return null;
		
		return bOStream.toByteArray();
	}
	
	
	/**
	 * Read all headers of response and construct property array in response 
	 * object for that purpose
	 * 
	 * @param httpConn
	 * 		Connection of the response
	 * @param response
	 * 		HttpResponse to be filled
	 */
	private static void readHeaders(HttpConnection httpConn, HttpResponse response) throws IOException {
		// count the total size of header
		int size = 0;
		
		// Two passes: the first counts entries up to the first missing key or value, and the
		// second fills an array of exactly that size. Short.MAX_VALUE only bounds the loop.
		for (int i = 0; i < Short.MAX_VALUE; i++) {
			final String key = httpConn.getHeaderFieldKey(i);
			final String value = httpConn.getHeaderField(i);

			if (key == null || value == null)
				break;

			++size;
		}

		// now assign the array and read again
		response.headers = new QueryParam[size];

		for (int i = 0; i < Short.MAX_VALUE; i++) {
			final String key = httpConn.getHeaderFieldKey(i);
			final String value = httpConn.getHeaderField(i);

			if (key == null || value == null)
				break;
			
			response.headers[i] = new QueryParam(key, value);
		}
	}

	static Object getUserData(HttpRequest request) {
		return request.userData;
	}
	
	static ResponseListener getListener(HttpRequest request) {
		return request.listener;
	}
}
