/*
 * Sends a request built from validated parameters on a background AsyncTask and reports the parsed
 * JSON reply. The static entry points check every parameter, ask g for the URL and body, then
 * start a task. The task notifies the callback before starting and fetches through d. It turns the
 * reply's st, msg and data fields into an e and hands it back on the main thread with the original
 * parameters. The public overloads pass no callback, so their result is dropped.
 */
package com.umeng.analytics.a;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

public abstract class b{
	public interface b_2{
		public void a();
		public void a(e r, com.umeng.analytics.a.a ... params);
	}

	/**
	 * An invalid parameter throws c, and the catch below swallows it along with any other failure,
	 * so no task starts and the callback is never called.
	 */
	private static void a(Context context, b_2 callback,
                                 String mode, com.umeng.analytics.a.a... p) {
		try {
			if (p != null) {
				for (com.umeng.analytics.a.a param : p) {
					if (!param.f()) {
						throw new c(
								"parameter is not valid.");
					}
				}
			}
			// The returned array must hold at least two entries: the first goes to the task's url,
			// the second to body.
			String[] result = g.a(context, mode, p);
            a requestTask = new a(result, callback, p);
			requestTask.execute();
		} catch (Exception e) {
		}
	}

	public static void a(Context context, String mode, com.umeng.analytics.a.a... p) {
		a(context, null, mode, p);
	}
	public static void a(Context context, com.umeng.analytics.a.a... p) {
		a(context, null, null, p);
	}

	private static class a extends
            AsyncTask<Void, Void, e> {
        b_2 callback;
		String url;
        String body;
		com.umeng.analytics.a.a[] parameters;

		public a(String[] urls, b_2 callback,
                           com.umeng.analytics.a.a[] parameters) {
			this.url = urls[0];
            this.body = urls[1];
			this.callback = callback;
			this.parameters = parameters;
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				callback.a();
			}
		}

		@Override
		protected e doInBackground(Void... params) {
			e res = null;
            String json = "";
            // 从URL下载
            if(TextUtils.isEmpty(this.body)) {
                json = d.a(url);
            }
            else{
                json = d.a(url, body);
            }
			try {
				JSONObject response = new JSONObject(json);

				int status = response.optInt("st");
				// a missing or zero status is reported as -404
				if (status == 0) {
					status = -404;
				}
				res = new e(status);

				String msg = response.optString("msg");
				if (!TextUtils.isEmpty(msg)) {
					res.a(msg);
				}

				String data = response
						.optString("data");
				if (!TextUtils.isEmpty(data)) {
					res.b(data);
				}

			} catch (Exception ex) {
				// Any parse failure becomes status -99 carrying the exception.
				res = new e(-99, ex);
			}
			return res;
		}
		
		@Override
        protected void onPostExecute(e result) {
			a(result);
		}

		protected void a(e r) {
			if (callback != null) {
				callback.a(r, parameters);
			}
			
		}
	}
}
