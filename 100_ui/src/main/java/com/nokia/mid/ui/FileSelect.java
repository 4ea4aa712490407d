/*
 * A final class with one static call that opens a file selection. It is filtered by a file system
 * name and a media type, can allow several choices, and returns an array of FileSelectDetail.
 */
package com.nokia.mid.ui;

import java.io.IOException;

public final class FileSelect {

	/**
	 * File system names, passed as the first argument of launch.
	 */
	public static final String FILE_SYSTEM_INTERNAL = "INTERNAL";
	public static final String FILE_SYSTEM_EXTERNAL = "EXTERNAL";
	public static final String FILE_SYSTEM_ALL = "ALL";
	/**
	 * Media types: 0 selects all, and every other value is a distinct single bit (1, 2, 4, 8).
	 */
	public static final int MEDIA_TYPE_ALL = 0;
	public static final int MEDIA_TYPE_PICTURE = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;
	public static final int MEDIA_TYPE_VIDEO = 4;
	public static final int MEDIA_TYPE_APPLICATION = 8;

	public static FileSelectDetail[] launch(String fileSystem, int mediaType, boolean allowMultiple) throws IOException, IllegalArgumentException {
		throw new RuntimeException("Stub!");
	}
}
