package com.nokia.mid.appl.sa.io.maps;

/**
 * Listener notified when a map has been rendered.
 */
public interface MapRenderListener {
	    
	/**
	 * Handle Rendered Map - callback method from the Map Interface.
	 * @param id Map Handle
	 */
	void handleRenderedMap (int id);
	  
}
