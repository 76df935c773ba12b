/*
 * A HashMap that keeps a second map keyed by lower-cased String keys, so that a lookup missing on
 * the exact key falls back to a case-insensitive match. Exact entries live in the superclass and
 * the shadow map is consulted only on a miss. put and remove keep the two maps in step, and putAll
 * goes through put.
 */
package com.galdetia.slrad.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * @Title: IgnoreCaseHashMap.java
 * @Description: 自定义的hashmap，用于处理key值的大小写问题 
 */

public class IgnoreCaseHashMap <K,V> extends HashMap<K,V> {

	private static final long serialVersionUID = 602694847206110604L;
	
	/**
	 * Keys that differ only in case share one shadow entry, which holds the value of the last such
	 * put.
	 */
	private HashMap<K,V> lowerCaseMap=new HashMap<K,V>();
	
	public boolean containsKey(Object key) {
        boolean isContains= super.containsKey(key);
        if(!isContains && key instanceof String){
        	key=((String)key).toLowerCase();
        	isContains=lowerCaseMap.containsKey(key);	
        } 
		return isContains;
	}

	public V get(Object key) {
		 V val=super.get(key);
	        // The fallback also runs when the exact key is present but maps to null.
	        if(val==null && key instanceof String){
	        	key=((String)key).toLowerCase();
	        	val=lowerCaseMap.get(key);	
	        } 
		return val;
	}
	
	@SuppressWarnings("unchecked")
	public V put(K key, V value) { 
		super.put(key, value);
		if(key instanceof String){
			key=(K)((String)key).toLowerCase();
			lowerCaseMap.put(key, value);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		V removed = super.remove(key);
		if(key instanceof String){
			String lowerKey = ((String)key).toLowerCase();
			lowerCaseMap.remove(lowerKey);
			// Another key that differs only in case takes the shared lower-case entry back.
			for (Map.Entry<K,V> entry : entrySet()) {
				if (entry.getKey() instanceof String && ((String)entry.getKey()).toLowerCase().equals(lowerKey)) {
					lowerCaseMap.put((K)lowerKey, entry.getValue());
				}
			}
		}
		return removed;
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		// A null map is ignored instead of throwing.
		if(m==null) return;
		
		Set<? extends K> keys = m.keySet();
		
		if(keys==null) return;
		
		for (K key : keys) { 
			V val = m.get(key);
			put(key,val);
		}
	}

	
	 
	
}
