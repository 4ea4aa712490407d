package com.nokia.mid.appl.vira;

public interface BinaryHandler {

	/**
	 * Decides whether ref and aux belong together before bind links them.
	 */
	public boolean matches(Object ref, Object aux);
	
	/**
	 * Binds the reference to the auxiliary object.
	 *  
	 * @param ref
	 * @param aux
	 */
	public void bind(Object ref, Object aux);
}
