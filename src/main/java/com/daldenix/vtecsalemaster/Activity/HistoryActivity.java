/*
 * Shows the company history as a horizontal row of images loaded from stored attachments, with a
 * back button, a website button and the signed-in name in the header. onCreate reads every history
 * entry in ascending order and inflates one item per entry, sizing each from the screen metrics.
 * Tapping an image opens it in a HistoryContent dialog. The website button opens a WebPage dialog
 * only when a network is available, and shows a notice otherwise. Both dialogs use the fragment
 * tag "dialog", and any earlier dialog with that tag is removed first so only one is shown at a
 * time.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.History.HistoryContent;
import com.daldenix.vtecsalemaster.Fragment.History.WebPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompanyHistoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompanyHistory;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    private RelativeLayout Main_Body_History;
    /**
     * Opens the tapped image enlarged; it reads the bitmap back from the ImageView, so it depends
     * on the image having been set as a bitmap drawable.
     */
    private View.OnClickListener imageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removing any dialog already tagged "dialog" in the same transaction keeps a second
            // tap from stacking dialogs.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            HistoryContent dialog = new HistoryContent();
            dialog.setBitmap(((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap());
            dialog.show(ft, "dialog");
        }
    };

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Checks connectivity at tap time. With a connected or connecting network it shows the WebPage
     * dialog; otherwise it only shows a notice with a confirm button.
     */
    private View.OnClickListener webClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConnectivityManager connect = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connect.getActiveNetworkInfo();

            if(info != null && info.isConnectedOrConnecting()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                WebPage newFragment = new WebPage();
                newFragment.show(ft, "dialog");
            } else {
                new AlertDialog.Builder(HistoryActivity.this)
                        .setTitle(getString(R.string.txt_title_turn_network))
                        .setMessage(getString(R.string.txt_message_need_network))
                        .setPositiveButton(getText(R.string.options_confirm), null)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Log.e("HistoryActivity", "HistoryActivity");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Each item's height is two fifths of the screen height; for example 1200 px gives 480 px.
        int Work_height = metrics.heightPixels * 2 / 5;


        HorizontalScrollView HScroll = (HorizontalScrollView) findViewById(R.id.History_scroll_container);
        RelativeLayout.LayoutParams RLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The scroll row starts a third of the way down the screen, 400 px for a 1200 px tall
        // screen.
        RLP.topMargin = metrics.heightPixels/3;
        HScroll.setLayoutParams(RLP);

        LinearLayout object_layout = (LinearLayout) findViewById(R.id.History_layout_content);

        // Entries are added in the order the DAO returns them, so the row follows that ascending
        // order from left to right.
        List<CompanyHistory> historiesSet = CompanyHistoryDao.getInstance(getApplicationContext()).getAllAscending();
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getApplicationContext());
        int space = getResources().getDimensionPixelSize(R.dimen.one_and_a_half_grid_unit);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        for(CompanyHistory history :historiesSet){
            View history_object = inflater.inflate(R.layout.item_history_object, null);

            ImageView icon = (ImageView) history_object.findViewById(R.id.history_object);

            Attachment attachment = attachmentDao.getById(history.attachment_id);
            Bitmap image = mFileLoader.getBitmapByAttachment(getApplicationContext(), attachment);

            // When an attachment has no loadable bitmap, the launcher icon is shown in its place
            // so the entry keeps its slot.
            if(image != null){
                icon.setImageBitmap(image);
            } else {
                icon.setImageResource(R.mipmap.ic_launcher);
            }

            icon.setOnClickListener(imageClick);
            icon.setPadding(space, space, space, space);


            // The icon is a square of 80% of the item height with a third of it as top margin; for
            // a 480 px item that is 384 px square with 160 px above.
            LinearLayout.LayoutParams icon_size = new LinearLayout.LayoutParams(Work_height*8/10, Work_height*8/10);
            icon_size.topMargin = Work_height/3;
            icon.setLayoutParams(icon_size);

            // Each item is a third of the screen width, so about three entries are visible before
            // the row scrolls.
            LinearLayout.LayoutParams CP = new LinearLayout.LayoutParams(metrics.widthPixels/3, Work_height);
            CP.weight = 1;
            history_object.setLayoutParams(CP);

            object_layout.addView(history_object);
        }


        ImageButton Back = (ImageButton) findViewById(R.id.History_btn_back);
        Back.setOnClickListener(backClick);

        ImageButton website = (ImageButton) findViewById(R.id.History_btn_website);
        website.setOnClickListener(webClick);

        // The button is measured with unspecified bounds to get its natural height before layout,
        // so the name label can be given the same height.
        website.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = website.getMeasuredHeight();
        website.getMeasuredWidth();

        Main_Body_History = (RelativeLayout) findViewById(R.id.Main_Body_History);
        RelativeLayout.LayoutParams RP_name = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        TextView tv = new TextView(this);
        // The name label sits to the left of the website button in the header.
        RP_name.addRule(RelativeLayout.LEFT_OF, website.getId());
        tv.setLayoutParams(RP_name);
        tv.setGravity(13);

        tv.setTextColor(-2072311);

        SharedPreferences preference = getSharedPreferences("VTEC_Account", 0);
        tv.setText(preference.getString("Name",""));
        Main_Body_History.addView(tv);

    }
}
