/*
 * Builds the form for a comment delete request: the user id and token from preferences, with empty
 * strings when they are absent, plus the id of the comment at the given adapter position and the
 * adapter's content id.
 */
package pl.taltalia.android.app.comments;

import android.content.SharedPreferences;

import java.util.HashMap;

class DeleteCommentParams extends HashMap<String, String> {
    final CommentListAdapter adapter;
    final SharedPreferences preferences;
    final int position;

    DeleteCommentParams(final CommentListAdapter adapter, final SharedPreferences preferences, final int position) {
        this.adapter = adapter;
        this.preferences = preferences;
        this.position = position;

        put("id_user", preferences.getString("userId", ""));
        put("token", preferences.getString("token", ""));
        put("id_comment", Long.toString(adapter.getItem(position).getId()));
        put("id_content", String.valueOf(adapter.getContentId()));
    }
}
