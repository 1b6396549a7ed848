/*
 * Base for request objects that send their JSON through a Client given at construction; without a
 * Client, sending fails.
 */
package ch.renlevio.ws.common;

import org.json.JSONObject;

public abstract class RequestType extends Type {

	// sendRequest "callback"
	private Client client;
	
	public RequestType() {
		super();
	}
	
	public RequestType(JSONObject data) throws ServiceException {
		super(data);
	}
	
	public RequestType(Client client) {
		this.client = client;
	}
	
	protected JSONObject sendRequest(String operationName, JSONObject data) throws ServiceException {
		// Only the Client constructor sets this field, so requests built any other way fail here.
		if (this.client == null) {
			throw new ServiceException("no client");
		}
		return this.client.sendRequest(operationName, data);
	}

}
