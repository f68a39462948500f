/*
 * A dialog for choosing e-mail addresses from a list saved for one account, adding and deleting
 * addresses, and passing the chosen ones to a listener. The fragment keeps two matching
 * collections. emailSet is the sorted, duplicate-free set that is written to the "VTEC_Account"
 * preferences under Account + "EmailList". emailList is the row order shown by the adapter. The
 * adapter reads emailList directly and records checked rows by address. Send reports the checked
 * and typed addresses and leaves the dialog open with a progress view. Back reports an empty list
 * and closes the dialog.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EmailPage extends DialogFragment {
    private EmailAdapter adapter;
    /**
     * Prefix of the preference key, read from the "Account" argument. The arguments bundle must be
     * supplied before the dialog is shown.
     */
    private String Account;
    private EditText input;
    private List<String> emailList;
    private Set<String> emailSet;
    private OnEmailDecideListener listener;

    public interface OnEmailDecideListener
    {
        void OnDecide(List<String> EmailList);
    }

    public void setOnEmailDecideListener(OnEmailDecideListener listener) { this.listener = listener; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Account = getArguments().getString("Account","");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        input = view.findViewById(R.id.email_edit);
        view.findViewById(R.id.email_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = input.getText().toString();

                // Only empty text is rejected. Any other text, including spaces only, is saved as
                // typed.
                if(str.length() == 0) return;

                // An address already saved keeps its one row.
                if(emailSet.add(str))
                    emailList.add(0, str);
                adapter.notifyDataSetChanged();

                SharedPreferences sp = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                // The whole set is stored, so reopening shows addresses in sorted order. New ones
                // appear on top only until then. Example: with a@x and c@x saved, adding b@x shows
                // b@x, a@x, c@x, and after reopening a@x, b@x, c@x.
                ed.putStringSet(Account + "EmailList", emailSet);
                ed.commit();

                input.setText("");
            }
        });

        view.findViewById(R.id.email_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.OnDecide(Collections.<String>emptyList());
                dismiss();
            }
        });

        ListView listView = view.findViewById(R.id.email_list);
        SharedPreferences sp = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
        // Work on a copy; the set returned by the preferences must not be modified in place
        emailSet = new TreeSet<>(sp.getStringSet(Account + "EmailList", new TreeSet<String>()));
        emailList = new ArrayList<>();
        for(String item : emailSet)
            emailList.add(item);
        listView.setAdapter(adapter = new EmailAdapter(getContext(), Account, emailList));

        view.findViewById(R.id.email_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener there is nobody to receive addresses, so Send only closes the
                // dialog.
                if (listener != null) {
                    // This is the adapter's own checked list, not a copy. Adding the typed text
                    // below therefore also marks that row as checked, and the listener receives
                    // the live list.
                    List<String> list = adapter.getCheckEmails();
                    if(input.getText().length() > 0) {
                        String text = input.getText().toString();
                        if(emailSet.add(text))
                            emailList.add(0, text);
                        adapter.notifyDataSetChanged();

                        SharedPreferences sp = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putStringSet(Account+"EmailList", emailSet);
                        ed.apply();

                        input.setText("");
                        list.add(text);
                    }
                    // Reached when no row is checked and the field is empty. The toast asks for
                    // input, and the dialog stays as it is.
                    if(list.size() == 0) {
                        Toast.makeText(getContext(), "Please input Email.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    listener.OnDecide(list);
                    // The dialog is not dismissed here. The form is hidden and the progress view
                    // is shown in its place.
                    getView().findViewById(R.id.email_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.email_progress).setVisibility(View.VISIBLE);
                }
                else
                    dismiss();
            }
        });
    }

    /**
     * Rows are bound to the fragment's emailList. Checked rows are tracked by address, not by
     * position, so a check still holds when new rows are inserted above it.
     */
    private class EmailAdapter extends BaseAdapter {
        private List<String> list;
        private List<String> checkItem;
        private Context context;
        private LayoutInflater inflater;
        private String Account;

        private View.OnClickListener onCheck = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row position written by getView at the last bind.
                int pos = (int)view.getTag();

                String str = list.get(pos);
                if(checkItem.contains(str)) {
                    checkItem.remove(str);
                }
                else {
                    checkItem.add(str);
                }
            }
        };

        private View.OnClickListener onDelete = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();
                String str = list.get(pos);

                // A deleted address must also leave the checked list, or Send would still report
                // it.
                if(checkItem.contains(str))
                    checkItem.remove(str);

                if(list.contains(str)) {
                    list.remove(str);
                    emailSet.remove(str);
                    // The stored set is rebuilt from the rows. It holds the same addresses as
                    // emailSet, because every add and delete updates both collections.
                    Set<String> set = new TreeSet<>();
                    for (String item : list)
                        set.add(item);

                    SharedPreferences sp = context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putStringSet(Account + "EmailList", set);
                    ed.apply();
                }
                notifyDataSetChanged();
            }
        };

        public EmailAdapter(Context con, String account,  List<String> data) {
            context = con;
            Account = account;
            inflater = LayoutInflater.from(context);
            // This is the fragment's emailList itself, so rows the fragment adds appear after
            // notifyDataSetChanged without copying.
            list = data;
            checkItem = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Click listeners are attached only when a row is first inflated. Recycled rows keep
            // them and only have their tags refreshed below.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_email_item, null);
                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.email_item_check);
                holder.deleteButton = convertView.findViewById(R.id.email_item_delete);

                holder.checkBox.setOnClickListener(onCheck);
                holder.deleteButton.setOnClickListener(onDelete);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            holder.checkBox.setText(list.get(i));
            holder.checkBox.setTag(i);

            // The check state is reset on every bind, because a recycled CheckBox keeps the state
            // of whatever address it showed before.
            holder.checkBox.setChecked(checkItem.contains(list.get(i)));
            holder.deleteButton.setTag(i);

            return convertView;
        }

        public List<String> getCheckEmails() { return checkItem; }

        private class ViewHolder {
            CheckBox checkBox;
            ImageButton deleteButton;
        }
    }
}
