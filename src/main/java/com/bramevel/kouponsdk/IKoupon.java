/*
 * Declares the operations a consumer-offer client offers: one setup call that takes an app key and
 * a secret token, then consumer, offer, device-token, pass and event calls. Each of those calls
 * takes a JSONObject of settings and returns a KMRequest, which the caller sends with sendRequest
 * or sendRequestAsync.
 */
package com.bramevel.kouponsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IKoupon
{
    public void initWithAuthKey(String appKey, String secretToken);

    public KMRequest createConsumerIdentity(JSONObject consumerData, JSONObject settings);
    
    public KMRequest updateConsumerData(JSONObject consumerData, JSONObject settings);
    
    public KMRequest getConsumerData(JSONObject settings);
    
    public KMRequest getConsumerOfferList(JSONObject consumerData, JSONObject settings);
    
    public KMRequest getConsumerOffer(String offerRedemptionId, JSONObject settings);
    
    public KMRequest updateConsumerState(String offerRedemptionId, String state, JSONObject settings);
    
    public KMRequest addOfferToConsumer(String offerRedemptionId, JSONObject settings);
    
    public KMRequest addMultipleOffersToConsumer(JSONArray offerRedemptionIds, JSONObject settings);
    
    public KMRequest registerDeviceToken(String deviceToken, JSONObject settings);
    
    public KMRequest generatePassbookOffer(String offerId, JSONObject settings);
    
    public KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject settings);
    
    public KMRequest reportAppEvent(String eventName, JSONObject settings);

}
