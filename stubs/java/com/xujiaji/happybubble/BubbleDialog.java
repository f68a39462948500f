// Stand-in for HappyBubble's BubbleDialog (com.xujiaji.happybubble), which no registry serves: a
// small dialog that show() places next to the clicked view.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BubbleDialog extends Dialog {

    /** The side of the clicked view the dialog goes to. */
    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private View mContentView;
    private View mClickedView;
    private Position[] mPositions = {Position.BOTTOM};
    private Auto mAuto;
    private boolean mCalBar;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // In this stub the content sits in a plain white window with no arrow. HappyBubble draws
        // it inside a bubble whose arrow points at the clicked view.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C setBubbleContentView(View view) {
        mContentView = view;
        setContentView(view);
        return (C) this;
    }

    /** The sides to try, in order of preference; the first with room is taken. */
    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C setPosition(Position... positions) {
        mPositions = positions;
        return (C) this;
    }

    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C setClickedView(View view) {
        mClickedView = view;
        return (C) this;
    }

    /** Lets show() also try the other sides that auto names when the given ones have no room. */
    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C autoPosition(Auto auto) {
        mAuto = auto;
        return (C) this;
    }

    /** Whether the clicked view's place on screen counts the status bar above the window. */
    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C calBar(boolean calBar) {
        mCalBar = calBar;
        return (C) this;
    }

    /**
     * through: touches outside the dialog reach the window below. cancelable: a touch outside
     * closes the dialog.
     */
    @SuppressWarnings("unchecked")
    public <C extends BubbleDialog> C setThroughEvent(boolean through, boolean cancelable) {
        if (through) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        setCanceledOnTouchOutside(cancelable);
        return (C) this;
    }

    @Override
    public void show() {
        if (mClickedView != null && mContentView != null) {
            place();
        }
        super.show();
    }

    private void place() {
        int[] at = new int[2];
        mClickedView.getLocationOnScreen(at);
        if (mCalBar) {
            at[1] -= statusBarHeight();
        }
        int clickedWidth = mClickedView.getWidth();
        int clickedHeight = mClickedView.getHeight();
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        switch (choosePosition(at, clickedWidth, clickedHeight, width, height)) {
            case LEFT:
                params.x = at[0] - width;
                params.y = at[1] + (clickedHeight - height) / 2;
                break;
            case TOP:
                params.x = at[0] + (clickedWidth - width) / 2;
                params.y = at[1] - height;
                break;
            case RIGHT:
                params.x = at[0] + clickedWidth;
                params.y = at[1] + (clickedHeight - height) / 2;
                break;
            default:
                params.x = at[0] + (clickedWidth - width) / 2;
                params.y = at[1] + clickedHeight;
                break;
        }
        getWindow().setAttributes(params);
    }

    /** The first side with room for the content; the first side tried when none has room. */
    private Position choosePosition(int[] at, int clickedWidth, int clickedHeight, int width, int height) {
        List<Position> sides = new ArrayList<>(Arrays.asList(mPositions));
        if (mAuto == Auto.UP_AND_DOWN || mAuto == Auto.AROUND) {
            sides.add(Position.BOTTOM);
            sides.add(Position.TOP);
        }
        if (mAuto == Auto.LEFT_AND_RIGHT || mAuto == Auto.AROUND) {
            sides.add(Position.RIGHT);
            sides.add(Position.LEFT);
        }
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        for (Position side : sides) {
            boolean room;
            switch (side) {
                case LEFT:
                    room = at[0] - width >= 0;
                    break;
                case TOP:
                    room = at[1] - height >= 0;
                    break;
                case RIGHT:
                    room = at[0] + clickedWidth + width <= metrics.widthPixels;
                    break;
                default:
                    room = at[1] + clickedHeight + height <= metrics.heightPixels;
                    break;
            }
            if (room) {
                return side;
            }
        }
        return sides.isEmpty() ? Position.BOTTOM : sides.get(0);
    }

    private int statusBarHeight() {
        Resources resources = getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
