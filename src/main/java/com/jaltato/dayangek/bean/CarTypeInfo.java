package com.jaltato.dayangek.bean;

/**
 * A car model from the car_type table.
 */
public class CarTypeInfo {

    private final String id;
    private final String logo;

    public CarTypeInfo(String id, String logo) {
        this.id = id;
        this.logo = logo;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }
}
