/*
 * Keeps named values of many types in one HashMap so they can be passed around as a single object.
 * Each typed put autoboxes or stores its value under the key and replaces any earlier value. Each
 * typed get reads the value back, casts it to the expected type, and falls back to a default or
 * null when the key is missing, maps to null, or holds another type. Nearly every member calls
 * check() first, which creates the map if a copy constructor left it null. Values are kept by
 * reference, so arrays, lists and nested Bunch objects are shared with whoever stored them.
 */
package com.jalmevia.socialnetwork.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Bunch {
	/**
	 * Package-private backing map. It can be null after copying a Bunch whose map is null, and
	 * stays null until check() runs.
	 */
	HashMap<String, Object> mMap;
	
	public Bunch() {
		mMap = new HashMap<String, Object>();
	}
	
	/**
	 * Shallow copy: the new map holds the same value objects, so an array stored in one Bunch is
	 * the same array in the copy. A null data throws NullPointerException when data.mMap is read.
	 */
	public Bunch(Bunch data) {
		if (data.mMap != null) {
			mMap = new HashMap<String, Object>(data.mMap);
		}
	}
	
	/**
	 * Copies the entries of the given map, so later puts to either map do not affect the other. A
	 * null map makes the HashMap copy constructor throw NullPointerException.
	 */
	public Bunch(HashMap<String, Object> map) {
		mMap = new HashMap<String, Object>(map);
	}
	
	/**
	 * Synchronized, so two threads that reach a null map at the same time create it only once, and
	 * neither overwrites entries the other has added.
	 */
	synchronized void check() {
		if (mMap == null) {
			mMap = new HashMap<String, Object>();
		}
	}
	
	/**
	 * A null value is stored as an entry, but every getter treats it as missing and returns the
	 * default or null.
	 */
	public void put(String key, Object map) {
		check();
		mMap.put(key, map);
	}

	/**
	 * Primitive puts autobox, so the stored class is the wrapper (Boolean, Integer and so on), and
	 * only the matching typed getter can cast it back.
	 */
	public void putBoolean(String key, boolean value) {
		check();
		mMap.put(key, value);
	}

	public void putByte(String key, byte value) {
		check();
		mMap.put(key, value);
	}

	public void putChar(String key, char value) {
		check();
		mMap.put(key, value);
	}

	public void putShort(String key, short value) {
		check();
		mMap.put(key, value);
	}

	public void putInt(String key, int value) {
		check();
		mMap.put(key, value);
	}

	public void putLong(String key, long value) {
		check();
		mMap.put(key, value);
	}

	public void putFloat(String key, float value) {
		check();
		mMap.put(key, value);
	}

	public void putDouble(String key, double value) {
		check();
		mMap.put(key, value);
	}

	public void putString(String key, String value) {
		check();
		mMap.put(key, value);
	}
	
	public void putCharSequence(String key, CharSequence value) {
		check();
		mMap.put(key, value);
	}
	
	public void putIntegerArrayList(String key, ArrayList<Integer> value) {
		check();
		mMap.put(key, value);
	}
	
	public void putStringArrayList(String key, ArrayList<String> value) {
		check();
		mMap.put(key, value);
	}
	
	public void putCharSequenceArrayList(String key, ArrayList<CharSequence> value) {
		check();
		mMap.put(key, value);
	}
	
	/**
	 * Stores any Serializable by reference. Read it back with getSerializable or with the getter
	 * for its exact class.
	 */
	public void putSerializable(String key, Serializable value) {
		check();
		mMap.put(key, value);
	}

	public void putBooleanArray(String key, boolean[] value) {
		check();
		mMap.put(key, value);
	}
	
	public void putByteArray(String key, byte[] value) {
		check();
		mMap.put(key, value);
	}

	public void putShortArray(String key, short[] value) {
		check();
		mMap.put(key, value);
	}

	public void putCharArray(String key, char[] value) {
		check();
		mMap.put(key, value);
	}

	public void putIntArray(String key, int[] value) {
		check();
		mMap.put(key, value);
	}

	public void putLongArray(String key, long[] value) {
		check();
		mMap.put(key, value);
	}

	public void putFloatArray(String key, float[] value) {
		check();
		mMap.put(key, value);
	}

	public void putDoubleArray(String key, double[] value) {
		check();
		mMap.put(key, value);
	}

	public void putStringArray(String key, String[] value) {
		check();
		mMap.put(key, value);
	}
	
	public void putCharSequenceArray(String key, CharSequence[] value) {
		check();
		mMap.put(key, value);
	}
	
	/**
	 * Stores the nested Bunch itself, not a copy. Read it back with getBunch.
	 */
	public void putBundle(String key, Bunch value) {
		check();
		mMap.put(key, value);
	}
	
	public Object get(String key) {
		return get(key, null);
	}
	
	/**
	 * A key mapped to null counts as missing: after put("a", null), get("a", "x") returns "x".
	 */
	public Object get(String key, Object defaultObj) {
		check();
		Object o = mMap.get(key);
	    return o != null ? o : defaultObj;
	}

	public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }
	
    /**
     * Every primitive getter follows the same pattern. It returns the default for a missing or
     * null entry, and also when the cast fails because another type is stored.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
    	check();
        Object o = mMap.get(key);
        if (o != null) {
        	try {
        		// Unboxing is safe here because the surrounding check has already ruled out null.
        		return (Boolean) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Boolean", defaultValue, e);
        	}
        }
        return defaultValue;
    }
	
	public byte getByte(String key) {
        return getByte(key, (byte) 0);
    }
	
	/**
	 * Returns a boxed Byte, unlike the other number getters. The one-argument overload unboxes it
	 * safely, because both return paths give a non-null value.
	 */
	public Byte getByte(String key, byte defaultValue) {
    	check();
        Object o = mMap.get(key);
        if (o == null) {
            return defaultValue;
        }
        try {
            return (Byte) o;
        } catch (ClassCastException e) {
            typeWarning(key, o, "Byte", defaultValue, e);
            return defaultValue;
        }
    }

    public char getChar(String key) {
        return getChar(key, (char) 0);
    }

    public char getChar(String key, char defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Character) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Character", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    public short getShort(String key) {
        return getShort(key, (short) 0);
    }

    public short getShort(String key, short defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Short) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Short", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Integer) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Integer", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    /**
     * The wrapper types do not widen into each other. putInt("n", 5) stores an Integer, so
     * getLong("n") fails the cast to Long and returns 0L.
     */
    public long getLong(String key, long defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Long) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Long", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    public float getFloat(String key, float defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Float) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Float", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    public double getDouble(String key, double defaultValue) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Double) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Double", defaultValue, e);
        	}
        }
        return defaultValue;
    }

    /**
     * Object and array getters take no default. They return null for a missing key, a null value
     * or a value of the wrong type, so callers must check for null.
     */
    public String getString(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		// A StringBuilder stored with putCharSequence fails this cast and yields null. Use
        		// getCharSequence for values like that.
        		return (String) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "String", e);
        	}
        }
        return null;
    }

    public CharSequence getCharSequence(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (CharSequence) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "CharSequence", e);
        	}
        }
        return null;
    }
    
    public Bunch getBunch(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Bunch) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Bunch", e);
        	}
        }
        return null;
    }
    
    public Serializable getSerializable(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (Serializable) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "Serializable", e);
        	}
        }
        return null;
    }
    
    /**
     * The cast checks only that the value is an ArrayList. Element types are erased at runtime, so
     * a list of another element type passes here and throws ClassCastException later, where one of
     * its elements is used as an Integer.
     */
    public ArrayList<Integer> getIntegerArrayList(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (ArrayList<Integer>) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "ArrayList<Integer>", e);
        	}
        }
        return null;
    }
    
    public ArrayList<String> getStringArrayList(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (ArrayList<String>) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "ArrayList<String>", e);
        	}
        }
        return null;
    }
    
    public ArrayList<CharSequence> getCharSequenceArrayList(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (ArrayList<CharSequence>) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "ArrayList<CharSequence>", e);
        	}
        }
        return null;
    }

    /**
     * Array getters return the stored array itself, so writing into the result changes the value
     * this Bunch holds.
     */
    public boolean[] getBooleanArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (boolean[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "byte[]", e);
        	}
        }
        return null;
    }

    public byte[] getByteArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (byte[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "byte[]", e);
        	}
        }
        return null;
    }

    public short[] getShortArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (short[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "short[]", e);
        		return null;
        	}
        }
        return null;
    }

    public char[] getCharArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (char[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "char[]", e);
        	}
        }
        return null;
    }

    public int[] getIntArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (int[])o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "int[]", e);
        	}
        }
        return null;
    }

    public long[] getLongArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (long[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "long[]", e);
        	}
        }
        return null;
    }

    public float[] getFloatArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (float[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "float[]", e);
        	}
        }
        return null;
    }

    public double[] getDoubleArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (double[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "double[]", e);
        	}
        }
        return null;
    }

    public String[] getStringArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (String[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "String[]", e);
        	}
        }
        return null;
    }

    public CharSequence[] getCharSequenceArray(String key) {
    	check();
        final Object o = mMap.get(key);
        if (o != null) {
        	try {
        		return (CharSequence[]) o;
        	} catch (ClassCastException e) {
        		typeWarning(key, o, "CharSequence[]", e);
        	}
        }
        return null;
    }
	
	/**
	 * Assembles a message naming the key, the expected type, the value's actual class and the
	 * default that was returned. value is never null here, because every caller checks that before
	 * the cast, and getClass() depends on it.
	 */
	private void typeWarning(String key, Object value, String className, Object defaultValue, ClassCastException e) {
        StringBuilder sb = new StringBuilder();
        sb.append("Key ");
        sb.append(key);
        sb.append(" expected ");
        sb.append(className);
        sb.append(" but value was a ");
        sb.append(value.getClass().getName());
        sb.append(".  The default value ");
        sb.append(defaultValue);
        sb.append(" was returned.");
    }
	
	/**
	 * Used by the getters whose fallback is null. The text "<null>" stands in for the default in
	 * the message.
	 */
	private void typeWarning(String key, Object value, String className,
            ClassCastException e) {
        typeWarning(key, value, className, "<null>", e);
    }
	
	/**
	 * Returns true only when a non-null value was removed. A missing key gives false, and so does
	 * a key mapped to null, although that null entry is still removed.
	 */
	public boolean remove(String key) {
		check();
		if (mMap.containsKey(key)) {
			Object o = mMap.remove(key);
			if (o != null) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public void clear() {
		check();
		mMap.clear();
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it show up in this Bunch. It skips
	 * check(), so it returns null after copying a Bunch whose map is null, if no other call has
	 * run yet.
	 */
	public HashMap<String, Object> getAll() {
		return mMap;
	}
}
