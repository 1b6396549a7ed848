/*
 * Hands out a new request object for each service operation, each one bound to the same Client
 * passed in once. For example, checkAppVersion returns a CheckAppVersionRequest whose send posts
 * to check_app_version. Because all requests share the Client, a shared HttpJsonClient keeps its
 * cookies and headers across them.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.Client;

public class Consumer {
	
	private Client client;
	
	public Consumer(Client client) {
		this.client = client;
	}
	
	/**
	 * Each call returns a fresh object, so two calls never share request fields.
	 */
	public LoginByCredentialsRequest loginByCredentials() {
		return new LoginByCredentialsRequest(this.client);
	} 
	
	public GetJournalDataRequest getJournalData() {
		return new GetJournalDataRequest(this.client);
	} 
	
	public GetOfflineMapRequest getOfflineMap() {
		return new GetOfflineMapRequest(this.client);
	} 
	
	public GetOfflineMapMarkerRequest getOfflineMapMarker() {
		return new GetOfflineMapMarkerRequest(this.client);
	} 
	
	public StartJournalTransactionRequest startJournalTransaction() {
		return new StartJournalTransactionRequest(this.client);
	} 
	
	public SetJournalEntryRequest setJournalEntry() {
		return new SetJournalEntryRequest(this.client);
	} 
	
	public SetJournalEntryAttachmentRequest setJournalEntryAttachment() {
		return new SetJournalEntryAttachmentRequest(this.client);
	} 
	
	public SetJournalEntryMapRequest setJournalEntryMap() {
		return new SetJournalEntryMapRequest(this.client);
	} 
	
	public EndJournalTransactionRequest endJournalTransaction() {
		return new EndJournalTransactionRequest(this.client);
	} 
	
	public CheckAppVersionRequest checkAppVersion() {
		return new CheckAppVersionRequest(this.client);
	} 
	
}
