/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.requests.common;

import android.content.Context;

/** A job for the library, run by the RequestManager; its listener may be null. */
public abstract class Request<Result, Progress, Error> {
    private final RequestType mType;
    private final RequestListener<Result, Progress, Error> mListener;

    protected Request(RequestType type, RequestListener<Result, Progress, Error> listener) {
        mType = type;
        mListener = listener;
    }

    public RequestType getType() {
        return mType;
    }

    public abstract void run(Context context);

    protected void onComplete(Result result) {
        if (mListener != null) {
            mListener.onComplete(result);
        }
        onEnd();
    }

    protected void onError(Error error) {
        if (mListener != null) {
            mListener.onError(error);
        }
        onEnd();
    }

    protected void onProgress(Progress progress) {
        if (mListener != null) {
            mListener.onProgress(progress);
        }
    }

    /** Called once the request has completed or failed. */
    protected abstract void onEnd();
}
