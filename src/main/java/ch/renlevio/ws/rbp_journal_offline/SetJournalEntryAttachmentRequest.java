package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;
import ch.renlevio.ws.common.FileType;
import ch.renlevio.ws.common.RequestType;
import ch.renlevio.ws.common.ServiceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that attaches a file to a journal entry, found by either transaction id or offline
 * number.
 */
public class SetJournalEntryAttachmentRequest extends RequestType {
	private String transactionId;
	
	private Integer offlineNumber;
	
	private FileType attachment;
	
	/**
	 * Uses the given client to send. The no-argument form leaves the client to the superclass
	 * default.
	 */
	public SetJournalEntryAttachmentRequest(Client client) {
		super(client);
		init();
	}
	
	public SetJournalEntryAttachmentRequest() {
		init();
	}
	
	public SetJournalEntryAttachmentRequest(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		transactionId = null;
		offlineNumber = null;
		attachment = null;
	}
	
	/**
	 * Transaction ID from create journal entry. Attachment will be added to this entry. Required if offline_number not set.
	 * @see Transaction ID from create journal entry. Attachment will be added to this entry. Required if offline_number not set.
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	/**
	 * Transaction ID from create journal entry. Attachment will be added to this entry. Required if offline_number not set.
	 * @see Transaction ID from create journal entry. Attachment will be added to this entry. Required if offline_number not set.
	 */
	public String getTransactionId() {
		return transactionId;
	}
	
	/**
	 * Offline number from create journal entry. Attachment will be added to this entry. Required if transaction_id not set.
	 * @see Offline number from create journal entry. Attachment will be added to this entry. Required if transaction_id not set.
	 */
	public void setOfflineNumber(Integer offlineNumber) {
		this.offlineNumber = offlineNumber;
	}
	
	/**
	 * Offline number from create journal entry. Attachment will be added to this entry. Required if transaction_id not set.
	 * @see Offline number from create journal entry. Attachment will be added to this entry. Required if transaction_id not set.
	 */
	public Integer getOfflineNumber() {
		return offlineNumber;
	}
	
	/**
	 * Attachment.
	 * @see Attachment.
	 */
	public void setAttachment(FileType attachment) {
		this.attachment = attachment;
	}
	
	/**
	 * Attachment.
	 * @see Attachment.
	 */
	public FileType getAttachment() {
		return attachment;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		transactionId = data.isNull("transaction_id") ? null : data.optString("transaction_id");
		// A non-numeric offline_number becomes 0 through optInt rather than null, so it then
		// counts as set.
		offlineNumber = data.isNull("offline_number") ? null : data.optInt("offline_number");
		attachment = data.isNull("attachment") ? null : new FileType(data.optJSONObject("attachment"));
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			// Nothing here checks that at least one of transaction_id or offline_number is set.
			// Both may go out as JSON null.
			data.put("transaction_id", transactionId == null ? JSONObject.NULL : transactionId);
			data.put("offline_number", offlineNumber == null ? JSONObject.NULL : offlineNumber);
			// The attachment is nested as the object FileType produces. When unset it is sent as
			// JSON null, not left out.
			data.put("attachment", attachment == null ? JSONObject.NULL : attachment.getData());
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
	public SetJournalEntryAttachmentResponse send() throws ServiceException {
		// Sends under the operation name set_journal_entry_attachment and wraps the returned JSON
		// in the response type. Errors come out as ServiceException.
		return new SetJournalEntryAttachmentResponse(super.sendRequest("set_journal_entry_attachment", getData()));
	}
	
}
