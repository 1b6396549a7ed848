/*
 * Sends a JSON payload to a named operation and returns the JSON reply.
 */
package ch.renlevio.ws.common;

import org.json.JSONObject;

public interface Client {
	JSONObject sendRequest(String service, JSONObject data) throws ServiceException;
}
