package com.evnelor.mochat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evnelor.app.MoApplication;
import com.evnelor.log.BiCallback;
import com.evnelor.log.Holder;
import com.evnelor.mochat.core.PhotoResult;
import com.evnelor.mochat.core.TalkClient;
import com.evnelor.mochat.core.TalkEntry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows avatars through Universal Image Loader and keeps the photo URLs of MoTalk users in
 * ProfilePhotoCache.
 */
public class PhotoImageLoader {
    static PhotoImageLoader instance;

    /**
     * Owner number of the cache records: 1 is the MoTalk service, as in its store and block list.
     */
    static final int OWNER_NO = 1;

    final ProfilePhotoCache cache = new ProfilePhotoCache();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized PhotoImageLoader getInstance() {
        if (instance == null)
            instance = new PhotoImageLoader();
        return instance;
    }

    /**
     * Initialises the image loader once, with the default profile shown while loading or failing.
     */
    PhotoImageLoader() {
        Context context = MoApplication.getInstance().getApplicationContext();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_profile)
                .showImageForEmptyUri(R.drawable.default_profile)
                .showImageOnFail(R.drawable.default_profile)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build());
    }

    /**
     * Pixel edge of the avatars asked for: kind 2 is the user info dialog, the others are list rows.
     */
    public static int getAvatarSize(int kind) {
        int dp = kind == 2 ? 96 : 48;
        return Math.round(dp * MoApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    public void loadPhoto(String url, ImageView view) {
        ImageLoader.getInstance().displayImage(url, view);
    }

    public void cancelLoad(ImageView view) {
        ImageLoader.getInstance().cancelDisplayTask(view);
    }

    /**
     * The cached URL of the user's photo, or null.
     */
    public String getPhoto(String user) {
        return cache.getCachedUrl(OWNER_NO, user, getAvatarSize(1));
    }

    /**
     * Returns the cached URL now. When there is no record or it has expired, asks the server and
     * calls back on the main thread once a URL arrives.
     */
    public String loadPhoto(TalkClient client, String user, BiCallback<String> callback) {
        Holder<Integer> status = new Holder<Integer>(0);
        String url = cache.lookupCachedUrl(OWNER_NO, user, getAvatarSize(1), status);
        if (needsFetch(url, status))
            client.fetchUserPhotos(new String[] { user }, getAvatarSize(1), new FetchCallback(this, new String[] { user }, callback));
        return url;
    }

    /**
     * Does the same as loadPhoto for every conversation peer, in one request.
     */
    public void fetchUserPhotos(TalkClient client) {
        ArrayList<String> users = new ArrayList<String>();
        for (TalkEntry entry : client.getStore().getTalkEntries()) {
            Holder<Integer> status = new Holder<Integer>(0);
            String url = cache.lookupCachedUrl(OWNER_NO, entry.name, getAvatarSize(1), status);
            if (needsFetch(url, status))
                users.add(entry.name);
        }
        if (users.size() > 0) {
            String[] names = users.toArray(new String[0]);
            client.fetchUserPhotos(names, getAvatarSize(1), new FetchCallback(this, names, null));
        }
    }

    /**
     * Status 0 with no URL means no record; status 1 (known to have no photo) is not asked again
     * until it expires.
     */
    static boolean needsFetch(String url, Holder<Integer> status) {
        return status.value == 2 || (url == null && status.value == 0);
    }

    /**
     * Stores the server's answer for each user asked for (null for a user without a photo) and
     * hands each URL to the callback on the main thread.
     */
    static class FetchCallback implements BiCallback<PhotoResult> {
        final PhotoImageLoader loader;
        final String[] users;
        final BiCallback<String> callback;

        FetchCallback(PhotoImageLoader loader, String[] users, BiCallback<String> callback) {
            this.loader = loader;
            this.users = users;
            this.callback = callback;
        }

        @Override
        public void accept(Object sender, PhotoResult result) {
            HashMap<String, String> urls = result.getImageUrls();
            if (urls == null)
                return;
            for (String user : users) {
                String url = urls.get(user);
                loader.cache.storePhoto(OWNER_NO, user, url, getAvatarSize(1));
                if (url != null && callback != null)
                    loader.mainHandler.post(new DeliverUrlTask(loader, callback, url));
            }
        }
    }

    static class DeliverUrlTask implements Runnable {
        final PhotoImageLoader loader;
        final BiCallback<String> callback;
        final String url;

        DeliverUrlTask(PhotoImageLoader loader, BiCallback<String> callback, String url) {
            this.loader = loader;
            this.callback = callback;
            this.url = url;
        }

        @Override
        public void run() {
            callback.accept(loader, url);
        }
    }
}
