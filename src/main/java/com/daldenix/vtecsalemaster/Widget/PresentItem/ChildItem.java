/*
 * Plain holder for one child entry: title, id, default-click flag and its View.
 */
package com.daldenix.vtecsalemaster.Widget.PresentItem;

import android.view.View;

import java.io.Serializable;

public class ChildItem implements Serializable {
    public String title;
    public int id;
    public boolean defaultClick;
    public View view;

}
