package com.nokia.mid.appl.bkg2;

/**
 * This class is used for providing a player instance
 * to lookup current values of the board
 * 
 * @see Model
 */
class ProxyBoard {
	
	/**
	 * The reference to the model instance
	 */
	private Model model;
	
	/**
	 * Instantiates a proxy object to the model, so that
	 * the player cannot execute any arbitrary, illegal
	 * or inappropriate operation on the model
	 * 
	 * @param model The model instance
	 * 
	 * @see Model
	 */
	public ProxyBoard(Model model) {
		this.model=model;
	}
	
	/**
	 * Returns the pip count of black
	 * 
	 * @return The pip count of black
	 */
	public int getBlackPipCount() throws FatalErrorException {
		return model.getBlackPipCount();
	}
	
	/**
	 * Returns the pip count of white
	 * 
	 * @return The pip count of white
	 */
	public int getWhitePipCount() throws FatalErrorException {
		return model.getWhitePipCount();
	}
}
