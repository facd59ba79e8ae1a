/*
 * Immutable holder for one comment's id, up and down vote counts and message. Instances are built
 * by CommentSummaryParser and only read through getters.
 */
package app.comments;

public class CommentSummary {
	private long commentId;
	private int upVotes;
	private int downVotes;
	private String message;

	public CommentSummary(long commentId, int upVotes, int downVotes, String message) {
		this.commentId = commentId;
		this.upVotes = upVotes;
		this.downVotes = downVotes;
		this.message = message;
	}

	public int getDownVotes() {
		return downVotes;
	}

	public String getMessage() {
		return message;
	}

	public int getUpVotes() {
		return upVotes;
	}

	public long getCommentId() {
		return commentId;
	}
}
