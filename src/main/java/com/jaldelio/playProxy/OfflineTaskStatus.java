package com.jaldelio.playProxy;

/**
 * State of an offline download task.
 */
public enum OfflineTaskStatus {
    ready,
    running,
    paused,
    finished,
    failed
}
