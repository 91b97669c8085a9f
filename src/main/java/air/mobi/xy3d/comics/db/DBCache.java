/*
 * Wraps an LruCache of DBItem values keyed by resource id; put, get, remove and evictAll pass
 * straight through to it.
 */
package air.mobi.xy3d.comics.db;

import android.support.v4.util.LruCache;

public class DBCache {

	private LruCache<String, DBItem> mCache;
	private final int CACHE_SIZE = 1024 * 1024 * 10;

	public DBCache(){
		mCache = new LruCache<String, DBItem>(CACHE_SIZE);
	}
	
	public void addCache(String id,DBItem item){
		mCache.put(id, item);
	}
	
	public DBItem getCache(String id){
		return mCache.get(id);
	}
	
	public void clean(){
		mCache.evictAll();
	}
	
	public void remove(String id){
		mCache.remove(id);
	}
}
