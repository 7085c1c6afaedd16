/*
 * Loads images into Android views from a memory cache, cached bytes or a shared network and disk
 * request, and binds each result to a view's foreground or background as a ManagedDrawable. Each
 * view's binding state is kept in view tags: URL, display mode, wrapped drawable, pending request,
 * the view's original drawable and its owning list or context. Maps keyed by activity key, list
 * key and URL track which views and lists belong to each activity and which views wait on each
 * URL. loadImage shares one Request per URL. DownloadReceiver decodes the body once per requested
 * display mode and posts a DownloadResult to ResultHandler on the main looper, which fills the
 * memory cache and shows the image on every waiting view. Lifecycle callbacks and the scroll hook
 * resume, pause and cancel request groups named by activity or list key.
 */
package com.alibaba.wukong.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.image.ImageEventListener;
import com.alibaba.doraemon.image.ImageInputStream;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.image.ImageMemoryStatus;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.ScrollListenerHooker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图片加载工具
 */

@SuppressLint("NewApi")
public class ImageMagicianImpl extends ActivityLifecycleCallbacksCompat implements ImageMagician, APPStateListener {
    /* 开启快速滑动的AbsListView */
    private List<String> fastScrollViews = new LinkedList<String>();
    /* 图片解码器，默认采用DefaultImageDecoder */
    private ImageDecoder imageDecoder = new DefaultImageDecoder();
    /* Activity与该Activity下AbsListView的映射 */
    private Map<String, List<String>> activityListKeys = new HashMap<String, List<String>>();
    /* Activity与该Activity下设置了ImageView或背景图片的View映射 */
    private Map<String, List<View>> activityViews = new HashMap<String, List<View>>();
    /* 图片url与正在下载设置的View的映射关系 */
    private Map<String, List<View>> downloadingViews = new HashMap<String, List<View>>();
    /* 图片url与准备下载Request的映射 */
    private Map<String, Request> pendingRequests = new HashMap<String, Request>();
    /* 进入后台后清理内存缓存的任务 */
    private Runnable trimMemoryTask = new Runnable() {
        @Override
        public void run() {
            // Keeping zero bytes empties the memory cache; onEnterBackground schedules this task
            // ten seconds after the app goes to the background, and onEnterForeground removes it
            // if it has not run yet.
            memoryCache.trim(0);
        }
    };
    
    /**
     * Bound to the main looper with ResultHandler as its callback, so download results are applied
     * on the main thread; it also runs the delayed trim task and the scroll listener's resume
     * task.
     */
    private Handler mainHandler;
    /**
     * Holds decoded drawables per URL and display mode, plus raw image bytes and local file
     * mappings per URL; its events reach listeners through MemoryEventBridge.
     */
    private MemoryCache memoryCache;
    /**
     * Passed to every Request as its cache client, and also queried directly by hasImageCache and
     * getImageCache and written by fillImage2Cache.
     */
    private ImageCacheClient diskCache;
    /**
     * One receiver shared by all requests; onRequestFinsh turns each response into a
     * DownloadResult message for mainHandler.
     */
    private DownloadReceiver downloadReceiver;
    private Resources resources;
    private LinkedList<ImageEventListener> eventListeners = new LinkedList<ImageEventListener>();
    /**
     * Set on resume and cleared when that same activity is destroyed; ResultHandler gives real
     * images only to views whose context is this activity, and collectLeaks unbinds views outside
     * it.
     */
    private Activity currentActivity;

    /**
     * The memory cache listener is set and the main handler is created before the instance
     * registers for lifecycle callbacks, so both exist when the first callback arrives.
     */
    public ImageMagicianImpl(Context context) {
        memoryCache = new MemoryCache(context);
        memoryCache.setEventListener(new MemoryEventBridge());
        mainHandler = new Handler(Looper.getMainLooper(), new ResultHandler());
        diskCache = new ImageCacheClient();
        downloadReceiver = new DownloadReceiver();
        resources = context.getResources();
        LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        // Registering here means this instance receives callbacks for every activity and app state
        // change reported by the lifecycle monitor.
        lifecycleMonitor.registerActivityLifecycleCallbacks(this);
        lifecycleMonitor.registerAppStateListener(this);
    }

    /* ImageMagician APIs */

    @Override
    public void setImageDrawable(ImageView imageView, String url, AbsListView lvParent) {
        // Short form: display mode 0, the old drawable is cleared, the network may be used, no
        // huge-download mark and no request parameters.
        loadImage(imageView, url, false, lvParent,  0, true, false, false,
                null);
    }

    @Override
    public void setImageDrawable(ImageView imageView, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable,boolean isHugePic, Map<String, String> requestParams) {
        loadImage(imageView, url, false, lvParent, displayMode, isClearDrawable, false,
                isHugePic, requestParams);
    }

    @Override
    public void setLocalImageDrawalbe(ImageView imageView, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable) {
        // Local variant: the request it creates is marked read-cache-only, so a miss in memory and
        // disk does not go to the network.
        loadImage(imageView, url, false, lvParent, displayMode, isClearDrawable, true, false,
                null);
    }

    @Override
    public void setImageBackground(View view, String url, AbsListView lvParent) {
        loadImage(view, url, true, lvParent, 0, true, false, false,
                null);
    }

    @Override
    public void setImageBackground(View view, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isHugePic, Map<String, String> requestParams) {
        loadImage(view, url, true, lvParent, displayMode, isClearDrawable, false, isHugePic,
                requestParams);
    }

    @Override
    public void setLocalImageBackground(View view, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable) {
        loadImage(view, url, true, lvParent, displayMode, isClearDrawable, true, false, null);
    }

    @Override
    public void setFastScrollEnabled(AbsListView view, boolean enable) {
        // Lists are identified by their hashCode string, the same key used for request groups and
        // the scroll listener, so fast scroll is matched per list instance.
        String viewStr = listKey(view);
        if (enable) {
            if (!fastScrollViews.contains(viewStr)) {
                fastScrollViews.add(viewStr);
            }
        } else {
            // Removing a key that was never added does nothing.
            fastScrollViews.remove(viewStr);
        }
    }

