// Stand-in for ExoMedia's OnCompletionListener (com.devbrackets.android.exomedia), which no
// registry serves.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {

    /** Called when the video has played to its end. */
    void onCompletion();
}
