package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

/**
 * The state of one catalog download. The status values are those of the platform download
 * provider (Downloads.Impl): 190 pending, 192 running, 193 paused, 200 success, 491 failed.
 */
public class DownloadInfo {

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_UNKNOWN_ERROR = 491;

    /**
     * Volatile because the service thread writes it while other threads read it. Changes that must
     * not interleave with a file fetch are made under a lock on this object.
     */
    public volatile int mStatus = STATUS_PENDING;

    public volatile long mCurrentBytes;

    /**
     * Starts at the catalog's size and is raised once the fetched bytes pass it.
     */
    public volatile long mTotalBytes;

    final Catalog mCatalog;

    final AuthenticateResponse mAuthenticateResponse;

    DownloadInfo(Catalog catalog, AuthenticateResponse authenticateResponse, long totalBytes) {
        mCatalog = catalog;
        mAuthenticateResponse = authenticateResponse;
        mTotalBytes = totalBytes;
    }
}
