/*
 * Contract with one method that receives a Bundle from buttons.
 */
package com.daldenix.vtecsalemaster.Interface;

import android.os.Bundle;

public interface ButtonsCallBack {


    public void callbackFromButtons(Bundle bundle);

}
