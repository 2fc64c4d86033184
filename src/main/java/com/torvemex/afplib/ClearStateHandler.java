/*
 * Handler for ClearStateResponse whose success and failure callbacks both do nothing, so the
 * outcome of the request is ignored.
 */
package com.torvemex.afplib;

import okhttp3.Response;

public class ClearStateHandler extends GenericHttpResponseHandler<ClearStateResponse> {
    public ClearStateHandler(){
        super(ClearStateResponse.class);
    }

    @Override
    public void onSuccess(int code, ClearStateResponse rsp){
    }

    @Override
    public void onFailed(int code, Response apiError){
    }

}
