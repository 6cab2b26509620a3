/*
 * Holds running file counts and byte sizes for one folder, both overall and for each file
 * category. The fields are atomic, so several threads can add to them without losing updates.
 * getCount and getSize pick a counter by category, and toJson writes the path plus every
 * category's pair.
 */
package model;

import app.core.FileCategory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Count and byte size of the files under one folder, in total and per file category.
 */
public class FolderSizeInfo {
    /**
     * This is a plain field set by the owner; while it is null, toJson leaves FOLDER_PATH out,
     * because org.json's put removes a key whose value is null.
     */
    public String path;
    public final AtomicLong totalSize = new AtomicLong();
    public final AtomicInteger totalCount = new AtomicInteger();
    public final AtomicLong imageSize = new AtomicLong();
    public final AtomicInteger imageCount = new AtomicInteger();
    public final AtomicLong videoSize = new AtomicLong();
    public final AtomicInteger videoCount = new AtomicInteger();
    public final AtomicLong audioSize = new AtomicLong();
    public final AtomicInteger audioCount = new AtomicInteger();
    public final AtomicLong documentSize = new AtomicLong();
    public final AtomicInteger documentCount = new AtomicInteger();
    public final AtomicLong etcSize = new AtomicLong();
    public final AtomicInteger etcCount = new AtomicInteger();

    /**
     * The count for one category; ALL gives the total.
     */
    public int getCount(FileCategory category) {
        // Any category other than the five named ones, ALL included, falls to the total; a null
        // category throws NullPointerException from the switch.
        switch (category) {
            case IMAGE: return imageCount.get();
            case VIDEO: return videoCount.get();
            case AUDIO: return audioCount.get();
            case DOCUMENT: return documentCount.get();
            case ETC: return etcCount.get();
            default: return totalCount.get();
        }
    }

    public long getSize(FileCategory category) {
        switch (category) {
            case IMAGE: return imageSize.get();
            case VIDEO: return videoSize.get();
            case AUDIO: return audioSize.get();
            case DOCUMENT: return documentSize.get();
            case ETC: return etcSize.get();
            default: return totalSize.get();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("FOLDER_PATH", path);
            // Keys come from each category's string form, so a category printing as IMAGE gives
            // IMAGE_SIZE and IMAGE_COUNT, and ALL carries the totals.
            for (FileCategory category : FileCategory.values()) {
                json.put(category + "_SIZE", getSize(category));
                json.put(category + "_COUNT", getCount(category));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
