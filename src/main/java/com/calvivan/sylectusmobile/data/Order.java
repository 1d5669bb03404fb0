/*
 * Holds one order's shipment details as public fields, including a nested DriverBidSession. The
 * constructor gives every field a non-null default: zero for numbers, empty for strings and the
 * construction time for dates, so a new Order can be read without null checks.
 */
package com.calvivan.sylectusmobile.data;

import java.util.Date;

public class Order {
    public int ProNumUK;
    public int MABCode;
    public Date ShipDateTime;
    public int TotalMiles;
    public int TotalHours;
    public Date DeliveryDateTime;
    public int ProNum;
    public String FromCityStr;
    public String FromState;
    public String ToCityStr;
    public String ToState;
    public int OriginalPieces;
    public int OriginalPiecesUoM;
    public int OriginalWeight;
    public String OriginalWeightUoMStr;
    public int OriginalHeight;
    public int OriginalLength;
    public int OriginalWidth;
    public String OriginalDimsUoMStr;
    public String Stackable;
    public String CommType;
    public String CommDescription;
    /**
     * The field has the same name as its type. In the new expression at the end of the
     * constructor, Java still resolves the name as the class.
     */
    public DriverBidSession DriverBidSession;

    public Order(){
        this.ProNumUK = 0;
        this.MABCode = 0;
        this.ShipDateTime = new Date();
        this.TotalMiles = 0;
        this.TotalHours = 0;
        this.DeliveryDateTime = new Date();
        this.ProNum = 0;
        this.FromCityStr = "";
        this.FromState = "";
        this.ToCityStr = "";
        this.ToState = "";
        this.OriginalPieces = 0;
        this.OriginalPiecesUoM = 0;
        this.OriginalWeight = 0;
        this.OriginalWeightUoMStr = "";
        this.OriginalHeight = 0;
        this.OriginalLength = 0;
        this.OriginalWidth = 0;
        this.OriginalDimsUoMStr = "";
        this.Stackable = "";
        this.CommType = "";
        this.CommDescription = "";
        // Each Order gets its own default session, so this field is not null right after
        // construction.
        this.DriverBidSession = new DriverBidSession();
    }
}
