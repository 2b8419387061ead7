/*
 * Holds one cached photo URL for a user at one size. The cache key joins the lower-cased name, the
 * number and the size; for example "Amy", 7, 64 gives "amy:7:64x64".
 */
package com.evnelor.mochat;

/**
 * 使用者頭像資料物件
 */
public class PhotoRecord {
    public int ownerNo;
    public String ownerName;
    public int size;
    public long updateTime;
    public String imageUrl;

    public String cacheKey() {
        return buildKey(this.ownerNo, this.ownerName, this.size);
    }

    public static String buildKey(int ownerNo, String ownerName, int size) {
        return ownerName.toLowerCase() + ":" + ownerNo + ":" + size + "x" + size; 
    }
}
