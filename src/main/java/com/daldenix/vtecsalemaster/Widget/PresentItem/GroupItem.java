/*
 * Describes one group entry with its child items, videos, attachment ids, PDF path and linked
 * views, all set through public fields.
 */
package com.daldenix.vtecsalemaster.Widget.PresentItem;

import android.view.View;

import com.daldenix.vtecsalemaster.Widget.MyFileItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupItem implements Serializable {
    public int id;
    public String title;
    public int GroupParent_id;
    public CheckBoxGroup checkBoxGroup;
    /**
     * Starts as an empty list rather than null.
     */
    public List<ChildItem> items = Collections.emptyList();
    public View view;
    public ArrayList<MyFileItem> videos;

    public int depth;

    /**
     * -1 means no child is selected.
     */
    public int selectedChild = -1;

    public int[] attachment_ids;
    public String pdfPath;

    /**
     * Afterwards items and videos are null, so later readers must check for null.
     */
    public void release() {
        if (items != null) {
            items.removeAll(items);
            items = null;
        }
        if (videos != null) {
            videos.removeAll(videos);
            videos = null;
        }
    }
}
