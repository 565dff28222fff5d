/*
 * onCreate adds an optional header layout and parses the friends JSON from the intent into
 * FacebookUtility.mFriends. It then wires the filter box and the done button and shows the full
 * list with filter(""). filter copies each friend whose name contains the typed text into mShown,
 * and FriendAdapter draws those as checkboxes. Checking one sets that friend's selected flag in
 * the shared list and refreshes the count label. Done only finishes the activity, so the caller
 * reads the picks from FacebookUtility.mFriends.
 */
package com.galvanor.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanor.search.lib.R;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick the friends to share with, from the friends list ShareActivity fetched
 * ("API_RESPONSE"); the picks are kept in FacebookUtility.mFriends.
 */
public class FriendsPicker extends Activity
{
    private static final String TAG = "FriendsPicker";

    /**
     * The part of FacebookUtility.mFriends that the current filter shows. Its entries are the same
     * objects, so checking one here marks it in the shared list.
     */
    private final ArrayList<FacebookUtility.Friend> mShown = new ArrayList<FacebookUtility.Friend>();
    private FriendAdapter mAdapter;
    private TextView mSelected;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_list);
        // -1 means no header was passed, and then nothing is added.
        int headerId = getIntent().getIntExtra("ShareHeaderId", -1);
        if (headerId != -1)
        {
            LinearLayout header = (LinearLayout) findViewById(R.id.friend_list_header);
            header.addView(getLayoutInflater().inflate(headerId, header, false));
        }
        // Must run before filter, which walks FacebookUtility.mFriends; loadFriends always leaves
        // that field a list, never null.
        loadFriends(getIntent().getStringExtra("API_RESPONSE"));

        mSelected = (TextView) findViewById(R.id.friends_selected);
        mAdapter = new FriendAdapter();
        ((ListView) findViewById(R.id.friends_list)).setAdapter(mAdapter);
        ((EditText) findViewById(R.id.friend_filter_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                filter(s.toString());
            }
        });
        findViewById(R.id.friends_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        filter("");
    }

    /** Reads the friends; those picked before stay picked. */
    private void loadFriends(String response)
    {
        // Ids are kept rather than objects because the friends are rebuilt from the new response.
        // A friend with id "7" picked earlier is picked again if "7" is still in the list.
        HashSet<String> picked = new HashSet<String>();
        if (FacebookUtility.mFriends != null)
        {
            for (FacebookUtility.Friend friend : FacebookUtility.mFriends)
            {
                if (friend.selected)
                {
                    picked.add(friend.id);
                }
            }
        }
        ArrayList<FacebookUtility.Friend> friends = new ArrayList<FacebookUtility.Friend>();
        try
        {
            JSONArray data = new JSONObject(response).getJSONArray("data");
            for (int i = 0; i < data.length(); i++)
            {
                FacebookUtility.Friend friend = new FacebookUtility.Friend();
                friend.id = data.getJSONObject(i).getString("id");
                // optString gives "" for a missing name, so filter can call toLowerCase on every
                // name.
                friend.name = data.getJSONObject(i).optString("name");
                friend.selected = picked.contains(friend.id);
                friends.add(friend);
            }
        }
        catch (JSONException e)
        {
            // Friends read before a bad element stay in the list, since each is added as it is
            // read; a response without "data" leaves the list empty.
            WPLog.e(TAG, "unreadable friends list", e);
        }
        FacebookUtility.mFriends = friends;
    }

    private void filter(String text)
    {
        mShown.clear();
        for (FacebookUtility.Friend friend : FacebookUtility.mFriends)
        {
            // A case-insensitive substring match, so empty text matches every friend.
            if (friend.name.toLowerCase().contains(text.toLowerCase()))
            {
                mShown.add(friend);
            }
        }
        mAdapter.notifyDataSetChanged();
        updateSelected();
    }

    private void updateSelected()
    {
        int selected = FacebookUtility.getNumSelectedFriends();
        // A count of exactly one uses its own string; any other count, 0 included, is filled into
        // the n-friends format.
        mSelected.setText(selected == 1 ? getString(R.string.one_friend_selected)
                : new Formatter().format(getString(R.string.n_friends_selected), selected).toString());
    }

    private class FriendAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mShown.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.friend_item, parent, false);
            final FacebookUtility.Friend friend = mShown.get(position);
            CheckBox box = (CheckBox) view.findViewById(R.id.friend_checkbox);
            // A recycled view still carries the listener of the friend it showed before. Removing
            // it first stops setChecked from flipping that earlier friend's flag.
            box.setOnCheckedChangeListener(null);
            box.setText(friend.name);
            box.setChecked(friend.selected);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked)
                {
                    friend.selected = checked;
                    updateSelected();
                }
            });
            return view;
        }
    }
}
