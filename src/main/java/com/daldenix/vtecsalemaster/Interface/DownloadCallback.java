/*
 * Receives progress as a percent together with a total size.
 */
package com.daldenix.vtecsalemaster.Interface;

public interface DownloadCallback {
    void downloadCallback(int percent, final int totalSize);
}
