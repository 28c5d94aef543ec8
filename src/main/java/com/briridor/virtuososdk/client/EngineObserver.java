/*
 * No-op implementation of Observers.IEngineObserver. Every callback has an empty body, so a
 * subclass can override only the engine events it needs and ignore the rest silently.
 */
package com.briridor.virtuososdk.client;

public class EngineObserver implements Observers.IEngineObserver {

	@Override
	public void proxyPortUpdated() {
	}

	@Override
	public void assetDeleted(String uuid, String assetId) {
	}

	@Override
	public void assetLicenseRetrieved(IIdentifier identifier, boolean success) {
	}

	@Override
	public void engineStatusChanged(int status) {
	}

	@Override
	public void settingsError(int flags) {
	}

	@Override
	public void assetExpired(IIdentifier identifier) {
	}

	@Override
	public void settingChanged(int flags) {
	}

	@Override
	public void engineDidNotStart(String reason) {
	}

	@Override
	public void backplaneSettingChanged(int flags) {
	}

}
