// Stand-in for the HTTP library's response callback (the library is not served): parse the body, then success or error.
package com.b.a.a;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T>
{
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onSuccess(T response, int id);
}
