/*
 * Translates a case status between its Chinese or English display label, an upload code (NEW,
 * PROCESS, QUOTATION, IDLE, COMPLETE, REVISITED, HELP) and a badge background on a TextView. Each
 * of the seven statuses accepts both language labels, and getUploadENUM and transformDownloadENUM
 * map in opposite directions, so a label sent up and read back returns in the language chosen.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.widget.TextView;

import com.daldenix.vtecsalemaster.R;

public class StatusSetter {
    /**
     * The text is always set; a status outside the fourteen labels keeps whatever background the
     * view already had. Handle and Revisit share the revisit background. A null status throws
     * NullPointerException at the switch.
     */
    public static void setStatus(TextView textView, String status) {
        textView.setText(status);
        switch (status) {
            case "新件":
            case "New":
                textView.setBackgroundResource(R.drawable.status_background_new);
                break;
            case "處理":
            case "Handle":
                textView.setBackgroundResource(R.drawable.status_background_revisit);
                break;
            case "報價":
            case "Inquiry":
                textView.setBackgroundResource(R.drawable.status_background_quotes);
                break;
            case "擱置":
            case "Stagnation":
                textView.setBackgroundResource(R.drawable.status_background_layup);
                break;
            case "完成":
            case "Complete":
                textView.setBackgroundResource(R.drawable.status_background_complete);
                break;
            case "再訪":
            case "Revisit":
                textView.setBackgroundResource(R.drawable.status_background_revisit);
                break;
            case "求助":
            case "Help":
                textView.setBackgroundResource(R.drawable.status_background_help);
                break;
        }
    }

    /**
     * Both language labels of a status give the same code, e.g. "Stagnation" gives "IDLE"; an
     * unknown label gives "" instead of throwing.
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
     * isChinese picks the label language, e.g. ("IDLE", false) gives "Stagnation"; an unknown code
     * gives "".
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
