package com.torvemex.afplib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvemex.afplib.debug.Query;

import d.i.f.e_2;
import d.i.f.s;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import k.g0;
import k.i_2;
import k.j_2;

/**
 * Forwards a parsed DetectResponse to the target Handler. Each request gets its own Query trace.
 */
class DetectingResponseHandler implements j_2 {
    Date mRequested = null;

    /**
     * Held weakly so a pending request does not keep the Handler alive. Once it is gone, the
     * response is not parsed.
     */
    WeakReference<Handler> mDestHandler = null;

    public DetectingResponseHandler(Handler myHandler){
        mDestHandler = new WeakReference<>(myHandler);
        mRequested = new Date();
        // idx is shared by all instances, so queries are numbered in creation order.
        query = new Query(idx++).start();
    }
    private static long idx = 0;
    private Query query = null;

    @Override
    public void onFailure(i_2 call, IOException e) {
        Log.d("DetectingResponse", "onFailure", e);
        e.printStackTrace();
        query.end().setInfo("error", e.toString()).log();
    }

    @Override
    public void onResponse(i_2 call, g0 rsp) {
        Log.i(Const.TRACE_TAG, "Matching End <<<");
        Date responded = new Date();
        // Elapsed time runs from construction of this handler, not from sending.
        long elapsed = responded.getTime() - mRequested.getTime();
        Log.d("DetectingResponse", elapsed + "msec elapsed");
        query.end();

        if(rsp.j()){
            e_2 g = Util.getDefaultGson();
            Handler aHandler = mDestHandler.get();
            if(aHandler != null) {
                try {
                    // not_found is recorded first and replaced by the title only when result and
                    // its items are present.
                    query.setInfo("not_found", "");
                    DetectResponse afpRsp = g.j(rsp.a().r(), DetectResponse.class);
                    if(afpRsp.result != null && afpRsp.result.items != null){
                        query.setInfo("found", afpRsp.result.title);
                    }
                    // The receiver gets what=3, arg1=1, arg2=0, with the DetectResponse as obj.
                    Message msg = aHandler.obtainMessage(3, 1, 0, afpRsp);
                    aHandler.sendMessage(msg);
                } catch (s e) {
                    query.setInfo("error", e.toString());
                    e.printStackTrace();
                }finally {
                    rsp.a().close();
                    query.log();
                }
            }else {
                // Without a live Handler the response is logged as an error and not parsed.
                query.setInfo("error", "No handler").log();
            }
        }else {
            Log.d("DetectingResponse", "Failed/Status code: " + rsp.e());
            query.setInfo("error", Integer.toString(rsp.e())).log();
        }
    }
}