    @Override
    public void preDownloadImage(String url, boolean isHugePic, Map<String, String> requestParams) {
        // An empty or null URL is logged and ignored before the main-thread check.
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e("ImageMagicianImpl", "preDownloadImage: url should not be null !");
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        // A pending pre-download or any view already waiting on this URL means a request is in
        // flight, so no second request is started.
        Request imageRequest = pendingRequests.get(url);
        if (imageRequest != null) // someone else has pre-download same task
            return;
        List<View> mDownloadings = downloadingViews.get(url);
        if (mDownloadings != null) // someone is downloading this picture
            return;

        // A pre-download request has no display-mode tag, so DownloadReceiver decodes nothing and
        // ResultHandler only stores the body bytes; if loadImage later asks for the same URL it
        // adopts this request from pendingRequests and adds its display mode.
        imageRequest = (Request) Doraemon.getArtifact("REQUEST");
        pendingRequests.put(url, imageRequest);

        // The URL is both the cache key and the request URL; ResultHandler and releaseBinding look
        // views up by this key.
        imageRequest.
            setCacheKey(url).
            setCacheClient(diskCache).
            setRequestUrl(url).
            setPriority(Priority.LOW).
            setResponseReceiver(downloadReceiver);
        
        if (isHugePic) {
            imageRequest.markHugeDownload();
        }
        
        if (requestParams != null) {
            imageRequest.setRequestParams(requestParams);
        }
        
        imageRequest.start();
    }

