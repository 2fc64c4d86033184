package com.torvemex.afplib;

import android.util.Log;

import d.i.f.Gson;
import d.i.f.s;

import java.io.IOException;
import java.util.Date;

import k.Call;
import k.Callback;
import k.Response;

/**
 * Times each request from construction and parses successful bodies into mResponseType.
 */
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
	public void onResponse(Call call, Response res) {
		Log.d("GenericHttpResponse", new Date().getTime() - mRequested.getTime()  + "mSec elapsed");
		try {
			if (res.j()) {
				String respText = res.a().r();
	
				T response = (T) sGson.j(respText, mResponseType);
				onSuccess(res.e(), response);
			}
			else {
				Log.d("GenericHttpResponse", "Failed/Status code: " + res.e());
				onFailed(res.e(), res);
			}
		} catch (s e) {
			e.printStackTrace();
		} finally {
			res.a().close();
		}
	}
	
	public abstract void onSuccess(int statusCode, T response);
	public abstract void onFailed(int statusCode, Response res);
}
