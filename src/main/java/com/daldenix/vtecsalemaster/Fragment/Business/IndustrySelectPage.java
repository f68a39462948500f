/*
 * A dialog that manages a list of industry names saved per person and lets the user pick one. The
 * list is stored in the "Industry" preferences under the key currentPerson, so setCurrentPerson
 * must be called before the view is created. industryItems is a sorted working copy of the stored
 * set. The adapter shows an array snapshot that setData rebuilds after every add or delete.
 * Tapping a name passes it to the listener and closes the dialog. Back passes null, but only when
 * something was deleted.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

import java.util.Set;
import java.util.TreeSet;

public class IndustrySelectPage extends DialogFragment {
    private mAdapter adapter;
    private Set<String> industryItems;
    private OnIndustryAddListener onIndustryAddListener;
    private EditText editText;
    private String currentPerson;
    /**
     * Set by any deletion. It lets Back tell the listener that the stored list changed, even
     * though no name was chosen.
     */
    private boolean isDelete = false;

    public void setCurrentPerson(String currentPerson) {
        this.currentPerson = currentPerson;
    }

    public interface OnIndustryAddListener {
        void OnIndustryAdd(CharSequence str);
    }

    public void setOnIndustryAddListener(OnIndustryAddListener listener) {
        onIndustryAddListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_indusrty, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle("Edit Industries");
        ListView listview = view.findViewById(R.id.indusrty_list);
        editText = view.findViewById(R.id.industry_edit);

        SharedPreferences sp = getContext().getSharedPreferences("Industry", Context.MODE_PRIVATE);
        // Work on a copy; the set returned by the preferences must not be modified in place
        Set<String> stored = sp.getStringSet(currentPerson, null);
        // Stays null when nothing is stored for this person. The Add handler then creates the set
        // on first use.
        industryItems = stored == null ? null : new TreeSet<>(stored);

        listview.setAdapter(adapter = new mAdapter(getContext(), industryItems));
        view.findViewById(R.id.indusrty_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                // Empty names are ignored. A name already present collapses into the existing
                // TreeSet entry, so the list does not grow.
                if(!name.equals("")) {
                    editText.setText("");
                    if(industryItems == null)
                        industryItems = new TreeSet<String>();

                    industryItems.add(name);
                    // The adapter's array does not follow the set, so it has to be rebuilt before
                    // notifyDataSetChanged or the new name would not show.
                    adapter.setData(industryItems);

                    SharedPreferences sp = getContext().getSharedPreferences("Industry", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putStringSet(currentPerson, industryItems);
                    ed.commit();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        view.findViewById(R.id.industry_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

                // Null is the signal for "list edited, nothing chosen", as opposed to the name
                // passed by onItemClick.
                if(isDelete && onIndustryAddListener != null)
                    onIndustryAddListener.OnIndustryAdd(null);
                dismiss();
            }
        });
    }

    /**
     * The adapter itself handles delete clicks, while taps on the name go to onItemClick.
     */
    private class mAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater;
        private String[] data;

        public mAdapter(Context con, Set<String> items) {
            inflater = LayoutInflater.from(con);
            setData(items);
        }

        /**
         * Copies the set into an array in its iteration order, which is sorted for a TreeSet.
         * Example: {"Food", "Auto"} becomes ["Auto", "Food"]. An empty or null set gives a
         * zero-length array.
         */
        private synchronized void setData(Set<String> items) {
            if(items == null || items.size() <= 0)
                data = new String[0];
            else {
                data = new String[items.size()];
                int count  = 0;
                for(String item : items) {
                    if(item.equals(""))
                        continue;

                    data[count] = item;
                    count ++;
                }
            }
        }

        @Override
        public int getCount() {
            if(data == null)
                return 0;
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            if(data == null)
                return null;
            return data[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Listeners are attached only at inflation. The position tag is refreshed on every
            // bind below, so a recycled row deletes its current item.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_industry_edit, null);
                convertView.findViewById(R.id.industry_delete).setOnClickListener(this);
                convertView.findViewById(R.id.industry_name).setOnClickListener(onItemClick);
            }

            convertView.findViewById(R.id.industry_delete).setTag(i);
            TextView textView = convertView.findViewById(R.id.industry_name);
            textView.setText(data[i]);
            // The leading drawable and the padding are applied on every bind. The same dimension
            // sets all four paddings and the gap between drawable and text.
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(),R.drawable.shape_menulist),null,null,null);
            int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.one_and_a_half_grid_unit);
            textView.setPadding(padding,padding,padding,padding);
            textView.setCompoundDrawablePadding(padding);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The position tag is turned into a name, and the name is removed from the set. The
            // set is saved with apply, which writes asynchronously, and the array is then rebuilt
            // from the updated set.
            int i = (int)v.getTag();
            industryItems.remove(data[i]);
            SharedPreferences sp = getContext().getSharedPreferences("Industry", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putStringSet(currentPerson, industryItems);
            ed.apply();

            setData(industryItems);
            notifyDataSetChanged();
            isDelete = true;
        }

        private View.OnClickListener onItemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the displayed text, then hides the keyboard before dismissing so it does
                // not stay open over the caller's screen.
                if(onIndustryAddListener != null)
                    onIndustryAddListener.OnIndustryAdd(((TextView) v).getText());

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

                dismiss();
            }
        };
    }
}
