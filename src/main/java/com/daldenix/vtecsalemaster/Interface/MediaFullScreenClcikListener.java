/*
 * Listener with a single no-argument method for full-screen clicks.
 */
package com.daldenix.vtecsalemaster.Interface;

public interface MediaFullScreenClcikListener {

    void onFullScreenClick();

}
