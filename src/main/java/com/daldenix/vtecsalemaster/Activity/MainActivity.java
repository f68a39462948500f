/*
 * Runs the app's top screen from first start to logout. At start, a stored token decides between
 * the Login fragment and the Menu; with a token, a background index check and a CommentSync start
 * at once. The background work either runs on threads started here (login) or in JSONGetter,
 * UpdateProgress, the parsers and DataGetter, and their results come back as Bundles through the
 * one static main-thread handler into onTask. Fragments report user actions through
 * callbackFromFrag. checkType remembers which kind of check is open so onIndexChecked can choose
 * how to show the changed items, and parsersLeft counts the parsers still running before the
 * download begins.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.CalenderPage;
import com.daldenix.vtecsalemaster.Fragment.InfoPage;
import com.daldenix.vtecsalemaster.Fragment.Main.CheckUpdatePage;
import com.daldenix.vtecsalemaster.Fragment.Main.Login;
import com.daldenix.vtecsalemaster.Fragment.Main.Menu;
import com.daldenix.vtecsalemaster.Fragment.Main.UpdateProgress;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BackendData.CommentSync;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.BackendData.JSONGetter;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseListFragment;
import com.daldenix.vtecsalemaster.Widget.ORM.DBHelper;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher: logs the user in, keeps the local data in step with the backend and hosts the
 * menu.
 */
public class MainActivity extends AppCompatActivity implements FragmentCallBack, MediaFullScreenClcikListener {
    /**
     * Passed under "updateDialogType" to both CheckUpdatePage and UpdateProgress.
     */
    private static final String UPDATE_DIALOG_TYPE = "dialog";

