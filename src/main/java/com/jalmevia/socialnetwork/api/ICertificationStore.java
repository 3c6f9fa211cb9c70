/*
 * Callback interface for loading, saving and logging out stored credentials, which travel in the
 * public CertificationObject holder.
 */
package com.jalmevia.socialnetwork.api;

public interface ICertificationStore {

	public static class CertificationObject {
		public String uid;
		public String uname;
		public String password;
		public String token;
		public String tokenSecret;
		public String expiration;
		public int type;
	}
	
	public CertificationObject[] onLoad(int id);
	public boolean onSave(CertificationObject obj);
	public boolean onLogout(CertificationObject obj);
	
}
