package app.journey;

/**
 * One row of the local journey table, as the journey lists show it. The constructor takes the
 * row's 39 columns in table order; the adapters read only the fields kept here.
 */
public class Journey {
    public String id;
    public String name;
    public String location;
    public String destination;
    public String driver;
    public String imageUrl;
    public String timer;
    // "no" until the journey is completed, when the rider's payment is released to the driver.
    public String paid;

    public Journey(String id, String youAreDriver, String driverId, String driverName, String image,
                   String realTimeStarted, String realTimeElapsed, String realTimeRemaining, String realTimeArrived,
                   String timeStarted, String timeElapsed, String timeRemaining, String timeArrived,
                   String dateScheduled, String dateEmbarked, String dateArrived, int cancelled, int completed,
                   String amount, String fromLongitude, String fromLatitude, String toLongitude, String toLatitude,
                   String distance, String delivereeType, String delivereeId, String address, String addressDesc,
                   String dest, String destDesc, String driverPhone, String driverEmail, String driveePhone,
                   String driveeEmail, String driveeName, String paymentCode, String image2, String summary1,
                   String summary2) {
        this.id = id;
        this.name = driveeName;
        this.location = address;
        this.destination = dest;
        this.driver = driverName;
        this.imageUrl = image;
        this.timer = timeRemaining;
        this.paid = completed == 0 ? "no" : "yes";
    }
}
