/*
 * Stores a non-null token from an auth reply both through Util.setToken and on SoriRestClient, and
 * ignores failures.
 */
package com.torvemex.afplib;

import android.content.Context;

import okhttp3.Response;

public class AuthHandler extends GenericHttpResponseHandler<AuthResponse>{

    Context ctx = null;
    public AuthHandler() {
        super(AuthResponse.class);
    }

    @Override
    public void onSuccess(int code, AuthResponse rsp){
        if(rsp.token != null){
            Util.setToken(ctx, rsp.token);
            SoriRestClient.setToken(rsp.token);
        }
    }

    @Override
    public void onFailed(int code, Response apiError){

    }

}
