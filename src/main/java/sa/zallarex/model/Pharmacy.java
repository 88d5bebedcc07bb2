/*
 * Holds one pharmacy's name, address parts and map position, all given once to the constructor;
 * there are no setters, so a Pharmacy does not change after it is built.
 */
package sa.zallarex.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A pharmacy from the country's pharmacy list.
 */
public class Pharmacy {
    private String name;
    private String streetName;
    private String streetNumber;
    private String postalCode;
    private String city;
    /**
     * A Google Maps LatLng, a latitude and longitude pair.
     */
    private LatLng position;

    public Pharmacy(String name, String streetName, String streetNumber, String postalCode, String city, LatLng position) {
        this.name = name;
        this.streetName = streetName;
        this.streetNumber = streetNumber;
        this.postalCode = postalCode;
        this.city = city;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }
}
