// Part of the stand-in for Google Play services' Places (com.google.android.gms.location.places),
// which no registry serves: the client that GoogleApiClient builds for the Places APIs. The service
// is not there, so connecting reports API_UNAVAILABLE.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

class UnavailableClient implements Api.Client {

    private final Handler handler;

    private UnavailableClient(Looper looper) {
        handler = new Handler(looper);
    }

    static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<UnavailableClient, Api.ApiOptions.NoOptions>() {
            @Override
            public UnavailableClient buildClient(Context context, Looper looper, ClientSettings settings,
                    Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                    GoogleApiClient.OnConnectionFailedListener listener) {
                return new UnavailableClient(looper);
            }
        }, new Api.ClientKey<UnavailableClient>());
    }

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        // The failure is posted to the client's looper rather than reported inside connect(), so
        // it arrives only after connect() has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
        });
    }

    @Override
    public void disconnect() {
        // This drops a failure report that is still queued, so no report arrives after disconnect.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName() {
        return "com.google.android.gms";
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }
}
