/*
 * Int-keyed cache contract used by BitmapCacheManager, which calls each of these methods on its
 * session cache.
 */
package com.jalmevia.photography.data;

interface ICache <T> {
	public int size();
	public boolean containsKey(int key);
	public void save(int key, T object);
	public void remove(int key);
	public void removeAndsort(int[] keyToRemoves);
	public void release();
	public boolean containsValue(T value);
	public T get(int key);
}