    @Override
    public void cancelPreDownloadImage(String url, boolean force) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        // Only a request still held in pendingRequests is cancelled; once loadImage has adopted
        // it, it is no longer there and this call does nothing.
        Request imageRequest = pendingRequests.get(url);
        if (imageRequest == null) {
            return;
        }
        // The force flag is handed to Request.cancel unchanged; the entry is dropped afterwards
        // whether or not the cancel took effect.
        imageRequest.cancel(force);
        pendingRequests.remove(url);
    }

    @Override
    public void removeImageCache(String url) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.e("ImageMagicianImpl", "removeImageCache: url should not be null !");
            return;
        }
        // Must run off the main thread; it removes the URL from the cache artifact and does not
        // evict entries held in memoryCache.
        CommonUtils.throwExceptionIfInMainThread();
        Cache imageCache = (Cache) Doraemon.getArtifact("IMAGECACHE");
        imageCache.remove(url);
    }

    @Override
    public boolean hasImageCache(String url) {
        // True when either the memory cache has an entry for the URL or the disk cache reports
        // one; no thread check is done here.
        return (memoryCache.getEntry(url) != null ||
                diskCache.hasCache(url));
    }

    @Override
    public ImageInputStream getImageCache(String url) {
        CommonUtils.throwExceptionIfInMainThread();
        // Memory bytes are preferred over the disk cache; the result is null when neither has the
        // URL.
        MemoryCache.CacheEntry entry = memoryCache.getEntry(url);
        ImageInputStream imageStream = null;
        if (entry != null) {
            imageStream = new ImageStream(entry.bytes);
        } else {
            RequestInputStream inputStream = diskCache.readCache(url);
            if (inputStream != null) {
                imageStream = new ImageStream(inputStream);
            }
        }
        return imageStream;
    }

    @Override
    public void clearMemoryCache(long maxToKeep) {
        CommonUtils.throwExceptionIfInMainThread();
        memoryCache.trim(maxToKeep);
    }
    
    @Override
    public void clearMemoryCache(float rate) {
        CommonUtils.throwExceptionIfInMainThread();
        memoryCache.trim(rate);
    }

    @Override
    public ImageMemoryStatus dumpImageMemory() {
        // Memory entries are indexed by URL joined with display mode, so URL "a.png" with mode 2
        // gives key "a.png2"; each bound view then attaches itself and its activity key to the
        // matching entry.
        ImageMemoryStatus bitmapReferences = memoryCache.getMemoryStatus();
        Map<String, ImageMemoryStatus.BitmapStatus> bitmapStatusMap = new HashMap<String, ImageMemoryStatus.BitmapStatus>();
        for (ImageMemoryStatus.BitmapStatus bs : bitmapReferences.mBitmapStatus) {
            bitmapStatusMap.put(bs.mUrl+bs.mDisplayMode, bs);
        }

        Set<Map.Entry<String, List<View>>> activitys = activityViews.entrySet();
        for(Map.Entry<String, List<View>> activity : activitys) {
            List<View> views = activity.getValue();
            String activityName = activity.getKey();
            for(View view : views) {
                // These two tags hold the background binding's URL and display mode, as written by
                // showBackground; a missing mode counts as 0.
                String key = (String) view.getTag(538052376);
                Integer modeTag = (Integer) view.getTag(538247942);
                int displayMode = modeTag == null ? 0 : modeTag ;
                if (key != null) {
                    ImageMemoryStatus.BitmapStatus bs = bitmapStatusMap.get(key + displayMode);
                    if (bs != null) {
                        if(bs.mViews == null) {
                            bs.mViews = new ArrayList<View>();
                        }
                        bs.mViews.add(view);
                        if (bs.mActivitys == null) {
                            bs.mActivitys = new ArrayList<String>();
                        }
                        // An activity is listed once per entry even when several of its views show
                        // the same image.
                        if (!bs.mActivitys.contains(activityName)) {
                            bs.mActivitys.add(activityName);
                        }
                    }
                }

                // Same matching for the foreground binding, whose URL and mode live in separate
                // tags, so one view can be counted under two entries.
                key = (String) view.getTag(425070865);
                modeTag = (Integer) view.getTag(538247943);
                displayMode = modeTag == null ? 0 : modeTag ;
                if (key != null) {
                    ImageMemoryStatus.BitmapStatus bs = bitmapStatusMap.get(key + displayMode);
                    if (bs != null) {
                        if(bs.mViews == null) {
                            bs.mViews = new ArrayList<View>();
                        }
                        bs.mViews.add(view);

                        if (bs.mActivitys == null) {
                            bs.mActivitys = new ArrayList<String>();
                        }
                        if (!bs.mActivitys.contains(activityName)) {
                            bs.mActivitys.add(activityName);
                        }
                    }
                }
            }
        }
        // The same status object the memory cache returned is returned, now with views and
        // activities filled in.
        return bitmapReferences;
    }

    @Override
    public long getImageMemorySize() {
        return memoryCache.getMemorySize();
    }

    @Override
    public long getImageMaxMemSize(){
        return memoryCache.getMaxMemorySize();
    }

    @Override
    public void registerEventListener(ImageEventListener listener) {
        // Listener lists are read on the main thread by the notify methods, so changes are only
        // allowed there.
        CommonUtils.throwExceptionNotMainThread();
        eventListeners.add(listener);
    }

    @Override
    public void unregisterEventListener(ImageEventListener listener) {
        CommonUtils.throwExceptionNotMainThread();
        eventListeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    private void loadImage(View view, String url, boolean isBackground, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isJustFromLocal, boolean isHugePic, Map<String, String> requestParams) {
        // A null view is logged and ignored before the thread check, so such a call never throws.
        if (view == null) {
            DoraemonLog.i("ImageMagicianImpl",
                    "setImageDrawable has null param: " + url);
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        // if background , record background
        if (isBackground) {
            if (view.getTag(537920277) == null) {
                view.setTag(537920277, true);
                view.setTag(538247940, view.getBackground());
            }
        } else {
            // Same one-time save for an ImageView's original drawable; the cast assumes a
            // foreground load always targets an ImageView.
            if (view.getTag(538183191) == null) {
                view.setTag(538183191, true);
                view.setTag(538247944, ((ImageView) view).getDrawable());
            }
        }
        // if url is null, we clear binding
        if (url == null) {
            clearBinding(view, isBackground);
            return;
        }
        Object curDrawable = null;
        Object curReqest = null;
        String tagUrl = null;
        int tagDisplayMode = 0;
        

        // Reads the current binding of the slot being loaded: wrapped drawable, pending request,
        // URL and display mode.
        if (isBackground) {
            curDrawable = view.getTag(428216579);
            curReqest = view.getTag(428216580);
            tagUrl = (String) view.getTag(538052376);
            Integer modeTag = (Integer) view.getTag(538247942);
            tagDisplayMode = modeTag == null ? 0 : modeTag ;
        } else {
            tagUrl = (String) view.getTag(425070865);
            curDrawable = view.getTag(427951653);
            curReqest = view.getTag(427951654);
            Integer modeTag = (Integer) view.getTag(538247943);
            tagDisplayMode = modeTag == null ? 0 : modeTag ;
        }

        // already in process
        if (url.equals(tagUrl) && displayMode == tagDisplayMode) {
            if ((curDrawable instanceof ManagedDrawable)||
                (curReqest instanceof Request)) {
                if (curDrawable instanceof ManagedDrawable) {
                    Drawable newDrawable;
                    if (isBackground) {
                        newDrawable = view.getBackground();
                    }else{
                        newDrawable = ((ImageView) view).getDrawable();
                    }
                    
                    if (curDrawable != newDrawable) {
                        if (isBackground) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                view.setBackground((ManagedDrawable) curDrawable);
                            } else {
                                view.setBackgroundDrawable((ManagedDrawable) curDrawable);
                            }
                        } else {
                            ((ImageView) view).setImageDrawable((ManagedDrawable) curDrawable);
                        }

                        Drawable current = ((Drawable) curDrawable).getCurrent();
                        if (current instanceof Animatable) {
                            ((Animatable) current).start();
                        }
                    }
                }
                return;
            }
        }
        
        /**
         * bind view refer to activity and list view (if it has list view as
         * parent)
         */
        bindView(view, lvParent);

        // A memory hit for this URL and display mode is shown synchronously and no request is
        // made.
        BitmapDrawable d = memoryCache.getDrawable(url, displayMode);
        if (d != null) {
            if (isBackground) {
                showBackground(d, view, url, displayMode);
            } else {
                showForeground(d, view, url, displayMode);
            }
            return;

        }

        // The owner tag set by bindView is either a list or a context; only a list can be in
        // fast-scroll mode.
        boolean isFastScroll = false;
        Object obj = view.getTag(425071122);
        if (obj instanceof AbsListView) {
            isFastScroll = fastScrollViews.contains(listKey((AbsListView) obj));
        }

        // decode cached bytes unless the view belongs to a fast scrolling list view
        if (!isFastScroll) {
            // Cached bytes are decoded synchronously on the main thread, except for views in a
            // fast-scrolling list, which fall through to a request so scrolling does not wait on
            // decoding.
            if (memoryCache.hasBytes(url)) {
                MemoryCache.CacheEntry bytes = memoryCache.getEntry(url);
                if (imageDecoder == null) {
                    throw new RuntimeException("image decoder is null");
                }
                if (bytes != null) {
                    OutInputStream rst = null;
                    try {
                        d = imageDecoder.decode(new ImageStream(bytes.bytes), url, displayMode);
                        // The decoded drawable is stored only if the cache has none for this URL
                        // and mode, and the view gets the instance read back from the cache; a
                        // null decode or a missing read-back falls through to a request.
                        if (d != null && !memoryCache.hasDrawable(url, displayMode)) {
                            memoryCache.putDrawable(url, displayMode, d);
                            BitmapDrawable bds = memoryCache.getDrawable(url,
                                    displayMode);
                            if (bds != null) {
                                if (isBackground) {
                                    showBackground(bds, view, url, displayMode);
                                } else {
                                    showForeground(bds, view, url, displayMode);
                                }
                                return;
                            }
                        }
                    }catch(OutOfMemoryError ex){
                        StringBuilder sb = new StringBuilder();
                        sb.append("Decode OutOfMemoryError\t url: ")
                        .append(url)
                        .append("\t displayMode: ")
                        .append(displayMode)
                        .append("\n in Activity: ")
                        .append((view.getContext()));
                        
                        notifyError(-1,
                                sb.toString(), url, downloadingViews.get(url));
                        throw ex;
                    }finally {
                        if (rst != null) {
                            try {
                                rst.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * views loading the same url share one request
         */
        List<View> downloadings = downloadingViews.get(url);
        Request imageRequest;
        if (downloadings == null) {
            imageRequest = pendingRequests.remove(url);
            downloadings = new ArrayList<View>();
            downloadingViews.put(url, downloadings);
        } else {
            imageRequest = (Request) downloadings.get(0).getTag(428216580);
            if(imageRequest == null || !url.equals(imageRequest.getCacheKey())) {
                imageRequest = (Request) downloadings.get(0).getTag(427951654);
            }
        }
        // A view waits at most once per URL, so releaseBinding can remove it with a single remove.
        if (!downloadings.contains(view)) {
            downloadings.add(view);
        }

        // A new request is built when none exists, or when the shared one is cache-only but this
        // caller allows the network; the display-mode list starts with this caller's mode.
        if (imageRequest == null || (imageRequest.isReadCacheOnly() && !isJustFromLocal)) {
            imageRequest = (Request) Doraemon.getArtifact("REQUEST");
            ArrayList<Integer> displayModes = new ArrayList<Integer>();
            displayModes.add(displayMode);
            
            imageRequest.
                setCacheKey(url).
                setTag(538182405, displayModes).
                setCacheClient(diskCache).
                setRequestUrl(url).
                setPriority(Priority.LOW).
                setReadCacheOnly(isJustFromLocal).
                setResponseReceiver(downloadReceiver);
            
            if (requestParams != null) {
                imageRequest.setRequestParams(requestParams);
            }
            
            if (isHugePic) {
                imageRequest.markHugeDownload();
            }
            
            // The request joins the group named by the owner tag, an activity key or a list key;
            // lifecycle callbacks and the scroll hook pause, resume and cancel requests by these
            // names.
            if(obj instanceof Context) {
                Context context = (Context) obj;
                imageRequest.addReqest2Group(activityKey(context));
            }else{
                AbsListView listView = (AbsListView) obj;
                imageRequest.addReqest2Group(listKey(listView));
            }
            
            imageRequest.start();
        } else {
            if(obj instanceof Context) {
                Context context = (Context) obj;
                imageRequest.addReqest2Group(activityKey(context));
            }else{
                AbsListView listView = (AbsListView) obj;
                imageRequest.addReqest2Group(listKey(listView));
            }
        }

        // A request of this url the view already waits on leaves the view in the waiting list: it
        // goes on when reused, and is only cancelled when the new request replaces it.
        Object oldRequest = view.getTag(isBackground ? 428216580 : 427951654);
        if (oldRequest instanceof Request && url.equals(((Request) oldRequest).getCacheKey())) {
            if (oldRequest != imageRequest) {
                ((Request) oldRequest).cancel(false);
            }
            oldRequest = null;
        }

        // When isClearDrawable is set, the old managed background is recycled and the saved
        // original background is shown while loading.
        if (isBackground) {
            if (isClearDrawable) {
                releaseBinding(view.getTag(428216579), view);
                view.setTag(428216579, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground((Drawable) view.getTag(538247940));
                } else {
                    view.setBackgroundDrawable((Drawable) view
                            .getTag(538247940));
                }
            }
            // Releasing an old request of another url unlinks this view from that url's waiting
            // list and cancels the request once no view waits on it.
            releaseBinding(oldRequest, view);
            // The view now records the URL, request and mode; a later call with the same values
            // returns early at the in-process check.
            view.setTag(538052376, url);
            view.setTag(428216580, imageRequest);
            view.setTag(538247942, displayMode);
        } else {
            // Foreground counterpart: the old managed drawable is recycled and the saved original
            // drawable is restored while the image loads.
            if (isClearDrawable) {
                releaseBinding(view.getTag(427951653), view);
                view.setTag(427951653, null);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable((Drawable) view
                            .getTag(538247944));
                }
            }
            releaseBinding(oldRequest, view);
            view.setTag(425070865, url);
            view.setTag(427951654, imageRequest);
            view.setTag(538247943, displayMode);
        }
        // The request keeps every display mode its views asked for, so DownloadReceiver decodes
        // once per mode: views asking modes 0 and 2 for one URL give list [0, 2] and two
        // drawables.
        ArrayList<Integer> displayModes = (ArrayList<Integer>) imageRequest.getTag(538182405);
        if (displayModes == null) {
            displayModes = new ArrayList<Integer>();
            imageRequest.setTag(538182405, displayModes);
        }
        if (!displayModes.contains(displayMode)) {
            displayModes.add(displayMode);
        }
    }

    /**
     * Each listener gets one call per waiting view, or a single call with a null view when there
     * is no list.
     */
    private void notifyError(int errCode, String errDes, String url, List<View> views) {
        for (ImageEventListener listener : eventListeners) {
            if (listener != null) {
                if (views != null) {
                    for (View view : views) {
                        listener.onError(errCode, errDes, url, view);
                    }
                }else {
                    listener.onError(errCode, errDes, url, null);
                }
            }
        }
    }
    
    /**
     * Views are looked up by cache key at the time of the call, so a view that joined mid-download
     * also gets progress.
     */
    private void notifyDownloadProgress(Request request, int progress) {
        String url = request.getCacheKey();
        List<View> views = downloadingViews.get(url);
        for (ImageEventListener listener : eventListeners) {
            if (listener != null) {
                if (views != null) {
                    for (View view : views) {
                        listener.onDownloadProgressListener(view, progress, url);
                    }
                }else{
                    listener.onDownloadProgressListener(null, progress, url);
                }
            }
        }
    }
    
    /**
     * Unlike notifyError, nothing is reported when no view waits on the URL.
     */
    private void notifyImageProcess(String url, int State, int size) {
        List<View> views = downloadingViews.get(url);
        if (views != null) {
            for (View view : views) {
                for (ImageEventListener listener : eventListeners) {
                    if (listener != null) {
                        listener.onImageProcessListener(State, view, url , size);
                    }
                }
            }
        }
    }

    /**
     * A drawable binding is recycled; a request binding removes this view from the URL's waiting
     * list, and only when the list becomes empty is the entry dropped and the request cancelled,
     * so with two waiting views, releasing one keeps the download going.
     */
    private void releaseBinding(Object binded, View view) {
        if (binded != null) {
            if (binded instanceof ManagedDrawable) {
                ((ManagedDrawable) binded).recycle();
            } else if (binded instanceof Request) {
                List<View> views = downloadingViews.get(((Request) binded).getCacheKey());
                if (views != null) {
                    views.remove(view);
                    if (views.size() == 0) {
                        downloadingViews.remove(((Request) binded).getCacheKey());
                        Request request = (Request) binded;
                        // cancel 
                        if (request.isHugeDownload()) { // 超大图片下载时，如果前台无View引用，会直接中断连接，不能复用连接
                            request.cancel(true);
                        } else {
                            request.cancel(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags are cleared and the original drawable restored first, then the old drawable and request
     * are released from values read beforehand.
     */
    private void clearBinding(View view, boolean isBackground) {
        Object bindedImg, bindedReq;
        if (isBackground) { // clear background binding
            bindedImg = view.getTag(428216579);
            bindedReq = view.getTag(428216580);
            view.setTag(538052376, null);
            view.setTag(428216579, null);
            view.setTag(428216580, null);
            view.setTag(538247942, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground((Drawable) view.getTag(538247940));
            } else {
                view.setBackgroundDrawable((Drawable) view.getTag(538247940));
            }
        } else {// clear foreground binding
            bindedImg = view.getTag(427951653);
            bindedReq = view.getTag(427951654);
            view.setTag(427951653, null);
            view.setTag(427951654, null);
            view.setTag(425070865, null);
            view.setTag(538247943, null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable((Drawable) view
                        .getTag(538247944));
            }
        }

        releaseBinding(bindedImg, view);
        releaseBinding(bindedReq, view);
    }

    @Override
    public void setDecoder(ImageDecoder decoder) {
        // A null decoder is accepted here, but the next decode in loadImage or DownloadReceiver
        // throws a RuntimeException.
        CommonUtils.throwExceptionNotMainThread();
        imageDecoder = decoder;
    }

    /**
     * The owner is fixed on the first call for a view: the given list, or else the view's context;
     * later calls with another list keep the first owner.
     */
    private void bindView(View view, AbsListView lvParent) {
        Context context = view.getContext();
        Object obj = view.getTag(425071122);
        if (obj == null) {
            /**
             * binding view parent if it has listview as parent then bind
             * listview otherwise bind activity
             */
            obj = lvParent == null ? context : lvParent;
            // The view is added to its activity's list only when the owner tag was empty, so a
            // view appears once per binding; clearing the tag, as collectLeaks and
            // onActivityDestroyed do, lets it be added again.
            view.setTag(425071122, obj);

            String activityString = activityKey(context);
            List<View> views = activityViews.get(activityString);
            if (views == null) {
                views = new ArrayList<View>();
                activityViews.put(activityString, views);
            }
            views.add(view);
        }

        if (obj instanceof AbsListView) {
            // The scroll listener is installed once per list, checked by listener class, and the
            // list key is recorded under its activity so lifecycle callbacks can pause, resume or
            // cancel its group.
            if (!ScrollListenerHooker.examHookedbyClass(((AbsListView) obj), ScrollListener.class)) {
                ScrollListenerHooker.hookScrollListener(((AbsListView) obj), new ScrollListener());

                String contextString = activityKey(context);
                List<String> listViews = activityListKeys.get(contextString);
                if (listViews == null) {
                    listViews = new ArrayList<String>();
                    activityListKeys.put(contextString, listViews);
                }
                String listString = listKey(((AbsListView) obj));
                if (!listViews.contains(listString)) {
                    listViews.add(listString);
                }
            }
        }

    }

    /**
     * Class name joined with hashCode, for example class MainActivity with hash 12345 gives a key
     * ending in "MainActivity12345"; used as map key and request group name.
     */
    private String activityKey(Context context) {
        return context.getClass().getName() + context.hashCode();
    }

    private String listKey(AbsListView view) {
        return String.valueOf(view.hashCode());
    }

    protected BitmapDrawable getCachedDrawable(String key, int displayMode) {
        return memoryCache.getDrawable(key, displayMode);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    
    @Override
    public void onActivityStarted(Activity activity) {}    

    /**
     * Resuming redraws hardware-accelerated views of the activity, then resumes each of its list
     * groups and its own group.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        currentActivity = activity;
        String activityString = activityKey(activity);
        // 撤销 降级活动
        List<View> views = activityViews.get(activityString);
        if (views != null) {
            for (View view : views) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Redraw hardware accelerated views
                    if (view.isHardwareAccelerated()) {
                        view.invalidate();
                    }
                }
            }
        }

        // 恢复listview请求
        List<String> listViews = activityListKeys.get(activityString);
        if (listViews != null) {
            for (String livtview : listViews) {
                // A fresh request is used only to name a group; resumeGroupRequest acts on the
                // whole group it was added to.
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(livtview);
                request.resumeGroupRequest();
            }
        }

        // 激活Activity 请求
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.resumeGroupRequest();
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    /**
     * Stopping unbinds the managed drawables shown by the activity's views and pauses the groups
     * of its lists and of the activity, the reverse of onActivityResumed.
     */
    @Override
    public final void onActivityStopped(Activity activity) {
        String activityString = activityKey(activity);
        // 降级 页面
        List<View> views = activityViews.get(activityString);
        if (views != null) {
            for (View view : views) {
                Drawable drawable = view.getBackground();
                // Only drawables currently displayed are checked, so a managed drawable that was
                // replaced on the view is not unbound here.
                if (drawable != null && drawable instanceof ManagedDrawable) {
                    ((ManagedDrawable) drawable).unbind();
                }
                if (view instanceof ImageView) {
                    drawable = ((ImageView) view).getDrawable();
                    if (drawable != null && drawable instanceof ManagedDrawable) {
                        ((ManagedDrawable) drawable).unbind();
                    }
                }
            }
        }

        // 暂停listview请求
        List<String> listViews = activityListKeys.get(activityString);
        if (listViews != null) {
            for (String livtview : listViews) {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(livtview);
                request.pauseGroupRequset();
            }
        }

        // 暂停activity请求
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.pauseGroupRequset();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Destruction releases every binding of the activity's views, blanks their images and clears
     * all tags, including the saved originals and owner, so a reused view starts unbound.
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
        }
        String activityString = activityKey(activity);
        // 取消 页面请求
        List<View> views = activityViews.get(activityString);
        if (views != null) {
            for (View view : views) {
                // Background bindings are released for every view, foreground ones only for
                // ImageViews.
                releaseBinding(view.getTag(428216579), view);
                releaseBinding(view.getTag(428216580), view);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundDrawable(null);
                }
                if (view instanceof ImageView) {
                    releaseBinding(view.getTag(427951653), view);
                    releaseBinding(view.getTag(427951654), view);
                    ((ImageView) view).setImageDrawable(null);
                }
                view.setTag(428216579, null);
                view.setTag(428216580, null);
                view.setTag(427951653, null);
                view.setTag(427951654, null);
                view.setTag(425070865, null);
                view.setTag(538052376, null);
                view.setTag(538247944, null);
                view.setTag(538247940, null);
                view.setTag(538247943, null);
                view.setTag(538247942, null);
                view.setTag(537920277, null);
                view.setTag(538183191, null);
                view.setTag(425071122, null);
            }
        }

        List<String> listViews = activityListKeys.get(activityString);
        if (listViews != null) {
            for (String livtview : listViews) {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(livtview);
                // Both list and activity groups are cancelled with force set.
                request.cancelGroupRequest(true);
            }
        }

        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(activityString);
        request.cancelGroupRequest(true);

        activityListKeys.remove(activityString);
        activityViews.remove(activityString);
        // Fast-scroll marks are cleared for every list, not only this activity's, so callers must
        // enable fast scroll again.
        fastScrollViews.clear();
    }

    @Override
    public void onEnterBackground() {
        // The memory cache is emptied only if the app stays in the background for ten seconds.
        mainHandler.postDelayed(trimMemoryTask, 10000);
    }

    @Override
    public void onEnterForeground() {
        mainHandler.removeCallbacks(trimMemoryTask);
    }

    protected void cacheDrawable(String key, int displayMode, BitmapDrawable drawable) {
        memoryCache.putDrawable(key, displayMode, drawable);
    }

    /**
     * 收集泄露的Drawable， 将不在正确Activity引用的View的图片， 全部释放
     * 
     */
    protected String[] collectLeaks() {
        // A view is unbound when it is hidden or gone, or when its context is not the current
        // activity; it is removed from its activity's list and its owner tag cleared so the next
        // loadImage binds it again.
        Set<Map.Entry<String, List<View>>> activitys = activityViews.entrySet();
        List<String> leakLog = new ArrayList<String>();
        List<String> emptyActivity = new ArrayList<String>();
        List<View> unbound = new ArrayList<View>();
        HashSet<String> leakActivity = new HashSet<String>();
        for (Map.Entry<String, List<View>> activity : activitys) {
            List<View> views = activity.getValue();
            for(View view : views) {
                boolean needUnbind = false;
                if((view.getVisibility() == View.GONE ||
                        view.getVisibility() == View.INVISIBLE) ||
                        (view.getContext() != currentActivity)) {
                    needUnbind = true;
                    unbound.add(view);
                    view.setTag(425071122, null);
                }

                Object boundDrawable = view.getTag(427951653);
                String currentKey = null;
                // With no current activity, currentKey stays null, so every activity with a live
                // image is reported.
                if (currentActivity != null) {
                    currentKey = activityKey(currentActivity);
                }
                // Any managed drawable not yet recycled is logged; it is unbound only for views
                // picked above, and its activity is reported only when it is not the current one.
                if(boundDrawable instanceof ManagedDrawable &&
                        !((ManagedDrawable)boundDrawable).isRecycled()) {
                    if (!activity.getKey().equals(currentKey)) {
                        String activityStr = activity.getKey();
                        // Only the part after the last dot is kept, so a key ending in
                        // ".MainActivity12345" is reported as "MainActivity12345".
                        leakActivity.add(activityStr.substring(activityStr.lastIndexOf('.') + 1));
                    }
                    leakLog.add("leak drawable, memory size: "
                            + ((ManagedDrawable) boundDrawable).getMemorySize() + " url: "
                            + ((ManagedDrawable) boundDrawable).getUrl() + " view: "
                            + view.hashCode());
                    if(needUnbind) {
                        ((ManagedDrawable)boundDrawable).unbind();
                    }
                }
                Object boundBackground = view.getTag(428216579);
                if(boundBackground instanceof ManagedDrawable &&
                        !((ManagedDrawable)boundBackground).isRecycled()) {
                    if (!activity.getKey().equals(currentKey)) {
                        String activityStr = activity.getKey();
                        leakActivity.add(activityStr.substring(activityStr.lastIndexOf('.') + 1));
                    }
                    leakLog.add("leak background, memory size: "
                            + ((ManagedDrawable) boundBackground).getMemorySize() + " url: "
                            + ((ManagedDrawable) boundBackground).getUrl() + " view: "
                            + view.hashCode());
                    if(needUnbind) {
                        ((ManagedDrawable)boundBackground).unbind();
                    }
                }
            }
            // Activities left with no views are collected and removed after the loop, because
            // removing them inside the loop would modify the map being iterated.
            views.removeAll(unbound);
            if(views.size() == 0) {
                emptyActivity.add(activity.getKey());
            }
            // Logs are written and cleared per activity, so each group follows its activity name.
            if (leakLog.size() > 0) {
                DoraemonLog.w("image_memory_state", "Activity :" + activity.getKey());
                for (String log : leakLog) {
                    DoraemonLog.w("image_memory_state", log);
                }
                leakLog.clear();
            }
        }
        for (String activity : emptyActivity) {
            activityViews.remove(activity);
        }
        // Null, not an empty array, is returned when no activity other than the current one holds
        // images.
        String strs[] = null;
        if (leakActivity.size() > 0) {
            strs = new String[leakActivity.size()];
            strs = leakActivity.toArray(strs);
        }
        return strs;
    }

    /**
     * The view's current drawable is passed to wrap only when it is not already a ManagedDrawable;
     * otherwise null is passed.
     */
    private void showForeground(Drawable realDrawable, View view, String url, int displayMode) {
        Drawable imageDrawable = ((ImageView) view).getDrawable();
        if (imageDrawable instanceof ManagedDrawable) {
            imageDrawable = null;
        }

        // The real drawable's animation is started before wrapping; realDrawable may be null, as
        // ResultHandler passes for views outside the current activity.
        if (realDrawable != null && realDrawable instanceof Animatable) {
            ((Animatable) realDrawable).start();
        }

        Drawable drawable = ManagedDrawable.wrap(realDrawable, url, ImageMagicianImpl.this,
                imageDrawable, view, displayMode);

        // The previous drawable and request are released before rebinding; when called from
        // ResultHandler the URL's waiting list is already removed, so the request is not
        // cancelled.
        releaseBinding(view.getTag(427951653), view);
        releaseBinding(view.getTag(427951654), view);

        drawable.setVisible(true, false);
        view.setTag(425070865, url);
        view.setTag(427951653, drawable);
        // The request tag is nulled because the binding now owns a drawable, which the in-process
        // check in loadImage relies on.
        view.setTag(427951654, null);
        view.setTag(538247943, displayMode);
        ((ImageView) view).setImageDrawable(drawable);
    }

    /**
     * Background counterpart of showForeground: same wrapping, release and tag steps on the
     * background slot.
     */
    private void showBackground(Drawable realDrawable, View view, String url, int displayMode) {
        Drawable background = view.getBackground();
        if (background instanceof ManagedDrawable) {
            background = null;
        }

        if (realDrawable != null && realDrawable instanceof Animatable) {
            ((Animatable) realDrawable).start();
        }

        Drawable drawable = ManagedDrawable.wrap(realDrawable, url, ImageMagicianImpl.this,
                background, view, displayMode);

        releaseBinding(view.getTag(428216579), view);
        releaseBinding(view.getTag(428216580), view);
        drawable.setVisible(true, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        view.setTag(538052376, url);
        view.setTag(428216579, drawable);
        view.setTag(428216580, null);
        view.setTag(538247942, displayMode);
    }


    @Override
    public void fillImage2Cache(final Bitmap bitmap, final byte[] image,
            final String url) {
        // The short form uses display mode 0.
        fillImage2Cache(bitmap, image, url, 0);
    }

    @Override
    public void fillImage2Cache(final Bitmap bitmap, final byte[] image,
            final String url, final int diaplayMode) {
        // The disk write happens on the calling thread, which must not be the main thread; memory
        // cache updates are posted to mainHandler.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CommonUtils.throwExceptionIfInMainThread();
        final byte[] cacheBytes = diskCache.cacheImage(null, image, url);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    if (!memoryCache.hasDrawable(url, diaplayMode)) {
                        // An immutable RGB_565 copy of the bitmap is cached, and only when no
                        // drawable exists yet for this URL and mode.
                        memoryCache.putDrawable(url, diaplayMode, new BitmapDrawable(resources,
                                bitmap.copy(Bitmap.Config.RGB_565, false)));
                    }
                }
                // Bytes go to memory only when non-empty and under 100 KB, so a 150 KB image stays
                // on disk only.
                if (cacheBytes != null && cacheBytes.length > 0 && cacheBytes.length < 100 * 1024) {
                    memoryCache.putBytes(url, cacheBytes, 0);
                }
            }
        });
    }

    @Override
    public void fillImage2Cache(final String url, final String localUrl) {
        // Only a local path starting with "file" or "/" is accepted; anything else returns without
        // caching.
        if (TextUtils.isEmpty(localUrl) || // file://
                !(localUrl.startsWith("file") || localUrl.startsWith("/"))) {
            return;
        }

        CommonUtils.throwExceptionIfInMainThread();
        // The disk cache reads the image from the local path; the memory cache records the path
        // mapping and, under 100 KB, the bytes on the main thread.
        final byte[] cacheBytes = diskCache.cacheImage(localUrl, null, url);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                memoryCache.putLocalFile(url, localUrl);
                if (cacheBytes != null && cacheBytes.length > 0 && cacheBytes.length < 100 * 1024) {
                    memoryCache.putBytes(url, cacheBytes, 0);
                }
            }
        });
    }

    /**
     * Runs on the main looper and applies each DownloadResult: memory cache first, then waiting
     * views and listeners.
     */
    class ResultHandler implements Handler.Callback {

        @SuppressLint("NewApi")
        @Override
        public boolean handleMessage(Message msg) {
            // Decoded drawables are cached per display mode unless one is already present, so an
            // earlier cached instance is kept.
            DownloadResult result = (DownloadResult) msg.obj;
            if (result.drawables != null) {
                int size = result.drawables.size();
                for (int i = 0; i < size; i++) {
                    BitmapDrawable drawable = result.drawables.valueAt(i);
                    int displayMode = result.drawables.keyAt(i);
                    if (!memoryCache.hasDrawable(result.url, displayMode)) {
                        memoryCache.putDrawable(result.url, displayMode, drawable);
                    }
                }
                
            }
            // For a successful response with a body, the bytes are cached with the pixel count of
            // the first drawable, for example 200 by 100 gives 20000, or 0 when nothing decoded.
            if (msg.what == 6553) {
                Bitmap bitmap = null;
                if (result.drawables != null&& result.drawables.size() != 0) {
                    bitmap = result.drawables.valueAt(0).getBitmap();
                }
                int piexls = 0;
                if (bitmap != null) {
                    piexls = bitmap.getWidth() * bitmap.getHeight();
                }
                if (result.bodyBytes != null) {
                    memoryCache.putBytes(result.url, result.bodyBytes, piexls);
                }
            }

            // Notify views
            List<View> views = downloadingViews.get(result.url);
            // The waiting list and pending request are dropped before views are updated, so a
            // loadImage during notification starts fresh and releaseBinding in showForeground
            // cancels nothing.
            downloadingViews.remove(result.url);
            pendingRequests.remove(result.url);
            if (views != null) {
                if (msg.what == 6553) {
                    // A decode failure still arrives as a success: listeners get error -3 and
                    // state 3, and each view's request binding is cleared on the slot whose URL
                    // tag matches; its drawable tag is left alone.
                    if(result.errorCode == -3) {
                        notifyError(-3, 
                                result.errorMessage, result.url, views);
                        for (View view : views) {
                            for (ImageEventListener listener : eventListeners) {
                                if (listener != null) {
                                    listener.onImageProcessListener(3,
                                            view, result.url , result.bodyBytes==null?0:result.bodyBytes.length);
                                }
                            }
                            if(result.url.equals(view.getTag(425070865))){
                                view.setTag(425070865, null);
                                view.setTag(427951654, null);
                                view.setTag(538247943, null);
                            }else{
                                view.setTag(538052376, null);
                                view.setTag(428216580, null);
                                view.setTag(538247942, null);
                            }
                        }
                    }else{
                        // Views whose context is the current activity get the cached drawable;
                        // others get a wrap of null, which keeps the binding without pixels.
                        for (View view : views) {
                            Drawable drawable = null;
                            // get cached drawable
                            if (result.url.equals(view.getTag(425070865))) {
                                Integer displayMode = (Integer) view.getTag(538247943);
                                if (view.getContext() != currentActivity) {
                                } else {
                                    drawable = memoryCache.getDrawable(result.url, displayMode != null ? displayMode : 0);
                                }
                                showForeground(drawable, view, result.url, displayMode != null ? displayMode
                                        : 0);
                            } else {
                                Integer displayMode = (Integer) view.getTag(538247942);
                                if (view.getContext() != currentActivity) {
                                } else {
                                    drawable = memoryCache.getDrawable(result.url, displayMode != null ? displayMode : 0);
                                }
                                showBackground(drawable, view, result.url, displayMode != null ? displayMode
                                        : 0);
                            }
                            for (ImageEventListener listener : eventListeners) {
                                if (listener != null) {
                                    listener.onImageProcessListener(3,
                                            view, result.url , result.bodyBytes==null?0:result.bodyBytes.length);
                                }
                            }
                        }
                    }
                } else {
                    // On failure, the request binding is cleared on the matching slot, then
                    // listeners get -4 for an HTTP 401 or -2 otherwise.
                    for (View view : views) {
                        if(result.url.equals(view.getTag(425070865))){
                            view.setTag(425070865, null);
                            view.setTag(427951654, null);
                            view.setTag(538247943, null);
                        }else{
                            view.setTag(538052376, null);
                            view.setTag(428216580, null);
                            view.setTag(538247942, null);
                        }
                    }
                    if (result.errorCode == -4) {
                        notifyError(-4, 
                                result.errorMessage, result.url, views);
                    }else{
                        notifyError(-2, 
                                result.errorMessage, result.url, views);
                    }
                }
            } else {
                // With no waiting views, such as after a pre-download, listeners get one callback
                // with a null view.
                if (msg.what == 6553) {
                    for (ImageEventListener listener : eventListeners) {
                        if (listener != null) {
                            listener.onImageProcessListener(3,
                                    null, result.url , result.bodyBytes==null?0:result.bodyBytes.length);
                        }

                    }
                }else{
                    if (result.errorCode == -4) {
                        notifyError(-4, 
                                result.errorMessage, result.url, views);
                    }else{
                        notifyError(-2, 
                                result.errorMessage, result.url, views);
                    }
                }
            }
            // The result drops its drawable references once the cache holds them.
            result.drawables = null;
            // Returning false lets the Handler's own handleMessage run afterwards.
            return false;
        }

    }

    /**
     * errorCode stays 0 unless decoding produced nothing (-3) or the server answered 401 (-4).
     */
    class DownloadResult {
        public String url;
        public String errorMessage;
        public SparseArray<BitmapDrawable> drawables;
        public byte[] bodyBytes;
        public int errorCode;
    }

    class DownloadReceiver implements ResponseReceiver {
        public DownloadReceiver() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onRequestFinsh(final Request request, final Response response) {
            // The request URL is used as the result key; both places that build requests set it
            // equal to the cache key ResultHandler looks views up by.
            String url = request.getRequestUrl();
            Message downlaodMsg = Message.obtain();
            boolean success = false;
            DownloadResult result = new DownloadResult();
            if (response.isSuccess()) {
                success = true;
                byte[] bodyBytes = null;
                SparseArray<BitmapDrawable> drawables = new SparseArray<BitmapDrawable>();
                // A null decoder throws even before the body is read.
                if (imageDecoder == null) {
                    throw new RuntimeException("image decoder is null");
                }
                if (response.getResponseBody() != null) {
                    RequestInputStream iStream = null;
                    BitmapDrawable drawable;
                    try {
                        iStream = response.getResponseBody();
                        // A body under 500 KB is read into bytes once and each display mode
                        // decodes from those bytes; a larger body is decoded from the stream for
                        // each mode and its bytes are not cached.
                        if (iStream.length() < 500 * 1024) {
                            bodyBytes = iStream.toBytes();
                        }
                        List<Integer> displayModes = (List<Integer>) request.getTag(538182405);
                        // Without a display-mode list, as for a pre-download, nothing is decoded
                        // and no error is set; if every mode decodes to null, the result carries
                        // -3.
                        if (displayModes != null) {
                            for (int displayMode : displayModes) {
                                drawable = null;
                                if (bodyBytes != null && bodyBytes.length > 0) {
                                    drawable = imageDecoder.decode(new ImageStream(
                                            bodyBytes), request.getRequestUrl(), displayMode);
                                } else {
                                    drawable = imageDecoder.decode(new ImageStream(
                                            iStream), request.getRequestUrl(), displayMode);
                                }
                                if (drawable != null) {
                                    drawables.put(displayMode, drawable);
                                }
                            }
                            if (drawables.size() == 0) {
                                result.errorCode = -3;
                                result.errorMessage = "image decode error";
                                DoraemonLog.e("ImageMagicianImpl", "ImageMagician "
                                        + " url " + request.getRequestUrl() + " decode error !");
                            }
                        }
                    } catch (OutOfMemoryError ex) {
                        notifyError(-1,
                                "Decode OutOfMemoryError\t url: " + url 
                                + "\t\n", url,
                                downloadingViews.get(url));
                        throw ex;
                    } finally {
                        // The stream is always closed; close errors are only printed.
                        if (iStream != null) {
                            try {
                                iStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            iStream = null;
                        }
                    }
                }
                result.bodyBytes = bodyBytes;
                result.drawables = drawables;
            }
            // A success with a body is sent with the success message code even when decoding
            // failed; a success without a body or a failure uses the other code with no drawables
            // or bytes.
            if (success) {
                if (response.getResponseBody() != null) {
                    downlaodMsg.what = 6553;
                } else {
                    downlaodMsg.what = 8208;
                    result.drawables = null;
                    result.bodyBytes = null;
                    result.errorMessage = "response body is null !";
                }
            } else {
                downlaodMsg.what = 8208;
                result.drawables = null;
                result.bodyBytes = null;
                // Only status 401 gets its own error code; every other failure is reported by
                // ResultHandler as -2.
                if(response.getStatusCode() == 401){
                    result.errorCode = -4;
                }
                result.errorMessage = response.getErrorDescription();
            }
            result.url = request.getRequestUrl();
            downlaodMsg.obj = result;
            mainHandler.sendMessage(downlaodMsg);
        }

        @Override
        public void onRequestStarted(final Request request) {
            // Listeners get state 2 on the UI thread for the views waiting on the cache key.
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyImageProcess(request.getCacheKey(), 
                            2
                            , 0);
                }
            });
        }

        @Override
        public void onProgressChange(final Request request, final long totalSize, final long downloadSize) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Percent done, computed in float: 250 of 1000 bytes gives 25.
                    int progress = (int) ((float) (downloadSize * 100) / totalSize);
                    notifyDownloadProgress(request, progress);
                }
            });
        }
    }
    
    /**
     * Forwards memory cache events to listeners. onOverflow reports an overflow only when
     * collectLeaks finds an activity still holding images; the other callbacks become process
     * states 4 to 7 with no view.
     */
    class MemoryEventBridge implements ConversationEventListener {

        @Override
        public void onOverflow(long maxSize ,long currentSize) {
            // collectLeaks both unbinds stray views and names activities that still hold images,
            // so an overflow also triggers this cleanup.
            String[] array = collectLeaks();
            if(array != null && array.length > 0) {
                notifyOverflow(maxSize, currentSize, array);
            }
        }

        @Override
        public void onPut(String url ,long size) {
            // Each memory cache event becomes a process state with a null view: put 4, hit 5,
            // evicted 6, trimmed 7.
            notifyEvent(4, url, size);
        }

        @Override
        public void onHit(String url ,long size) {
            notifyEvent(5, url, size);
        }

        @Override
        public void onEvicted(String url ,long size) {
            notifyEvent(6, url, size);
        }

        @Override
        public void onTrimmed(String url ,long size) {
            notifyEvent(7, url, size);
        }
        
        private void notifyEvent(int event, String url , long size) {
            for (ImageEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.onImageProcessListener(event, null, url , size);
                }
            }
        }

        private void notifyOverflow(long maxSize ,long currentSize , String[] activitys) {
            for (ImageEventListener listener : eventListeners) {
                if (listener != null) {
                    listener.onMemoryOverflow(maxSize, currentSize, activitys);
                }
            }
        }
    }

    /**
     * bindView installs one instance per list; it pauses the list's request group while scrolling
     * and resumes it once scrolling stops.
     */
    class ScrollListener extends ScrollListenerHooker.OnScrollHookListener {
        private long lastScrollTime = 0;
        private String name = null;
        /**
         * The resume task acts on the list key stored in name by the last throttled scroll.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.resumeGroupRequest();
            }
        };

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            long current = System.currentTimeMillis();
            // At most one pause per 50 ms; each pause moves the resume 100 ms ahead, so events at
            // 0, 30 and 60 ms pause at 0 and 60 and resume at 160 ms if no more arrive.
            if (current - lastScrollTime > 50) {
                name = listKey(view);
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                request.addReqest2Group(name);
                request.pauseGroupRequset();
                mainHandler.removeCallbacks(runnable);
                lastScrollTime = current;
                mainHandler.postDelayed(runnable, 100);
            }
            // super is still called for every event, including throttled ones.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }
    }
}
