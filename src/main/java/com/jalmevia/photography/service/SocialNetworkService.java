/*
 * Serves SocialNetworkBinder to clients. onCreate builds the table of agents, and onBind returns a
 * single stub whose methods look up the agent for the serviceType argument and pass the call to
 * it. Where the agent answers with a Bunch, the stub turns it into the parcelable User or
 * OnlineAlbum before sending it back. Login is the asynchronous path: the agent's
 * OnAuthenticatedListener is bridged to the client's OnAuthenticateServiceListener and tagged with
 * the serviceType. mAgents is set in onCreate, which Android runs before onBind.
 */
package com.jalmevia.photography.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.jalmevia.photography.data.OnlineAlbum;
import com.jalmevia.photography.data.User;
import com.jalmevia.socialnetwork.api.AlbumEntry;
import com.jalmevia.socialnetwork.api.AuthInterface;
import com.jalmevia.socialnetwork.api.Bunch;
import com.jalmevia.socialnetwork.api.ErrorCode;
import com.jalmevia.socialnetwork.api.ICertificationStore;
import com.jalmevia.socialnetwork.api.SaveLoadUtil;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.socialnetwork.api.SocialNetworkAgent;
import com.jalmevia.socialnetwork.api.UserEntry;
import com.jalmevia.socialnetwork.api.facebook.FacebookAgent;
import com.jalmevia.socialnetwork.api.flickr.FlickrAgent;
import com.jalmevia.socialnetwork.api.picasa.PicasaAgent;
import com.jalmevia.socialnetwork.api.twitter.TwitterAgent;
import com.jalmevia.util.Log;

import java.util.ArrayList;

/**
 * Bound by DataCenter. Holds one agent per service type, keyed by ServiceEnum.type(), and hands each
 * binder call to the agent of its type. An agent's err_code and err_msg come back as the result's
 * mErrorCode and mErrorMessage; a type with no agent answers ErrorCode.ERR_UNKNOW.
 */
public class SocialNetworkService extends Service {
	private static final String TAG = "SocialNetworkService";
	
	/**
	 * Agents by service type, shared by every call on mBinder and filled once in onCreate.
	 */
	private SparseArray<SocialNetworkAgent> mAgents;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The agents are built before any client can bind, so the stub's lookups see a filled
		// table.
		mAgents = createAgents(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * One agent a service type, keyed by ServiceEnum.type(), with the accounts that the login
	 * screens saved. UploadService posts through agents made here too.
	 */
	static SparseArray<SocialNetworkAgent> createAgents(final Context context) {
		// One store is shared by all four agents; it loads and logs out through SaveLoadUtil under
		// the context it was given.
		ICertificationStore store = new ICertificationStore() {
			/**
			 * As the login screens do: tokens reach storage inside the user record that DataCenter saves.
			 */
			@Override
			public boolean onSave(CertificationObject obj) {
				// Returning false tells the agent that nothing was saved here.
				return false;
			}
			
			@Override
			public boolean onLogout(CertificationObject obj) {
				return SaveLoadUtil.logout(context, obj);
			}
			
			@Override
			public CertificationObject[] onLoad(int service) {
				return SaveLoadUtil.load(context, service);
			}
		};
		SparseArray<SocialNetworkAgent> agents = new SparseArray<SocialNetworkAgent>();
		// A type missing from this table makes every stub method take its no-agent branch.
		agents.put(ServiceEnum.FACEBOOK.type(), new FacebookAgent(context, ServiceEnum.FACEBOOK, store));
		agents.put(ServiceEnum.FLICKR.type(), new FlickrAgent(context, ServiceEnum.FLICKR, store));
		agents.put(ServiceEnum.TWITTER.type(), new TwitterAgent(context, ServiceEnum.TWITTER, store));
		agents.put(ServiceEnum.PICASA.type(), new PicasaAgent(context, ServiceEnum.PICASA, store));
		return agents;
	}
	
	private final SocialNetworkBinder.Stub mBinder = new SocialNetworkBinder.Stub() {
		
		@Override
		public void login(final int serviceType, String userId, String password,
				final OnAuthenticateServiceListener listener) throws RemoteException {
			// For example, an unregistered type such as 99 gets an immediate onError with
			// ERR_UNKNOW and no agent call.
			SocialNetworkAgent agent = mAgents.get(serviceType);
			if (agent == null) {
				if (listener != null) {
					listener.onError(serviceType, userId, password, ErrorCode.ERR_UNKNOW);
				}
				return;
			}
			// The client's listener is reached only through this bridge, which may run after login
			// has returned.
			agent.login(userId, password, new AuthInterface.OnAuthenticatedListener() {
				
				@Override
				public void onSuccess(String userId, String username, String password, String authToken,
						String secret, long time) {
					try {
						if (listener != null) {
							// The listener's argument order is userName before userId, the reverse
							// of the agent's callback, and the secret is not passed on.
							listener.onSuccess(serviceType, username, userId, password, authToken, time);
						}
					} catch (RemoteException e) {
						// The exception is logged rather than thrown, because it happens inside
						// the agent's callback and not inside a binder call.
						Log.e(TAG, "login listener is gone", e);
					}
				}
				
				@Override
				public void onError(String username, String password, int type) {
					try {
						if (listener != null) {
							listener.onError(serviceType, username, password, type);
						}
					} catch (RemoteException e) {
						Log.e(TAG, "login listener is gone", e);
					}
				}
			});
		}
		
		@Override
		public boolean logout(int serviceType, String uid) throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			// An unknown type answers false without calling any agent.
			return agent != null && agent.logout(uid);
		}
		
		@Override
		public User getUserInfo(int serviceType, String uid) throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			if (agent == null) {
				return new User(ErrorCode.ERR_UNKNOW, "no agent for service " + serviceType);
			}
			Bunch b = agent.getUserInfo(uid);
			// A success is recognized by a UserEntry under user_entries; any other value falls
			// through to the error fields.
			Object entry = b.get("user_entries");
			if (entry instanceof UserEntry) {
				return new User((UserEntry) entry);
			}
			// Without an err_code the result carries ERR_UNKNOW, so the client still sees a
			// failure.
			return new User(b.getInt("err_code", ErrorCode.ERR_UNKNOW), b.getString("err_msg"));
		}
		
