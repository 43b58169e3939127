package app.journey.core;

/**
 * One row of the local notifications table, in its column order: ID, Date_sent,
 * Local_custom_notification_image_uri, Local_notification_title, Local_notification_text,
 * Notification_type, Seen and Extra (the id of the thing the notification is about).
 */
public class Notification {
    public String id;
    public String date;
    public String imageUrl;
    public String title;
    public String body;
    public String type;
    public int seen;
    public String referenceId;

    public Notification(String id, String date, String imageUrl, String title, String body, String type, int seen, String referenceId) {
        this.id = id;
        this.date = date;
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
        this.type = type;
        this.seen = seen;
        this.referenceId = referenceId;
    }
}
