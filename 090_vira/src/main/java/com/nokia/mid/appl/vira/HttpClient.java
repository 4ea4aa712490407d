/*
 * Sends an HTTP request through the MIDP connection framework and gathers the response into an
 * HttpMessage. Both send overloads go through sendRequest. sendRequest first calls openConnection,
 * which opens the URL and writes headers and body, then passes the open connection to
 * readResponse, which reads status, headers and body and closes the connection. An IOException
 * while opening or writing gives null, and readResponse also turns argument and security errors
 * into null. The overload with a size limit uses GET, the other POST with no limit.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient implements HttpClient2 {
    /**
     * The limit applies both to a declared Content-Length and to the bytes actually read; zero or
     * negative disables it.
     */
    @Override
    public HttpMessage send(HttpRequest dest, HttpMessage message, long maxResponseSize) {
        return sendRequest(dest, "GET", message, maxResponseSize);
    }

    /**
     * Passing -1 means the response size is not checked.
     */
    @Override
    public HttpMessage send(HttpRequest dest, HttpMessage message) {
        return sendRequest(dest, "POST", message, -1L);
    }

    /**
     * Opens the URL for read and write with timeout exceptions requested, sets the method, fixed
     * User-Agent and Accept headers, then copies every header of message, so a message header with
     * the same name can replace them. Returns null after closing whatever was opened if an
     * IOException occurs.
     */
    private static HttpConnection openConnection(HttpRequest dest, HttpMessage message, String methodName) {
        HttpConnection c = null;
        OutputStream os = null;
        try {
            try {
                c = (HttpConnection) Connector.open(dest.getUrl(), 3, true);
                c.setRequestMethod(methodName);
                c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
                c.setRequestProperty("Accept", "*/*");
                Enumeration keys = message.getHeaderKeys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = message.getHeader(key);
                    c.setRequestProperty(key, value);
                }
                // Content-Length is set only when there is a body, and before the output stream is
                // opened.
                if (message.body != null) {
                    c.setRequestProperty("Content-Length", Integer.toString(message.body.length));
                }
                os = c.openOutputStream();
                if (message.body != null) {
                    os.write(message.body);
                }
                os.flush();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ex) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                    c = null;
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return c;
        } catch (Throwable th) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
    }

    /**
     * Reads the status code, copies headers by index until getHeaderFieldKey returns null, then
     * reads the body unless the status is 304 or 204. The connection and input stream are closed
     * on every path.
     */
    private static final HttpMessage readResponse(HttpConnection c, long maxResponseSize) {
        HttpMessage message = new HttpMessage();
        InputStream is = null;
        try {
            try {
                System.currentTimeMillis();
                message.responseCode = c.getResponseCode();
                int idx = 0;
                String name = c.getHeaderFieldKey(0);
                // A response code of -1 skips headers and body, and the message comes back holding
                // only that code.
                if (message.responseCode != -1) {
                    while (name != null) {
                        if (name.equalsIgnoreCase("Content-Length")) {
                            try {
                                // An unparsable Content-Length is stored as -1, which never trips
                                // the size check below.
                                message.contentLength = Long.parseLong(c.getHeaderField(idx));
                            } catch (NumberFormatException e) {
                                message.contentLength = -1L;
                            }
                        }
                        String headerField = c.getHeaderField(idx);
                        message.setHeader(name, headerField);
                        idx++;
                        name = c.getHeaderFieldKey(idx);
                    }
                    // This check uses the declared length before any body byte is read.
                    if (maxResponseSize > 0 && message.contentLength > maxResponseSize) {
                        throw new IOException("Content is too large for the device. (from response header)");
                    }
                    if (message.responseCode != 304 && message.responseCode != 204) {
                        is = c.openInputStream();
                        // With a known length the body goes into an array of exactly that size,
                        // read in chunks of at most 512 bytes; a read of zero or less ends the
                        // loop early.
                        int responseSize = (int) c.getLength();
                        int bytesLeftInResponse = responseSize;
                        if (responseSize >= 0) {
                            message.body = new byte[responseSize];
                            int bytesRead = 0;
                            do {
                                int portion = is.read(message.body, bytesRead, 512 < bytesLeftInResponse ? 512 : bytesLeftInResponse);
                                if (portion <= 0) {
                                    break;
                                }
                                bytesRead += portion;
                                bytesLeftInResponse -= portion;
                                if (maxResponseSize > 0 && bytesRead > maxResponseSize) {
                                    throw new IOException("Content is too large for the device (while reading)");
                                }
                            } while (bytesLeftInResponse > 0);
                        } else {
                            // Length unknown: the body grows in a ByteArrayOutputStream, and the
                            // limit is checked after each chunk.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[512];
                            int portion;
                            while ((portion = is.read(buf, 0, buf.length)) > 0) {
                                bos.write(buf, 0, portion);
                                if (maxResponseSize > 0 && bos.size() > maxResponseSize) {
                                    throw new IOException("Content is too large for the device (while reading)");
                                }
                            }
                            message.body = bos.toByteArray();
                        }
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IllegalArgumentException ex) {
                message = null;
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ex) {
                message = null;
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (SecurityException ex) {
                message = null;
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
        return message;
    }

    /**
     * When the connection could not be opened or written no read is attempted and null is
     * returned.
     */
    private static HttpMessage sendRequest(HttpRequest dest, String methodName, HttpMessage message, long maxResponseSize) {
        HttpMessage result = null;
        HttpConnection c = openConnection(dest, message, methodName);
        if (c != null) {
            result = readResponse(c, maxResponseSize);
        }
        return result;
    }
}
