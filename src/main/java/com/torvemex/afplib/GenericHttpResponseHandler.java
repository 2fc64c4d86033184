/*
 * Base OkHttp callback that times each request from construction and parses successful bodies with
 * the shared Gson into the given class. Subclasses get onSuccess with the parsed object, or
 * onFailed with the raw response for non-2xx status codes or bad JSON; transport errors are only
 * logged.
 */
package com.torvemex.afplib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class GenericHttpResponseHandler<T> implements Callback {
	
	static final Gson sGson = Util.getDefaultGson();
	Date mRequested = null;
	Class<T> mResponseType = null;
	
	public GenericHttpResponseHandler(Class<T> responseType) {
		mRequested = new Date();
		mResponseType = responseType;
	}

	@Override
	public void onFailure(Call call, IOException e) {
		Log.d("GenericHttpResponse", "Error! " + e.getMessage());
	}

	@Override
	public void onResponse(Call call, Response res) throws IOException {
		// The elapsed time counts from handler construction, so it includes time queued before
		// sending.
		Log.d("GenericHttpResponse", new Date().getTime() - mRequested.getTime()  + "mSec elapsed");
		try {
			if (res.isSuccessful()) {
				// string() reads the whole body, so onSuccess receives only the parsed object.
				String respText = res.body().string();
	
				T response = sGson.fromJson(respText, mResponseType);
				onSuccess(res.code(), response);
			}
			else {
				Log.d("GenericHttpResponse", "Failed/Status code: " + res.code());
				onFailed(res.code(), res);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			// Malformed JSON is reported through onFailed with the original status code, even when
			// that code was a success.
			onFailed(res.code(), res);
		} finally {
			// The body is closed after onSuccess or onFailed returns, so subclasses must read the
			// response inside onFailed.
			res.body().close();
		}
	}
	
	public abstract void onSuccess(int statusCode, T response);
	public abstract void onFailed(int statusCode, Response res);
}
