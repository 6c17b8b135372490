package com.sydefen.sydefen.callback;

import org.json.JSONObject;

import okhttp3.Call;

/** A callback for requests whose answer is not used. */
public class DefaultCallback extends ResponseCallback
{
    @Override
    public void onError(Call call, Exception e, int id)
    {
    }

    @Override
    public void onSuccess(JSONObject response, int id)
    {
    }
}
