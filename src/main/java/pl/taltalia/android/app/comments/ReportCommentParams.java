/*
 * Builds the form for a comment report request: the user id and token from preferences, with empty
 * strings when they are absent, plus the id of the comment at the given adapter position. Unlike
 * the other forms, it sends no content id.
 */
package pl.taltalia.android.app.comments;

import android.content.SharedPreferences;

import java.util.HashMap;

class ReportCommentParams extends HashMap<String, String> {
    final CommentListAdapter adapter;
    final SharedPreferences preferences;
    final int position;

    ReportCommentParams(final CommentListAdapter adapter, final SharedPreferences preferences, final int position) {
        this.adapter = adapter;
        this.preferences = preferences;
        this.position = position;

        put("id_user", preferences.getString("userId", ""));
        put("token", preferences.getString("token", ""));
        put("id_comment", Long.toString(adapter.getItem(position).getId()));
    }
}
