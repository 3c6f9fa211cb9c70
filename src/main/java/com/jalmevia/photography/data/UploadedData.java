/*
 * Getters and setters for the upload settings a photo carries: title, description, location,
 * target account and album, long-side size, and like, geo and public flags.
 */
package com.jalmevia.photography.data;

public interface UploadedData {

	void setTitle(String title);
	void setDescription(String des);
	void setLatLng(float[] latlong);
	
	void setUploadAccount(User account);
	User getUploadAccount();
	
	void setUploadAlbum(Album album);
	Album getUploadAlbum();
	
	void setUploadSize(int longSide);
	int getUploadSize();
	
	void postLike(boolean like);
	boolean isPostLike();
	
	void uploadGeo(boolean upload);
	boolean isUploadGeo();
	
	void setPublicPhoto(boolean is_public);
	boolean isPublicPhoto();
	
	String getTitle();
	String getDescription();
	float[] getLatLng();
}
