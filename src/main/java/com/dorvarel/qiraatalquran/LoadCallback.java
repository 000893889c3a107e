package com.dorvarel.qiraatalquran;

/**
 * Broadcasts each status change of a cache map that AudioCacheService loaded, through the
 * service of the receiver that took the map in.
 */
final class LoadCallback implements CacheListener {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
