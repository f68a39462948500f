/*
 * Selection state lives in currentPosition and contentLayoutIsShowed, which subclasses set when a
 * row opens the pane; initBtnBack makes the back button match that state, and close clears both
 * fields, hides the button and notifies the host through fragmentCallBack with a task Bundle.
 */
package com.daldenix.vtecsalemaster.Widget.MenuTab;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;

import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;

/**
 * A menu page with a list (layout fragment_menu_list) whose rows open content in the menu's
 * content pane. The back button closes that pane again.
 */
public class BaseListFragment extends BaseFragment {

    /**
     * Task sent to the host when the back button closes the content pane.
     */
    public static final int TASK_CLOSE_CONTENT = 13;

    /**
     * The host; subclasses set it in onAttach.
     */
    protected FragmentCallBack fragmentCallBack;
    /**
     * The selected row, -1 while none is, so that a first tap on row 0 counts as a new selection.
     */
    protected int currentPosition = -1;
    /**
     * Read by initBtnBack, so a view rebuilt while the pane is open shows the back button again.
     */
    protected boolean contentLayoutIsShowed = false;
    protected View btnBack;

    /**
     * Finds the back button of fragment_menu_list. It shows only while the content pane is open;
     * a tap closes the page's selection and asks the host to close the pane.
     */
    protected void initBtnBack(View root) {
        btnBack = root.findViewById(R.id.Menulist_btn_back);
        // INVISIBLE keeps the button's space, so the layout does not shift when it appears.
        btnBack.setVisibility(contentLayoutIsShowed ? View.VISIBLE : View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Fades the view in over 300 ms.
     */
    protected void showComponent(View view) {
        view.setVisibility(View.VISIBLE);
        // Starting at alpha 0 means a view that is already visible blinks out and fades back in.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(300).start();
    }

    /**
     * Forgets the selection, hides the back button and, when the pane was open, asks the host to
     * close it; the host's closeListChild calls this again and finds it closed.
     */
    public void close() {
        // The flag is cleared before the callback, so the host's nested call to close sends no
        // second TASK_CLOSE_CONTENT.
        boolean wasShowed = contentLayoutIsShowed;
        currentPosition = -1;
        contentLayoutIsShowed = false;
        // btnBack is null until initBtnBack has run.
        if (btnBack != null)
            btnBack.setVisibility(View.INVISIBLE);
        if (wasShowed && fragmentCallBack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("task", TASK_CLOSE_CONTENT);
            fragmentCallBack.callbackFromFrag(bundle);
        }
    }
}
