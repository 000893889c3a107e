package com.dorvarel.qiraatalquran;

/**
 * Broadcasts each status change of AudioCacheService's own cache map.
 */
final class ServiceCacheListener implements CacheListener {

	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
