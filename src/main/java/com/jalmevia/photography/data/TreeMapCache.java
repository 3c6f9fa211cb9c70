/*
 * Keeps decoded Media objects keyed by integer position in a TreeMap, so keys stay in ascending
 * order. Every method except the static logoutSeq locks on mMap, so each operation runs whole
 * against other threads. Entries taken out by remove, removeAndsort or release are recycled.
 * removeAndsort also renumbers the remaining entries so positions stay contiguous after a batch
 * delete.
 */
package com.jalmevia.photography.data;

import com.jalmevia.decode.Media;
import com.jalmevia.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class TreeMapCache implements ICache<Media> {
    
    private static final boolean DEBUG = false;

    private TreeMap<Integer, Media> mMap = new TreeMap<Integer, Media>();

    /**
     * An entry already under idx is replaced without being recycled; only the removal paths call
     * recycle.
     */
    public void save(int idx, Media bit) {
        synchronized (mMap) {
            mMap.put(idx, bit);    
        }
        
    }

    public Media get(int idx) {
        synchronized (mMap) {
            return mMap.get(idx);
        }
    }

    public void remove(int idx) {
        synchronized (mMap) {
            Media b = mMap.remove(idx);
            if (b != null) {
                b.recycle();
            }    
        }
        
    }

    /**
     * Builds "key:value " pairs in ascending key order from each value's toString, and takes no
     * lock on the map passed in.
     */
    public static String logoutSeq(TreeMap<Integer, Media> args) {
        
        Set<Map.Entry<Integer, Media>> set = args.entrySet();
        
        Iterator<Map.Entry<Integer, Media>> itr = set.iterator();
        
        String out = "";
        while (itr.hasNext()) {
            Map.Entry<Integer, Media> entry = itr.next();
            out += entry.getKey();
            out += ":";
            out += entry.getValue();
            out += " ";
            
        }
        
        return out;
    }
    
    /**
     * Removes and recycles each listed key, then shifts every remaining key down by the number of
     * removed keys below it. Example: keys 0..4 and args {3,1} sort to {1,3}; after removal 0
     * stays 0, 2 becomes 1 and 4 becomes 2. The caller's array is sorted in place.
     */
    public void removeAndsort(int[] args) {
        
        if (args == null || args.length <= 0) {
            return;
        }
        
        // binarySearch below needs args in ascending order.
        Arrays.sort(args);
        
        synchronized(mMap) {
        
	        for (int i : args) {
	            Media bm = mMap.remove(i);
	            if (bm != null) {
	                bm.recycle();
	            }
	        }
	        
	        int last = mMap.size() > 0 ? mMap.lastKey() : 0;
	        
	        int count = last + 1;
	        int inCount = 0;
	        
	        // rearrange map start from arg index 0, and compare with args
	        for (int i = 0; i < count; i++) {
	            int result = binarySearch(args, 0, args.length, i);
	            if (result >= 0) {
	                inCount++;
	            } else {
	                Media object = mMap.remove(i);
	                if (object != null) {
	                    // inCount counts removed keys at or below i, so each entry goes to its
	                    // rank among the kept keys. That target is an index already visited and
	                    // left empty, so no entry overwrites one still waiting to move.
	                    int arrayIndex = i - inCount;
	                    mMap.put(arrayIndex, object);    
	                }
	            }
	        }
        }
    }

    /**
     * Returns the index of key in a[start..start+len), or the bitwise complement of its insertion
     * point when absent; low and high close in until they are adjacent. Example: a={1,3} and key 2
     * end with high=1, giving ~1 = -2.
     */
    private int binarySearch(int[] a, int start, int len, int key) {
        int high = start + len, low = start - 1, guess;

        while (high - low > 1) {
            guess = (high + low) / 2;

            if (a[guess] < key)
                low = guess;
            else
                high = guess;
        }

        if (high == start + len)
            return ~(start + len);
        else if (a[high] == key)
            return high;
        else
            return ~high;
    }

    public boolean containsKey(int idx) {
        synchronized (mMap) {
            return mMap.containsKey(idx);
        }
    }

    public boolean containsValue(Media bit) {
        synchronized (mMap) {
            return mMap.containsValue(bit);
        }
    }
    
    public void release() {
        Log.w("Release", "release bitmap cache");
        synchronized (mMap) {
            Collection<Media> collection = mMap.values();
            Iterator<Media> itr = collection.iterator();
            while (itr.hasNext()) {
                Media bitmap = itr.next();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mMap.clear();    
        }
    }

    public int size() {
        synchronized (mMap) {
            return mMap.size();
        }
    }

}
