/*
 * Holds one key/value pair for OAuth headers, signatures and form bodies, ordered by key, then
 * value, as the signature sort needs.
 */
package com.jalmevia.socialnetwork.api.twitter;

class TwitterParam implements Comparable<TwitterParam> {
    
    String key;
    String value;
    
    public TwitterParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(TwitterParam another) {
        TwitterParam that = another;
        int k = this.key.compareTo(that.key);
        if (k == 0) {
            k = this.value.compareTo(that.value);
        }
        return k;
    }

}
