package com.dorvarel.qiraatalquran;

/**
 * Finishes AudioCacheService's deletion of a cached file: once the file is gone the entry is
 * unflagged, READY and DELETED is broadcast; a file that could not be deleted is reported as an
 * error.
 */
final class DeleteCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String fileName;

	DeleteCallback(AudioCacheService service, String uri, String fileName) {
		this.service = service;
		this.uri = uri;
		this.fileName = fileName;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setFlag(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, fileName);
		} else
			service.broadcastFileError(fileName);
	}
}
