/*
 * A plain record of one chosen file, with its MIME type, display name, size and URL as public
 * fields.
 */
package com.nokia.mid.ui;

public class FileSelectDetail {

	public String mimeType;
	public String displayName;
	public long size;
	public String url;

	public FileSelectDetail() {
		throw new RuntimeException("Stub!");
	}
}
