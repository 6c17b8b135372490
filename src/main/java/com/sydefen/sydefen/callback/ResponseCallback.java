package com.sydefen.sydefen.callback;

import com.b.a.a.Callback;

import org.json.JSONObject;

import okhttp3.Response;

/** The app's server callback: the response body is read as a JSONObject. */
public abstract class ResponseCallback extends Callback<JSONObject>
{
    /**
     * A body that isn't a JSON object throws JSONException here.
     */
    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws Exception
    {
        return new JSONObject(response.body().string());
    }
}
