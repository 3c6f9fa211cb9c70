/*
 * Gives Flickr a BaseAuth subclass: the constructor hands context, service type, auth type,
 * transport and certificate store to BaseAuth. FlickrAgent reads per-user tokens and secrets from
 * this object and calls logout and refreshUser through it.
 */
package com.jalmevia.socialnetwork.api.flickr;

import android.content.Context;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.BaseAuth;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.Transport;

public class FlickrAuth extends BaseAuth {

	public FlickrAuth(Context context, ServiceEnum serviceType, AuthInterface.AuthType authType, Transport transport,
			ICertificationStore certStore) {
		super(context, serviceType, authType, transport, certStore);
	}

	@Override
	protected void doClientLogin(String account, String credential,
			AuthInterface.OnAuthenticatedListener l) {

	}

	@Override
	protected void doOAuthLogin(AuthInterface.OnAuthenticatedListener l) {
		
	}
	
	@Override
	public String getAuthUrl() {
		return null;
	}

}
