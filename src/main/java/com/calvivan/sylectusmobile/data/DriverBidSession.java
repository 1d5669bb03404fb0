/*
 * Holds one driver bid session as public fields with no behavior of its own. The no-argument
 * constructor gives every field a non-null starting value: numbers start at zero, strings start
 * empty, and dates start at the moment of construction.
 */
package com.calvivan.sylectusmobile.data;

import java.util.Date;

public class DriverBidSession {
    public int BidSessionID;
    public int MABCode;
    public int ProNumUK;
    public int ProNum;
    public String BidSessionStatus;
    public Date BidSessionEnd;
    public int TimeToBid;
    public String TimeToBidStr;
    /**
     * Boxed Double; the constructor sets it to 0.0, so unboxing a freshly built instance does not
     * throw.
     */
    public Double TargetRate;
    public String BidRateDescription;
    public int BidRateType;
    public String BidRateTypeStr;
    public String OriginCity;
    public String OriginState;
    public String DestinationCity;
    public String DestinationState;
    public Date ShipDateTime;
    public Date DeliverDateTime;
    public Double ConfirmedBidRate;
    public String Type;
    public boolean OverMaxAllowed;

    public DriverBidSession(){
        this.BidSessionID = 0;
        this.MABCode = 0;
        this.ProNumUK = 0;
        this.ProNum = 0;
        this.BidSessionStatus = "";
        // Set to the construction time, not to the epoch or to null.
        this.BidSessionEnd = new Date();
        this.TimeToBid = 0;
        this.TimeToBidStr = "";
        this.TargetRate = 0.0;
        this.BidRateDescription = "";
        this.BidRateType = 0;
        this.BidRateTypeStr = "";
        this.OriginCity ="";
        this.OriginState = "";
        this.DestinationCity = "";
        this.DestinationState = "";
        this.ShipDateTime = new Date();
        this.DeliverDateTime = new Date();
        this.ConfirmedBidRate = 0.0;
        // The only string field whose default is not empty.
        this.Type = "Bid";
        this.OverMaxAllowed = false;
    }
}
