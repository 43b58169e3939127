package app.journey;

/**
 * One product delivery as fetch_products.php lists it; ProductAdapter binds it to a row.
 */
public class ProductItem {
    public String id;
    public String name;
    public String location;
    public String destination;
    public String imageUrl;

    public ProductItem(String id, String name, String location, String destination, String image) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.destination = destination;
        this.imageUrl = image;
    }
}
