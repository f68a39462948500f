/*
 * Callbacks receiving a Bundle, and an index when menu animation ends.
 */
package com.daldenix.vtecsalemaster.Interface;

import android.os.Bundle;

public interface FragmentCallBack {

    void callbackFromFrag(Bundle bundle);

    void callbackFromMenuAnimEnd(int index);

}
