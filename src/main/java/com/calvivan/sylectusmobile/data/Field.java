package com.calvivan.sylectusmobile.data;

/**
 * Interface to store the database fields for the app
 */
public interface Field {
    /**The id of the record*/
    String ID = "id";
    /**the field name for the latitude*/
    String LAT = "Lat";
    /**the field name for the longitude*/
    String LNG = "Lng";
    /**the field name for the speed*/
    String SPEED = "Speed";
    /**the field name for the timestamp*/
    String TIMESTAMP = "Timestamp";

}
