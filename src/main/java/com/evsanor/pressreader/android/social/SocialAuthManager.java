/*
 * Keeps the social sign-in providers and the server's list of which ones to show. The constructor
 * registers the built-in providers and queues a background task that reads
 * ExternalAuth/GetSocialNetworks; for each listed id, the task reuses a built-in provider it knows
 * or creates a WebAuthProvider. authorizeToken is the shared step where a provider's SDK token is
 * exchanged for the server's auth key. onActivityResult fans activity results out to every
 * registered provider.
 */
package com.evsanor.pressreader.android.social;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public final class SocialAuthManager
{
    /**
     * Providers the server listed, in the server's order; empty until the background task has run,
     * and still empty if that request returns null.
     */
    Map<String, SocialAuthProvider> providers = new LinkedHashMap<>(3);
    /**
     * Every provider that can be looked up or receive activity results: built-ins first, then web
     * providers in the order the server lists them.
     */
    Map<String, SocialAuthProvider> providersById = new LinkedHashMap<>(3);
    /**
     * Providers created in this constructor, keyed by getId.
     */
    Map<String, SocialAuthProvider> builtInProviders = new HashMap<>(3);

    public SocialAuthManager()
    {
        registerProvider(new FacebookAuthProvider());

        // The Google provider is registered only when Play services reports SUCCESS; otherwise a
        // server-listed google id falls through to a WebAuthProvider.
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApp.App) == ConnectionResult.SUCCESS)
        {
            registerProvider(new GooglePlusAuthProvider());
        }

        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Load social networks")
        {
            @Override
            public void run()
            {
                Service currentService = ServiceRegistry.getCurrent();
                JsonElement jsonResponse = new JsonWebRequest("ExternalAuth/GetSocialNetworks").execute(currentService);
                if (jsonResponse != null)
                {
                    JsonObject jsonResponseObj = jsonResponse.getAsJsonObject();
                    JsonElement networksElement = jsonResponseObj.get("Networks");
                    if (networksElement.isJsonArray())
                    {
                        for (JsonElement networkElement : networksElement.getAsJsonArray())
                        {
                            JsonObject jo = networkElement.getAsJsonObject();
                            // For example, with Play services available and a list holding ids
                            // google and other, providers becomes google then other, providersById
                            // becomes facebook, google, other, and facebook stays registered but
                            // hidden.
                            String id = jo.get("Id").getAsString();

                            // use the built-in provider
                            if (builtInProviders.containsKey(id))
                            {
                                providers.put(id, builtInProviders.get(id));
                            }
                            else
                            {
                                // A web provider needs DisplayName and IconUrl in its server
                                // entry.
                                String displayName = jo.get("DisplayName").getAsString();
                                String iconUrl = jo.get("IconUrl").getAsString();
                                WebAuthProvider authProvider = new WebAuthProvider(id, displayName, iconUrl);

                                providers.put(id, authProvider);
                                providersById.put(id, authProvider);
                            }
                        }
                    }
                }
            }
        });
    }

    private void registerProvider(SocialAuthProvider provider)
    {
        builtInProviders.put(provider.getId(), provider);
        providersById.put(provider.getId(), provider);
    }

    public final Collection<SocialAuthProvider> getProviders()
    {
        // Returns only the built-in providers, whether or not the server lists them.
        return builtInProviders.values();
    }

    public final Collection<SocialAuthProvider> getVisibleProviders()
    {
        return providers.values();
    }

    public final SocialAuthProvider getProvider(String id)
    {
        // Finds built-in and web providers alike, including built-ins that the server does not
        // list.
        return providersById.get(id);
    }

    protected static void authorizeToken(final Service service, String providerId, String token, AuthType authType, final SocialAuthProvider.AuthCallback callback)
    {
        JsonObject jo = new JsonObject();
        jo.addProperty("provider", providerId);
        jo.addProperty("token", token);
        // The enum constant's name is sent as the authType string, so renaming a constant changes
        // what the server receives.
        jo.addProperty("authType", authType.name());

        JsonWebRequest jwr = new JsonWebRequest("ExternalAuth/AuthorizeToken");
        jwr.jsonBody = jo;

        // The reply is handled on the main thread: an authKey in the JSON object means success,
        // while a missing or JSON-null authKey or a null reply means failure, and completion
        // dismisses the SplashWaitDialog.
        Observable sub = jwr.requestAsync(service).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        sub.subscribe(new Subscriber()
        {
            @Override
            public void onNext(Object response)
            {
                JsonElement jsonResponse = (JsonElement) response;
                boolean failed = true;
                if (jsonResponse != null)
                {
                    JsonElement authKeyElement = jsonResponse.getAsJsonObject().get("authKey");
                    if (authKeyElement != null && !authKeyElement.isJsonNull())
                    {
                        failed = false;
                        callback.onSuccess(authKeyElement.getAsString());
                    }
                }

                if (failed)
                {
                    callback.onFailure();
                }
            }

            @Override
            public void onCompleted()
            {
                SplashWaitDialog.dismiss();
            }

            @Override
            public void onError(Throwable throwable)
            {
                callback.onFailure();
            }
        });
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every provider sees every result, so each one filters by its own request codes or state.
        for (SocialAuthProvider provider : providersById.values())
        {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    public enum AuthType
    {
        signup,
        sharing
    }
}
