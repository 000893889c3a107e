package com.dorvarel.qiraatalquran;

/**
 * State of a PlaylistFile read or write.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
