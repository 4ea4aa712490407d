/*
 * A RecordStoreCache that reports free space through a JSR-75 file connection at the URL held in
 * the preference "storage_jsr75_rms_base". Construction throws IllegalStateException when that
 * preference is absent.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStorage extends RecordStoreCache {
	public FileStorage( PreferenceStore prefs ) {
		super( prefs );
		storagePath = prefs.getString( "storage_jsr75_rms_base" );
		if( storagePath == null )
			throw new IllegalStateException(
			        "property 'storage_jsr75_rms_base' cannot be undefined" );
	}

	/**
	 * Opens read-only and closes in finally. An unopenable path, a URL rejected with
	 * IllegalArgumentException, or a SecurityException each report 0 bytes free.
	 */
	protected long getFreeStorage() {
		long res = 0;
		try {
			FileConnection con = (FileConnection) Connector.open( storagePath,
			        Connector.READ );
			try {
				res = con.availableSize();
			} finally {
				try {
					con.close();
				} catch( IOException e ) {
				}
			}
		} catch( IOException e ) {
			return 0;
		} catch( IllegalArgumentException e ) {
			return 0;
		} catch( SecurityException e ) {
			return 0;
		}
		return res;
	}

	private final String storagePath;
}
