/*
 * Turns the JSON of one menu into plain objects. fromJSON walks the "sections" array and, inside
 * each section, its "items" array, filling new Section and Item objects in the same order as the
 * JSON. A missing title becomes an empty string, while a missing attribution, description or price
 * becomes null.
 */
package com.galvanor.menu.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One menu of a listing: its title, its sections with their dishes, and its attribution.
 */
public class SPMenu
{
    public String title;
    public String attribution;
    public Section[] sections;

    public static class Section
    {
        public String title;
        public String description;
        public Item[] items;
    }

    public static class Item
    {
        public String title;
        public String price;
        public String description;
    }

    /**
     * Throws JSONException when "sections", a section's "items", or any element of them is missing
     * or not the expected JSON type, so one malformed section fails the whole menu. Example:
     * {"sections":[{"items":[]}]} yields one section titled "" with an empty items array.
     */
    public static SPMenu fromJSON(JSONObject json) throws JSONException
    {
        SPMenu menu = new SPMenu();
        menu.title = json.optString("title");
        menu.attribution = json.optString("attribution", null);
        JSONArray sections = json.getJSONArray("sections");
        menu.sections = new Section[sections.length()];
        for (int i = 0; i < sections.length(); i++)
        {
            JSONObject s = sections.getJSONObject(i);
            Section section = new Section();
            section.title = s.optString("title");
            section.description = s.optString("description", null);
            JSONArray items = s.getJSONArray("items");
            section.items = new Item[items.length()];
            for (int j = 0; j < items.length(); j++)
            {
                JSONObject it = items.getJSONObject(j);
                Item item = new Item();
                item.title = it.optString("title");
                item.price = it.optString("price", null);
                item.description = it.optString("description", null);
                section.items[j] = item;
            }
            menu.sections[i] = section;
        }
        return menu;
    }
}
