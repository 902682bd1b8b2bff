/*
 * Caches bitmaps in memory by URL, each held through a SoftReference so the garbage collector may
 * reclaim it under memory pressure; the map is created on the first store.
 */
package com.obmenia.mhtpad.base;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemoryCacheUtils {
	private HashMap<String, SoftReference<Bitmap>> hash;
	/*
	 * 添加一个map的键值对
	 * */

	public void setMemoryCache(String url,Bitmap bitmap){
		if (hash==null) {
			hash=new HashMap<String,SoftReference<Bitmap>>();
		}
		//将Bitmap包装成SoftReference后放入HashMap集合
		SoftReference<Bitmap> softReference=new SoftReference<Bitmap>(bitmap);
		hash.put(url, softReference);
	}


	/*
	 * 命中内存中的图片
	 * */
	public Bitmap getMemoryCache(String url){
		Bitmap bitmap=null;
		if (hash!=null&&hash.containsKey(url)) {
			SoftReference<Bitmap> softReference=hash.get(url);
			 // A cleared reference yields null here, so a reclaimed bitmap looks the same to
			 // callers as a miss.
			 bitmap=softReference.get();
			return bitmap;
		}
		return null;
	}


}
