package com.braritro.thirdeye.net;

/**
 * Class for handling success result after API call.
 */
public interface ResponseListener {

    /**
     * Gets the result from server
     * @param response response of requested API
     * @param requestCode request code identifying the request
     */
    void onResponse(String response, int requestCode);

}
