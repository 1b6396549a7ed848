/*
 * Wraps a single Date as a Type; the Date constructor clears the field through init and then
 * stores the given time.
 */
package ch.renlevio.ws.common;

import java.util.Date;

import org.json.JSONObject;

public class TimeType extends Type {

	private Date time;
	
	public TimeType(JSONObject data) throws ServiceException {
		this.setData(data);
	}
	
	public TimeType(Date time) {
		this.init();
		this.setTime(time);
	}
	
	public void setTime(Date time)  {
		this.time = time;
	}
	

	public void init() {
		this.time = null;
	}
	
	protected void setData(JSONObject data) throws ServiceException {
		throw new ServiceException("TODO");
	}
	
	public JSONObject getData() throws ServiceException {
		throw new ServiceException("TODO");
	}
}
