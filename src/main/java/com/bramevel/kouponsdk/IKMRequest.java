/*
 * Describes how one prepared API call is sent, so each caller chooses per call whether to block
 * for the answer or to be called back.
 */
package com.bramevel.kouponsdk;

import org.json.JSONObject;

/**
 * The two ways to send a KMRequest: sendRequest blocks and gives the parsed answer (null when none
 * came back), sendRequestAsync answers through the listener.
 */
public interface IKMRequest
{
    public JSONObject sendRequest();

    public void sendRequestAsync(KMRequest.AsyncTaskListener callback);

}
