/*
 * Converts between CertificationObject and the User records kept by UserManager, and keeps no
 * state of its own. load() reads every user and copies only those of one service type. save()
 * hands an object's fields straight to UserManager.saveUser. logout() rebuilds a User from an
 * object and asks UserManager to delete that user and its info.
 */
package com.jalmevia.socialnetwork.api;

import android.content.Context;

import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ICertificationStore.CertificationObject;
import com.jalmevia.util.Log;

import java.util.ArrayList;

public class SaveLoadUtil {

	private static final String TAG = "SaveLoadUtil";

	/**
	 * Returns null when there are no users. Null users and other services' users are skipped, so the array can be shorter
	 * than the user list, or even empty. expiration is not copied and stays null.
	 */
	public static CertificationObject[] load(Context context, int serviceType) {
		User[] userArr = UserManager.instance().getUser(context);
		if (userArr != null && userArr.length > 0) {
			ArrayList<CertificationObject> cerList = new ArrayList<CertificationObject>();
			for (User user : userArr) {
				if (user == null || user.mServiceType != serviceType) {
					continue;
				}
				CertificationObject certificationObject = new CertificationObject();
				certificationObject.uid = user.mUserId;
				certificationObject.uname = user.mUserName;
				certificationObject.password = user.mPassword;
				certificationObject.token = user.mToken;
				certificationObject.tokenSecret = user.mTokenSecret;
				certificationObject.type = user.mServiceType;
				cerList.add(certificationObject);
			}
			// The array is sized to the filtered count, so toArray fills it in place and retList
			// holds every entry that was kept.
			CertificationObject[] retList = new CertificationObject[cerList.size()];
			cerList.toArray(retList);
			return retList;
		}
		return null;
	}

	public static boolean save(Context context, CertificationObject object) {
		// Forwards every field of the object, including expiration, which load() never fills, plus
		// a fixed true flag.
		return UserManager.instance().saveUser(context, object.uid, object.uname, object.password, object.token, object.tokenSecret, object.expiration, object.type, true);
	}

	public static boolean logout(Context context, CertificationObject obj) {
		// A null object returns false without calling UserManager.
		if (obj == null) {
			return false;
		}
		Log.v(TAG, "onLogout " + obj.uid);
		// Only the id, name, service type, password and token are copied. tokenSecret and
		// expiration stay unset on the User passed for deletion.
		User user = new User();
		user.mUserId = obj.uid;
		user.mUserName = obj.uname;
		user.mServiceType = obj.type;
		user.mPassword = obj.password;
		user.mToken = obj.token;
		return UserManager.instance().deleteUserAndInfo(context, user, true);
	}
}
