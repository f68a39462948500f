// Stand-in for ExoMedia's OnPreparedListener (com.devbrackets.android.exomedia), which no registry
// serves.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {

    /** Called when the video is ready to play. */
    void onPrepared();
}
