/*
 * Stand-in for the S40 phone service API's ServiceException (package unnamed): a service that
 * cannot be opened or a request it refuses.
 */
package unnamed;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
