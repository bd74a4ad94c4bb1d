package com.jalleria.alarm_me.activities.suggestiveactivity.data;

import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.Suggestion;

import java.util.ArrayList;

/**
 * The predictions one online search gave for a query, kept for the time the search screen is open.
 */
public class CachedSearch {
    private final String query;
    private final ArrayList<Suggestion> results;

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through getResults.
     */
    public CachedSearch(String query, ArrayList<Suggestion> results) {
        this.query = query;
        this.results = results;
    }

    public String getQuery() {
        return query;
    }

    public ArrayList<Suggestion> getResults() {
        return results;
    }
}
