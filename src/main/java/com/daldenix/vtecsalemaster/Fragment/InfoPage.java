/*
 * Dialog that shows the signed-in account and name read from the "VTEC_Account" shared
 * preferences, with a confirm button that only closes it and a logout button that asks for
 * confirmation first. On "yes" it passes the text "Logout..." to the OnLogoutClickListener and
 * closes itself; with no listener set, the confirmation closes but this dialog stays open.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class InfoPage extends DialogFragment {
    private OnLogoutClickListener onLogoutClickListener;

    public void setOnLogoutClickListener(OnLogoutClickListener onLogoutClickListener) {
        this.onLogoutClickListener = onLogoutClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each missing key reads as an empty string, so absent values show as blank text.
        SharedPreferences detailOfUser = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);

        String account= detailOfUser.getString("Account","");
        String name = detailOfUser.getString("Name","");
        String role = detailOfUser.getString("Role","");
        String group = detailOfUser.getString("Group","");

        TextView accountText = view.findViewById(R.id.Info_txt_Account);
        TextView nameText = view.findViewById(R.id.Info_txt_Name);

        accountText.setText(account);
        nameText.setText(name);

        view.findViewById(R.id.Info_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.Info_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.txt_title_logout)
                        .setMessage(R.string.txt_message_logout)
                        .setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // dismiss is inside the null check, so the dialog only closes
                                // after the listener has been told.
                                if (onLogoutClickListener != null) {
                                    onLogoutClickListener.OnLogoutClick("Logout...");
                                    dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.options_no,null).show();
            }
        });
    }

    /**
     * Called with a short message text once the user confirms logout.
     */
    public interface OnLogoutClickListener {
        void OnLogoutClick(CharSequence charSequence);
    }
}