    // DataGetter keeps the first handler it is given for the whole process, so the handler
    // outlives any one activity and hands its messages to the one that is showing.
    private static MainActivity current;
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while no MainActivity is alive is dropped.
            if (current != null) current.onTask(msg.getData());
        }
    };

    /**
     * Set by showLogin and cleared by removeLogin; null means the login fragment is not on screen,
     * and logout uses that to decide whether to show it again.
     */
    private Login login;
    /**
     * Created on first use by showMenu and reset to null by logout, which removes it from the
     * fragment manager; the next showMenu then builds a fresh one.
     */
    private Menu menu;
    /**
     * The latest check dialog; every checkData or login replaces it with a new instance, and
     * onTask and onIndexChecked talk only to the latest.
     */
    private CheckUpdatePage checkUpdatePage;
    /**
     * The latest progress dialog from showUpdateProgress; cases 1 to 3 of onTask drive it.
     */
    private UpdateProgress updateProgress;
    /**
     * TYPE_CHECK_TOKEN, TYPE_CHECKUPDATE or TYPE_LOGIN, read by onIndexChecked when JSONGetter
     * answers.
     */
    private int checkType;
    /**
     * Set from Count in task 1 and decremented by each task 2, and the message that brings it to
     * zero starts the download. Example: Count 3 becomes 2, 1, 0 over three parser messages, and
     * the third one starts it.
     */
    private int parsersLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before any worker starts, so the shared handler can reach this instance.
        current = this;

        findViewById(R.id.Main_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        findViewById(R.id.Main_btn_checkUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkData(CheckUpdatePage.TYPE_CHECKUPDATE);
            }
        });
        findViewById(R.id.Main_btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoPage infoPage = new InfoPage();
                infoPage.setOnLogoutClickListener(new InfoPage.OnLogoutClickListener() {
                    @Override
                    public void OnLogoutClick(CharSequence charSequence) {
                        logout();
                    }
                });
                infoPage.show(getSupportFragmentManager(), "info");
            }
        });
        findViewById(R.id.Main_btn_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalenderPage calenderPage = new CalenderPage();
                // a tapped visit, revisit or repair opens in the business screen
                calenderPage.setListener(new CalenderPage.OnMatterClickListener() {
                    @Override
                    public void OnMatterClick(Bundle data) {
                        startActivity(new Intent(MainActivity.this, BusinessActivity.class).putExtra("Bundle", data));
                    }
                });
                calenderPage.show(getSupportFragmentManager(), "calendar");
            }
        });
        findViewById(R.id.Main_btn_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLanguage();
            }
        });
        findViewById(R.id.Main_btn_manager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ManagerActivity.class), 2);
            }
        });

        // getToken falls back to an empty string when nothing is stored, so that case gets the
        // login screen with the bar hidden. Otherwise the menu shows at once while the stored
        // token is checked in the background.
        if (getToken().equals("")) {
            showLogin();
        } else {
            showMenu();
            checkData(CheckUpdatePage.TYPE_CHECK_TOKEN);
            new CommentSync(getApplicationContext(), getToken()).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps receiving messages.
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * Switches between Chinese and English: the default locale, which UserInfoItems reads, and
     * the resources' locale, then the menu's pages.
     */
    private void switchLanguage() {
        // Only the language is compared, so Chinese flips to English and any other language flips
        // to Traditional Chinese (Taiwan).
        boolean isZh = UserInfoItems.getLanguageCode().equals(Locale.TAIWAN.getLanguage());
        Locale locale = isZh ? Locale.ENGLISH : Locale.TAIWAN;
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        // Views already on screen keep their old text, which is why the menu is asked to relabel
        // its pages next.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // menu is null while the login screen shows, and then there is nothing to relabel.
        if (menu != null) menu.ChangeLanguage();
    }

    private String getToken() {
        return getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).getString("Token", "");
    }

    /** The bar belongs to a logged-in user: it goes with the Login screen and comes back without it. */
    private void showBar(int visibility) {
        // The six bar buttons; a button added to the bar must be listed here or it stays visible
        // over the login screen.
        for (int id : new int[]{R.id.Main_btn_menu, R.id.Main_btn_checkUpdate, R.id.Main_btn_info,
                R.id.Main_btn_calendar, R.id.Main_btn_language, R.id.Main_btn_manager})
            findViewById(id).setVisibility(visibility);
    }

    private void showLogin() {
        showBar(View.GONE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        login = new Login();
        // The margins are a twentieth of the screen width and a third of its height; on a 1920 by
        // 1200 screen that is 96 and 400 px.
        login.setMargin(metrics.widthPixels / 20, metrics.heightPixels / 3);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.login_in, R.anim.login_out)
                .add(R.id.Main_layout_container, login)
                .commit();
    }

    private void removeLogin() {
        // After a successful login with no login screen up, nothing is removed and the bar is left
        // as it is.
        if (login == null) return;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.login_in, R.anim.login_out)
                .remove(login)
                .commit();
        login = null;
        showBar(View.VISIBLE);
    }

    private void showMenu() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.menu_in, R.anim.menu_out);
        // Adding a second Menu would stack two copies in the container, so one already added is
        // only shown again after hideMenu.
        if (menu == null) {
            menu = new Menu();
            transaction.add(R.id.Main_layout_container, menu);
        } else {
            transaction.show(menu);
        }
        transaction.commit();
    }

    /**
     * Expects menu to be set; task 12 of callbackFromFrag is its caller.
     */
    private void hideMenu() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.menu_in, R.anim.menu_out)
                .hide(menu)
                .commit();
    }

    /**
     * Shows the check page and asks the backend what changed. A log-in and a check for updates
     * fetch the changed lists; the check at start only compares the index and the token.
     */
    private void checkData(int type) {
        checkType = type;
        showCheckUpdatePage(type);
        // JSONGetter answers through the shared handler as Task 0, which onTask routes to
        // onIndexChecked with checkType still set to this type.
        new Thread(new JSONGetter(this, handler, getToken(), true, type != CheckUpdatePage.TYPE_CHECK_TOKEN)).start();
    }

    private void showCheckUpdatePage(int type) {
        // A new page is built on every call and replaces the reference; it reports back through
        // callbackFromFrag because this activity is its FragmentCallBack.
        checkUpdatePage = new CheckUpdatePage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("updateDialogType", UPDATE_DIALOG_TYPE);
        checkUpdatePage.setArguments(bundle);
        checkUpdatePage.setFragmentCallBack(this);
        checkUpdatePage.show(getSupportFragmentManager(), "checkupdate");
    }

    private void dismissCheckUpdatePage() {
        // isAdded skips a page that is already gone; dismissAllowingStateLoss lets this run from
        // handler messages that may arrive after the activity saved its state.
        if (checkUpdatePage != null && checkUpdatePage.isAdded()) checkUpdatePage.dismissAllowingStateLoss();
    }

    /**
     * The network call runs on a plain thread, and its answer, which may be null, is carried back
     * to the UI thread because onLoginResponse touches fragments and preferences.
     */
    private void login(final String account, final String password) {
        checkType = CheckUpdatePage.TYPE_LOGIN;
        showCheckUpdatePage(CheckUpdatePage.TYPE_LOGIN);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = Connecter.getInstance().Login(account, password);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginResponse(account, response);
                    }
                });
            }
        }).start();
    }

    private void onLoginResponse(String account, String response) {
        try {
            // A null response becomes an empty string, so new JSONObject throws JSONException and
            // takes the failure branch, just like a body without token or user.
            JSONObject root = new JSONObject(response == null ? "" : response);
            String token = root.getString("token");
            JSONObject user = root.getJSONObject("user");
            // Reached only when token, user.id and user.name are all present; role and group use
            // optString, so a missing one stores an empty string instead of failing the login.
            getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).edit()
                    .putString("Token", token)
                    .putString("ID", String.valueOf(user.getInt("id")))
                    .putString("Name", user.getString("name"))
                    .putString("Account", account)
                    .putString("Role", user.optString("role"))
                    .putString("Group", user.optString("group"))
                    .apply();
        } catch (JSONException e) {
            // Every JSON read comes before apply, so on failure nothing is stored; the login
            // screen stays and the user can try again.
            checkUpdatePage.LoginFailed();
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The token must be stored before CommentSync and JSONGetter read it through getToken;
        // apply updates the in-memory preferences at once, so those reads see the new value.
        removeLogin();
        new CommentSync(getApplicationContext(), getToken()).start();
        // The same page switches to the update-check view and the changed lists are fetched, while
        // checkType stays TYPE_LOGIN so onIndexChecked passes true to showList.
        checkUpdatePage.setInfo(CheckUpdatePage.TYPE_CHECKUPDATE);
        new Thread(new JSONGetter(this, handler, getToken(), true, true)).start();
    }

    private void logout() {
        dismissCheckUpdatePage();
        if (updateProgress != null && updateProgress.isAdded()) updateProgress.dismissAllowingStateLoss();
        // Dialogs close first, then the six account keys written by onLoginResponse are removed.
        getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).edit()
                .remove("Token").remove("ID").remove("Name").remove("Account").remove("Role").remove("Group")
                .apply();
        DBHelper.getInstance(getApplicationContext()).ClearBusinessTable();
        // the menu's pages live beside it in this fragment manager: all go with it
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // A login fragment already present is kept so it is not removed and added again;
            // commitAllowingStateLoss is used because logout also runs from handler messages and
            // onActivityResult.
            if (fragment != login) transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
        // Dropped so the next showMenu builds a new Menu instead of showing one that was removed.
        menu = null;
        if (login == null) showLogin();
    }

    /**
     * The messages of JSONGetter (Task 0), UpdateProgress (1), the parsers (2) and DataGetter (3,
     * 27).
     */
    private void onTask(Bundle data) {
        // Checked before Task, so a message of any task can force a logout.
        if (data.getBoolean("needLogout", false)) {
            Toast.makeText(this, R.string.login_expired, Toast.LENGTH_LONG).show();
            logout();
            return;
        }
        switch (data.getInt("Task")) {
            case 0:
                onIndexChecked(data);
                break;
            case 1:
                // Count is the number of parsers to wait for; zero means there is nothing to
                // parse, and the download starts at once.
                parsersLeft = data.getInt("Count");
                if (parsersLeft == 0) updateProgress.startDownload();
                else updateProgress.startParsed();
                break;
            case 2:
                // Each finished parser counts down, and the one that reaches zero starts the
                // download.
                if (--parsersLeft == 0) updateProgress.startDownload();
                break;
            case 3:
                updateProgress.setProgress(data);
                // Equal counts mean every file is done: the progress closes, the check page closes
                // unless isUpdate reports true, and the menu is shown or refreshed to pick up the
                // new data.
                if (data.getInt("FilesNum") == data.getInt("CompleteNum")) {
                    updateProgress.dismissAllowingStateLoss();
                    if (checkUpdatePage != null && !checkUpdatePage.isUpdate()) dismissCheckUpdatePage();
                    if (menu == null) showMenu();
                    else menu.refresh();
                }
                break;
            case 27:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.txt_message_download_unfinished)
                        .setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens a progress dialog with empty lists, UPDATE_TAG_ALL and
                                // NoParsed set.
                                showUpdateProgress(new ArrayList<Integer>(), new ArrayList<String>(), UpdateProgress.UPDATE_TAG_ALL, true);
                            }
                        })
                        .setNegativeButton(R.string.options_no, null)
                        .show();
                break;
        }
    }

    private void onIndexChecked(Bundle data) {
        ArrayList<Integer> items = data.getIntegerArrayList("updateItems");
        ArrayList<String> jsons = data.getStringArrayList("updateItemJSONs");
        // A network error closes the check page whatever the check type.
        if (data.getBoolean("error")) {
            dismissCheckUpdatePage();
            Toast.makeText(this, R.string.txt_message_need_network, Toast.LENGTH_LONG).show();
        } else if (checkType == CheckUpdatePage.TYPE_CHECK_TOKEN) {
            if (items.isEmpty()) checkUpdatePage.NoUpdate();
            else checkUpdatePage.IsUpdate();
        } else if (items.isEmpty()) {
            checkUpdatePage.NoUpdate();
        } else {
            // The last argument tells the page that the check came from a login.
            checkUpdatePage.showList(items, jsons, checkType == CheckUpdatePage.TYPE_LOGIN);
        }
    }

    /**
     * The shared static handler is given to the dialog, so its messages reach whichever
     * MainActivity is current.
     */
    private void showUpdateProgress(ArrayList<Integer> items, ArrayList<String> jsons, int updateTag, boolean noParsed) {
        updateProgress = new UpdateProgress();
        Bundle bundle = new Bundle();
        bundle.putString("updateDialogType", UPDATE_DIALOG_TYPE);
        bundle.putBoolean("NoParsed", noParsed);
        updateProgress.setArguments(bundle);
        updateProgress.setData(items, jsons, handler, updateTag);
        // The user cannot close it; onTask case 3 dismisses it once every file is done.
        updateProgress.setCancelable(false);
        updateProgress.show(getSupportFragmentManager(), "progress");
    }

    @Override
    public void callbackFromFrag(Bundle bundle) {
        // Fragments use the lowercase "task" key here, unlike the "Task" key of handler messages.
        switch (bundle.getInt("task")) {
            case 0:
                // a new tab is showing; this screen has no title to follow it
                break;
            case 12:
                hideMenu();
                break;
            case BaseListFragment.TASK_CLOSE_CONTENT:
                menu.closeListChild();
                menu.layoutToRight();
                break;
            case 14:
                menu.showMenuPdfContent();
                break;
            case 16:
                menu.showBusinessFilesContent();
                break;
            case 17:
                menu.showVideo();
                break;
            case 18:
                menu.setPDF();
                break;
            case 19:
                login(bundle.getString("Account"), bundle.getString("Password"));
                break;
            case 20:
                ArrayList<Integer> items = bundle.getIntegerArrayList("updateItems");
                int updateTag = bundle.getInt("UpdateTag");
                // -1 or an empty selection means nothing was chosen, so no dialog opens and the
                // check page stays.
                if (updateTag == -1 || items == null || items.isEmpty()) break;
                showUpdateProgress(items, bundle.getStringArrayList("updateItemJSONs"), updateTag, false);
                // A full update always closes the check page; a partial one keeps it open while it
                // reports isUpdate.
                if (updateTag == UpdateProgress.UPDATE_TAG_ALL || !checkUpdatePage.isUpdate()) dismissCheckUpdatePage();
                break;
        }
    }

    @Override
    public void callbackFromMenuAnimEnd(int index) {
        // once the menu is in, a tap on its empty pane hides it again
        if (index == R.anim.menu_in && menu != null) menu.setUnshowclick();
    }

    @Override
    public void onFullScreenClick() {
        // the media opens in MediaActivity, which finishes back to the same page
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ProductActivity and ManagerActivity answer 401 when the backend refused the token
        if (resultCode == 401) logout();
    }
}
