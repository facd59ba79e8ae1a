/*
 * Carries the server's answer to a comment action; every field is fixed at construction, and only
 * the message and the verification flag have getters.
 */
package app.comments;

/**
 * Reply to AddComment and EditComment: the comment's id, the message to show, the content's
 * number of comments, and whether the comment waits for verification.
 */
public class Notification {
    private int id;
    private String message;
    private int numberComments;
    private boolean verificationNeeded;

    public Notification(int id, String message, int numberComments, boolean verificationNeeded) {
        this.id = id;
        this.message = message;
        this.numberComments = numberComments;
        this.verificationNeeded = verificationNeeded;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVerificationNeeded() {
        return verificationNeeded;
    }
}
