package app.journey.core;

/**
 * One nearby passenger as fetch_passengers.php lists it; PassengerAdapter binds it to a row.
 */
public class Passenger {
    public String id;
    public String name;
    public String location;
    public String destination;
    public String imageUrl;

    public Passenger(String id, String name, String location, String destination, String image) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.destination = destination;
        this.imageUrl = image;
    }
}
