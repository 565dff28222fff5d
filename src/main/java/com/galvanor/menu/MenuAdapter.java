/*
 * Flattens a SPMenu into one list of rows, each section followed by its items, and gives ListView
 * two view types so headers and items reuse only their own layouts. Rows are built once in the
 * constructor, so later changes to the menu are not shown. The footer shows the menu's
 * attribution.
 */
package com.galvanor.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvanor.R;
import com.galvanor.menu.data.SPMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one menu: each section's header followed by its dishes.
 */
public class MenuAdapter extends BaseAdapter
{
    private final LayoutInflater mInflater;
    private final SPMenu mMenu;
    private final List<Object> mRows = new ArrayList<Object>();

    public MenuAdapter(LayoutInflater inflater, SPMenu menu)
    {
        mInflater = inflater;
        mMenu = menu;
        // Example: section A with items a1 and a2, then section B with b1, give rows [A, a1, a2,
        // B, b1], count 5 and view types 0, 1, 1, 0, 1.
        for (SPMenu.Section section : menu.sections)
        {
            mRows.add(section);
            for (SPMenu.Item item : section.items)
            {
                mRows.add(item);
            }
        }
    }

    @Override
    public int getCount()
    {
        return mRows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Sections are type 0 and items type 1. ListView only passes a convertView of the same
        // type, which makes reusing it in getView correct.
        return mRows.get(position) instanceof SPMenu.Section ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row, header or item, is disabled, so none can be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object row = mRows.get(position);
        if (row instanceof SPMenu.Section)
        {
            SPMenu.Section section = (SPMenu.Section) row;
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.menu_header, parent, false);
            ((TextView) view.findViewById(R.id.menu_header_title)).setText(section.title);
            setOptionalText((TextView) view.findViewById(R.id.menu_header_description), section.description);
            return view;
        }
        SPMenu.Item item = (SPMenu.Item) row;
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.menu_item, parent, false);
        ((TextView) view.findViewById(R.id.menu_item_title)).setText(item.title);
        setOptionalText((TextView) view.findViewById(R.id.menu_item_price), item.price);
        setOptionalText((TextView) view.findViewById(R.id.menu_item_description), item.description);
        return view;
    }

    private static void setOptionalText(TextView view, String text)
    {
        view.setText(text);
        // Visibility is set both ways because a recycled view may still be GONE from an earlier
        // row.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The footer with the menu's attribution. */
    public View getListFooter()
    {
        // Inflated without a parent, since it is meant to be added to a list as its footer.
        View footer = mInflater.inflate(R.layout.menu_footer, null, false);
        setOptionalText((TextView) footer.findViewById(R.id.menu_footer_disclaimer), mMenu.attribution);
        return footer;
    }
}
