package com.briridor.virtuososdk.client;

/**
 * No-op adapter for Observers.IEngineObserver. Subclasses override only the callbacks they need,
 * and the others are ignored.
 */
public class EngineObserver implements Observers.IEngineObserver {

	@Override
	public void onEngineStarted() {
	}

	@Override
	public void onMessage(String id, String message) {
	}

	@Override
	public void onAssetUpdate(IIdentifier identifier, boolean webQuery) {
	}

	@Override
	public void onStatusChanged(int status) {
	}

	@Override
	public void onErrorCode(int errorType) {
	}

	@Override
	public void onAssetAdded(IIdentifier identifier) {
	}

	@Override
	public void onCode(int code) {
	}

	@Override
	public void onUrlChanged(String assetId) {
	}

	@Override
	public void onStateChanged(int state) {
	}

}
