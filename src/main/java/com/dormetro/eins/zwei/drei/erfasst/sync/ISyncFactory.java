package com.dormetro.eins.zwei.drei.erfasst.sync;

/**
 * One synchronization run with the web service, as SyncService drives it.
 */
public interface ISyncFactory {
	public boolean loginUser() throws Exception;
	public void syncDefaultValues();
	public boolean performUpload();
	public boolean performSynchronization();
	public void logout();
}
