/*
 * Builds a bubble dialog from layout_more_popup and turns a tap on one of its four rows into an
 * index from 0 to 3 for one listener. The constructor inflates the layout, wraps its rows and
 * check marks in a ViewHolder and registers the dialog itself as each row's click handler. onClick
 * then maps the tapped view back to its row position. The holder stays public so the caller can
 * show the current choice's check mark before opening the dialog.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daldenix.vtecsalemaster.R;
import com.xujiaji.happybubble.BubbleDialog;

/**
 * Bubble with the business files' sort choices (layout_more_popup): 0 upload order, 1 name,
 * 2 file type, 3 downloaded first. The caller marks the current choice through mViewHolder and
 * gets the tapped index through setClickListener.
 */
public class MorePopupView extends BubbleDialog implements View.OnClickListener {

    /**
     * Public so the caller can set the visibility of the tv*_ check marks before showing the
     * bubble.
     */
    public ViewHolder mViewHolder;
    private OnClickCustomButtonListener mListener;

    public MorePopupView(Context context) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_more_popup, null);
        mViewHolder = new ViewHolder(rootView);
        setBubbleContentView(rootView);
        mViewHolder.item1.setOnClickListener(this);
        mViewHolder.item2.setOnClickListener(this);
        mViewHolder.item3.setOnClickListener(this);
        mViewHolder.item4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps made before setClickListener is called are dropped, not queued.
        if (mListener == null)
            return;
        // Rows are matched by identity, so any other view produces no callback.
        if (v == mViewHolder.item1) {
            mListener.onClick(0);
        } else if (v == mViewHolder.item2) {
            mListener.onClick(1);
        } else if (v == mViewHolder.item3) {
            mListener.onClick(2);
        } else if (v == mViewHolder.item4) {
            mListener.onClick(3);
        }
    }

    public void setClickListener(OnClickCustomButtonListener listener) {
        this.mListener = listener;
    }

    public interface OnClickCustomButtonListener {
        void onClick(int clickIndex);
    }

    /**
     * The four rows and their check marks, which start hidden.
     */
    public static class ViewHolder {
        public View item1, item2, item3, item4;
        public TextView tv1_, tv2_, tv3_, tv4_;

        public ViewHolder(View view) {
            item1 = view.findViewById(R.id.MorePopup_item1);
            item2 = view.findViewById(R.id.MorePopup_item2);
            item3 = view.findViewById(R.id.MorePopup_item3);
            item4 = view.findViewById(R.id.MorePopup_item4);
            tv1_ = view.findViewById(R.id.tv1_);
            tv2_ = view.findViewById(R.id.tv2_);
            tv3_ = view.findViewById(R.id.tv3_);
            tv4_ = view.findViewById(R.id.tv4_);
        }
    }
}
