/*
 * Holds the same status mappings as StatusSetter, but setStatus paints with the _item variants of
 * the badge drawables.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.widget.TextView;

import com.daldenix.vtecsalemaster.R;

public class StatusSetterItem {
    /**
     * The text is always set; an unknown status leaves the background unchanged, and Handle and
     * Revisit share the revisit_item drawable.
     */
    public static void setStatus(TextView textView, String status) {
        textView.setText(status);
        switch (status) {
            case "新件":
            case "New":
                textView.setBackgroundResource(R.drawable.status_background_new_item);
                break;
            case "處理":
            case "Handle":
                textView.setBackgroundResource(R.drawable.status_background_revisit_item);
                break;
            case "報價":
            case "Inquiry":
                textView.setBackgroundResource(R.drawable.status_background_quotes_item);
                break;
            case "擱置":
            case "Stagnation":
                textView.setBackgroundResource(R.drawable.status_background_layup_item);
                break;
            case "完成":
            case "Complete":
                textView.setBackgroundResource(R.drawable.status_background_complete_item);
                break;
            case "再訪":
            case "Revisit":
                textView.setBackgroundResource(R.drawable.status_background_revisit_item);
                break;
            case "求助":
            case "Help":
                textView.setBackgroundResource(R.drawable.status_background_help_item);
                break;
        }
    }

    /**
     * Maps either language label to its upload code, e.g. "Help" gives "HELP"; an unknown label
     * returns "".
     */
    public static String getUploadENUM(String status) {
        switch (status) {
            case "新件":
            case "New":
                return "NEW";
            case "處理":
            case "Handle":
                return "PROCESS";
            case "報價":
            case "Inquiry":
                return "QUOTATION";
            case "擱置":
            case "Stagnation":
                return "IDLE";
            case "完成":
            case "Complete":
                return "COMPLETE";
            case "再訪":
            case "Revisit":
                return "REVISITED";
            case "求助":
            case "Help":
                return "HELP";
            default:
                return "";
        }
    }

    /**
     * Turns a downloaded code back into a label, e.g. ("COMPLETE", false) gives "Complete"; an
     * unknown code returns "".
     */
    public static String transformDownloadENUM(String status, boolean isChinese) {
        switch (status) {
            case "NEW":
                return isChinese ? "新件" : "New";
            case "PROCESS":
                return isChinese ? "處理" : "Handle";
            case "QUOTATION":
                return isChinese ? "報價" : "Inquiry";
            case "IDLE":
                return isChinese ? "擱置" : "Stagnation";
            case "COMPLETE":
                return isChinese ? "完成" : "Complete";
            case "REVISITED":
                return isChinese ? "再訪" : "Revisit";
            case "HELP":
                return isChinese ? "求助" : "Help";
            default:
                return "";
        }
    }
}
