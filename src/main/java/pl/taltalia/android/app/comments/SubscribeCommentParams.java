/*
 * Builds the form for subscribing to a comment thread: the user id and token from preferences,
 * with empty strings when they are absent, plus the adapter's content id and the id of the comment
 * at the given position.
 */
package pl.taltalia.android.app.comments;

import android.content.SharedPreferences;

import java.util.HashMap;

class SubscribeCommentParams extends HashMap<String, String> {
    final CommentListAdapter adapter;
    final SharedPreferences preferences;
    final int position;

    SubscribeCommentParams(final CommentListAdapter adapter, final SharedPreferences preferences, final int position) {
        this.adapter = adapter;
        this.preferences = preferences;
        this.position = position;

        put("id_user", preferences.getString("userId", ""));
        put("token", preferences.getString("token", ""));
        put("id_content", String.valueOf(adapter.getContentId()));
        put("id_comment", Long.toString(adapter.getItem(position).getId()));
    }
}
