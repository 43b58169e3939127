package app.journey;

/**
 * One row of the local history table, in its column order: ID, Date_sent,
 * Local_custom_history_image_uri, Local_history_title, Local_history_text and History_type.
 */
public class HistoryItem {
    public String id;
    public String date;
    public String imageUrl;
    public String title;
    public String body;
    public String status;

    public HistoryItem(String id, String date, String imageUrl, String title, String body, String status) {
        this.id = id;
        this.date = date;
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
        this.status = status;
    }
}
