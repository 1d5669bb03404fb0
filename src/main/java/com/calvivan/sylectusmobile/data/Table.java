package com.calvivan.sylectusmobile.data;

/**
 * Interface to store database tables for the app
 */
public interface Table {
    /**the Position history table used for keeping not yet sent positions*/
    String POSITION_HIST = "PositionHist";

}
