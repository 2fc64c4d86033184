/*
 * OkHttp callback for a detection request. The constructor records the request time and starts a
 * numbered debug Query. On a successful response the body is parsed as DetectResponse and posted
 * to the target Handler. Every path ends the query and logs it with found, not_found or error
 * info. The Handler is held weakly, so a receiver that has been collected only produces a "No
 * handler" error.
 */
package com.torvemex.afplib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvemex.afplib.debug.Query;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DetectingResponseHandler implements Callback {
    Date mRequested = null;

    WeakReference<Handler> mDestHandler = null;

    public DetectingResponseHandler(Handler myHandler){
        mDestHandler = new WeakReference<>(myHandler);
        mRequested = new Date();
        query = new Query(idx++).start();
    }
    /**
     * Static counter shared by all handlers, giving each Query its sequence number.
     */
    private static long idx = 0;
    private Query query = null;

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("DetectingResponse", "onFailure", e);
        e.printStackTrace();
        query.end().setInfo("error", e.toString()).log();
    }

    @Override
    public void onResponse(Call call, Response rsp) throws IOException {
        Log.i(Const.TRACE_TAG, "Matching End <<<");
        Date responded = new Date();
        // Time from construction to the arrival of the response; a request made at 10,000 ms and
        // answered at 10,350 ms logs 350.
        long elapsed = responded.getTime() - mRequested.getTime();
        Log.d("DetectingResponse", elapsed + "msec elapsed");
        query.end();

        if(rsp.isSuccessful()){
            Gson g = Util.getDefaultGson();
            Handler aHandler = mDestHandler.get();
            if(aHandler != null) {
                try {
                    // not_found is set first and replaced by found only when the result carries
                    // items, so a parsed reply without items logs as not found.
                    query.setInfo("not_found", "");
                    DetectResponse afpRsp = g.fromJson(rsp.body().string(), DetectResponse.class);
                    if(afpRsp.result != null && afpRsp.result.items != null){
                        query.setInfo("found", afpRsp.result.title);
                    }
                    // what 3 and arg1 1 carry the parsed reply to the receiver's handleMessage.
                    Message msg = aHandler.obtainMessage(3, 1, 0, afpRsp);
                    aHandler.sendMessage(msg);
                } catch (JsonSyntaxException e) {
                    query.setInfo("error", e.toString());
                    e.printStackTrace();
                }finally {
                    // Closed in finally so the body is released even when parsing throws.
                    rsp.body().close();
                    query.log();
                }
            }else {
                query.setInfo("error", "No handler").log();
            }
        }else {
            Log.d("DetectingResponse", "Failed/Status code: " + rsp.code());
            query.setInfo("error", Integer.toString(rsp.code())).log();
        }
    }
}
