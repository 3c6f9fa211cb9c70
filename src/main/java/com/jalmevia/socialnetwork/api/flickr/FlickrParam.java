/*
 * Name-value pair that carries each Flickr request field; its name-then-value ordering drives the
 * OAuth base string's sort in generateAuthHeader.
 */
package com.jalmevia.socialnetwork.api.flickr;

import org.apache.http.NameValuePair;

public class FlickrParam implements Comparable<FlickrParam>, NameValuePair {
	String key;
	String value;
	
	public FlickrParam(String k, String v) {
		key = k;
		value = v;
	}
	
	@Override
	public int compareTo(FlickrParam o) {
		int compared;
		// Equal names fall back to the value, e.g. tag=b and tag=a sort as a before b.
		compared = this.key.compareTo(o.key);
		if (compared == 0) {
			compared = this.value.compareTo(o.value);
		}
		return compared;
	}
	
	@Override
	public String toString() {
		return key + "=" + value;
	}
	public String getName() {
		return key;
	}
	public String getValue() {
		return value;
	}
}
