/*
 * Base for values with a JSON form; toString prints that form, or the error message if the
 * conversion fails.
 */
package ch.renlevio.ws.common;

import org.json.JSONObject;

public abstract class Type {

	public Type() {
	}
	
	/**
	 * setData runs before subclass field initializers, so a subclass field filled here must have
	 * no initializer, because one would overwrite the value.
	 */
	public Type(JSONObject data) throws ServiceException {
		this.setData(data);
	}
	
	protected abstract JSONObject getData() throws ServiceException;
	protected abstract void setData(JSONObject data) throws ServiceException;
	
	public String toString() {
		String string;
		try {
			string = this.getData().toString();
		} catch (ServiceException e) {
			string = e.getMessage();
		}
		return string;
		
	}
	
}
