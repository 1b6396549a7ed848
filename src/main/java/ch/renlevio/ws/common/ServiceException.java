package ch.renlevio.ws.common;

/**
 * Any failure of a web-service call: transport, a non-200 reply or data that does not map.
 */
public class ServiceException extends Exception {

	/**
	 * Fixed, so instances serialized earlier still deserialize while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
