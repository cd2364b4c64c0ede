// Stand-in for Play's install-referrer client (com.android.installreferrer.api.InstallReferrerClient).
// It connects at once (answering on the main looper, as the real service's callback arrives) and answers
// the referrer kept under "referrer" in the stand-in's private preferences file of the app, or that of
// an install from the store with no campaign when none is set there.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context.getApplicationContext());
        }
    }

    private final Context context;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        String referrer = context.getSharedPreferences("install_referrer_stand_in", Context.MODE_PRIVATE)
                .getString("referrer", "utm_source=google-play&utm_medium=organic");
        return new ReferrerDetails(referrer);
    }

    public void endConnection() {
    }
}
