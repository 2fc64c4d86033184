package com.torvemex.afplib;

import android.content.Context;

import k.g0;

public class AuthHandler extends GenericHttpResponseHandler<AuthResponse>{

    Context ctx = null;
    public AuthHandler() {
        super(AuthResponse.class);
    }

    @Override
    public void onSuccess(int code, AuthResponse rsp){
        // A response without a token leaves both stored tokens unchanged.
        if(rsp.token != null){
            Util.setToken(ctx, rsp.token);
            SoriRestClient.setToken(rsp.token);
        }
    }

    /**
     * Failures are ignored.
     */
    @Override
    public void onFailed(int code, g0 apiError){

    }

}