		/**
		 * An error comes back as a one-element array, the only length DataCenter checks. A success
		 * without albums (Twitter checks only the credential) gives null, which the upload screen
		 * replaces with its own album.
		 */
		@Override
		public OnlineAlbum[] getAlbums(int serviceType, String userId) throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			if (agent == null) {
				return new OnlineAlbum[] { new OnlineAlbum(ErrorCode.ERR_UNKNOW, "no agent for service " + serviceType) };
			}
			Bunch b = agent.getAlbums(userId);
			// A missing err_code counts as ERR_UNKNOW, so only an explicit ERR_SUCCESS continues
			// to the album list.
			int error = b.getInt("err_code", ErrorCode.ERR_UNKNOW);
			if (error != ErrorCode.ERR_SUCCESS) {
				return new OnlineAlbum[] { new OnlineAlbum(error, b.getString("err_msg")) };
			}
			Object entries = b.get("album_entries");
			if (!(entries instanceof ArrayList)) {
				return null;
			}
			ArrayList<?> list = (ArrayList<?>) entries;
			OnlineAlbum[] albums = new OnlineAlbum[list.size()];
			for (int i = 0; i < albums.length; i++) {
				// Each element is cast to AlbumEntry, so the list may hold only AlbumEntry
				// objects.
				albums[i] = new OnlineAlbum((AlbumEntry) list.get(i));
			}
			return albums;
		}
		
		@Override
		public OnlineAlbum createAlbum(int serviceType, String uid, String albumName,
				String albumDescription, boolean isPublic) throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			if (agent == null) {
				return new OnlineAlbum(ErrorCode.ERR_UNKNOW, "no agent for service " + serviceType);
			}
			Bunch b = agent.createAlbum(uid, albumName, albumDescription, isPublic);
			Object entry = b.get("album_entries");
			// As in getUserInfo, a successful result is recognized by the entry's type and not by
			// err_code.
			if (entry instanceof AlbumEntry) {
				return new OnlineAlbum((AlbumEntry) entry);
			}
			return new OnlineAlbum(b.getInt("err_code", ErrorCode.ERR_UNKNOW), b.getString("err_msg"));
		}
		
		@Override
		public void refreshUser(int serviceType) throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			if (agent != null) {
				// An unknown type is ignored silently, since this call has no result to report it
				// through.
				agent.refreshUser();
			}
		}
		
		@Override
		public boolean downloadBuddyIcon(int serviceType, String url, String localPath)
				throws RemoteException {
			SocialNetworkAgent agent = mAgents.get(serviceType);
			// An unknown type answers false without calling any agent.
			return agent != null && agent.downloadBuddyIcon(url, localPath);
		}
	};
}
