/*
 * Hands every constructor argument to BaseAuth and adds no login behaviour: both login hooks are
 * empty and getAuthUrl returns null. The getToken, getTokenSecret, logout and refreshUser calls
 * that TwitterAgent makes are therefore inherited.
 */
package com.jalmevia.socialnetwork.api.twitter;

import android.content.Context;

import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.BaseAuth;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.Transport;

public class TwitterAuth extends BaseAuth {

	public TwitterAuth(Context context, ServiceEnum serviceType,
			AuthInterface.AuthType type, Transport transport, ICertificationStore store) {
		super(context, serviceType, type, transport, store);
	}

	@Override
	protected void doClientLogin(String uid, String pwd,
			AuthInterface.OnAuthenticatedListener listener) {
	}

	@Override
	protected void doOAuthLogin(AuthInterface.OnAuthenticatedListener listener) {
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

}
