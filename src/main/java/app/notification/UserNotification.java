/*
 * Holds one parsed notification: when it happened, its text and header, the link it points to, and
 * flags for read state and whether it concerns a thread. Every field is set in the constructor,
 * and setThreadIgnored is the only way to change one afterwards. The comment and content ids are
 * kept as strings, exactly as they were parsed.
 */
package app.notification;

/**
 * One of the user's notifications. Only the thread-ignored flag changes after parsing.
 */
public class UserNotification {
    private int id;
    private String notifyTime;
    private String notification;
    private String header;
    private String url;
    private String urlTitle;
    private String section;
    private String idComment;
    private String idContent;
    private String notificationType;
    private boolean read;
    private boolean aboutThread;
    private boolean threadIgnored;

    public UserNotification(int id, String notifyTime, String notification, String header, String url, String urlTitle,
                         String section, String idComment, String idContent, String notificationType, boolean read,
                         boolean aboutThread, boolean threadIgnored) {
        this.id = id;
        this.notifyTime = notifyTime;
        this.notification = notification;
        this.header = header;
        this.url = url;
        this.urlTitle = urlTitle;
        this.section = section;
        this.idComment = idComment;
        this.idContent = idContent;
        this.notificationType = notificationType;
        this.read = read;
        this.aboutThread = aboutThread;
        this.threadIgnored = threadIgnored;
    }

    public int getId() {
        return id;
    }

    public String getNotifyTime() {
        return notifyTime;
    }

    public String getNotification() {
        return notification;
    }

    public String getHeader() {
        return header;
    }

    public String getUrl() {
        return url;
    }

    public String getSection() {
        return section;
    }

    public String getIdContent() {
        return idContent;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isAboutThread() {
        return aboutThread;
    }

    public boolean isThreadIgnored() {
        return threadIgnored;
    }

    /**
     * Changes only this object; nothing here sends the new value to the server.
     */
    public void setThreadIgnored(boolean threadIgnored) {
        this.threadIgnored = threadIgnored;
    }
}
