/*
 * Keeps an audio download cache inside an Android service and answers cache queries by delegating
 * to a map held in the cache field. Downloads, cache saving and cache loading each run in a
 * separate service started with an intent. Three inner receivers catch those services' result
 * broadcasts, update the cache, and send matching AudioCache broadcasts to the rest of the app.
 * The pendingLoadFile, pendingSaveFile and queuedLoadFile fields link the steps. Switching caches
 * first saves the current file, and the saver's completion then starts the queued load.
 */
package com.mivorio.dev628627.app651385;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves clients two ways: bound clients call the public methods directly, and started clients
 * send action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheDownloadHelper {
   /**
    * Handles the AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts. Each branch acts only
    * when the broadcast names the file of the load now in flight.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            // Matching against pendingLoadFile drops results from a superseded load. If
            // loadCache("a") and then loadCache("b") run, a later LOADED for "a" is ignored.
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.currentFile = fileName;
               // The whole map is replaced by the parceled one, so the listener on the previous
               // map does not carry over and is attached again below.
               AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app651385.extra.AUDIO_CACHE");
               // Clears the queue entry if this load fulfilled it, so a later saver result does
               // not load the same file a second time.
               if(fileName.equals(AudioCacheService.this.queuedLoadFile)) {
                  AudioCacheService.this.queuedLoadFile = "";
               }

               // Same bridge as in onCreate: every status change becomes a STATUS_CHANGE broadcast
               // and then reaches the client listener, if one is set.
               AudioCacheService.this.cache.setListener(new CacheDownloadHelper.CacheListener() {
                  @Override
                  public final void onStatusChanged(String uri, CacheItem.CacheState state) {
                     AudioCacheService.this.broadcastStatusChange(uri, state);
                     if(AudioCacheService.this.listener != null) {
                        AudioCacheService.this.listener.onStatusChanged(uri, state);
                     }
                  }
               });
               // Clients are told about the new cache only after the listener is attached, so
               // status changes they cause are already reported.
               Intent loaded = new Intent();
               loaded.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.LOADED");
               loaded.addCategory("android.intent.category.DEFAULT");
               loaded.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
               AudioCacheService.this.sendBroadcast(loaded);
               // The in-flight markers are cleared last; until then, a second loadCache for the
               // same file is skipped.
               AudioCacheService.this.loading = false;
               AudioCacheService.this.pendingLoadFile = "";
            }
         }
         else if("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loading = false;
               AudioCacheService.this.pendingLoadFile = "";
            }
         }
         else if("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingLoadFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loading = false;
               AudioCacheService.this.pendingLoadFile = "";
            }
         }
      }
   }

   /**
    * Handles the AudioCacheSaver's results. Saved, cancelled and failed outcomes all end the save
    * and then start any load queued by switchCache, so a switch goes ahead even when the save did
    * not succeed.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               Intent saved = new Intent();
               saved.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.SAVED");
               saved.addCategory("android.intent.category.DEFAULT");
               saved.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
               AudioCacheService.this.sendBroadcast(saved);
               AudioCacheService.this.saving = false;
               AudioCacheService.this.pendingSaveFile = "";
               // Example: switchCache("b.dat") with currentFile "a.dat" sets the queue to "b.dat"
               // and saves "a.dat". When SAVED arrives here, loadCache("b.dat") starts the loader.
               if(AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                  AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                  // Also clears the entry when loadCache skipped it because the same file was
                  // already pending.
                  AudioCacheService.this.queuedLoadFile = "";
               }
            }
         }
         else if("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.saving = false;
               AudioCacheService.this.pendingSaveFile = "";
               // Cancelling the save still releases the queued load.
               if(AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                  AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                  AudioCacheService.this.queuedLoadFile = "";
               }
            }
         }
         else if("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.saving = false;
               AudioCacheService.this.pendingSaveFile = "";
               // A save error likewise releases the queued load after the error broadcast.
               if(AudioCacheService.this.queuedLoadFile != null && AudioCacheService.this.queuedLoadFile.length() > 0) {
                  AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
                  AudioCacheService.this.queuedLoadFile = "";
               }
            }
         }
      }
   }

   /**
    * Handles the FileDownloader's broadcasts. A broadcast is processed only when its source uri is
    * non-empty and already has an entry in the cache.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
            // The receivers are unregistered in onDestroy before cache is set to null, so the
            // cache is non-null whenever this runs.
            if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
               String path = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.TO_PATH");
               // The status change reaches the cache listener as usual, and the DOWNLOADING
               // broadcast below also passes along the target path.
               AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
               Intent downloading = new Intent();
               downloading.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.DOWNLOADING");
               downloading.addCategory("android.intent.category.DEFAULT");
               downloading.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
               downloading.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", path);
               AudioCacheService.this.sendBroadcast(downloading);
            }
         }

         // A separate if, not an else-if, so after a DOWNLOADING action this chain is checked
         // again; it matches nothing for that action.
         if("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
               String path = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.TO_PATH");
               // The downloaded flag is recorded before the status changes to DOWNLOADED, so the
               // item is already marked downloaded when that status is set.
               AudioCacheService.this.cache.setDownloaded(uri, true);
               AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
               // The autoplay flag given to the download in download() comes back here and is
               // passed through to clients unchanged.
               boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
               Intent downloaded = new Intent();
               downloaded.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.DOWNLOADED");
               downloaded.addCategory("android.intent.category.DEFAULT");
               downloaded.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
               downloaded.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", path);
               downloaded.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", autoplay);
               AudioCacheService.this.sendBroadcast(downloaded);
            }
         }
         else if("com.mivorio.dev628627.app651385.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
               AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            }
         }
         else if("com.mivorio.dev628627.app651385.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
               AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
               // A non-empty downloader message is sent under the FILE extra; without one, the
               // generic error with an empty FILE is sent.
               String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  Intent error = new Intent();
                  error.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.ERROR");
                  error.addCategory("android.intent.category.DEFAULT");
                  error.putExtra("com.mivorio.dev628627.app651385.extra.FILE", errorMessage);
                  AudioCacheService.this.sendBroadcast(error);
               }
               else {
                  AudioCacheService.this.broadcastError();
               }
            }
         }
      }
   }

   /**
    * Optional client callback set through setListener; it is called after each STATUS_CHANGE
    * broadcast.
    */
   private CacheDownloadHelper.CacheListener listener;
   /**
    * Backing map for all cache queries. It is replaced on each successful load and set to null in
    * onDestroy, so the delegating methods check for null first.
    */
   private CacheDownloadHelper cache;
   /**
    * Cache file last loaded successfully; empty means none. It is saved in onDestroy and is the
    * file switchCache saves before switching.
    */
   private String currentFile = "";
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * True from loadCache until the loader's result for that file arrives.
    */
   private boolean loading;
   private FileDownloaderReceiver downloaderReceiver;
   private final Handler handler = new Handler();
   /**
    * File whose load is in flight, or empty when idle. It is null until onCreate sets it.
    */
   private String pendingLoadFile;
   /**
    * File whose save is in flight, or empty when idle. It stops a repeat save of the same file.
    */
   private String pendingSaveFile;
   /**
    * Load waiting for the current save to finish; empty when none is waiting.
    */
   private String queuedLoadFile = "";
   private AudioCacheSaverReceiver saverReceiver;
   private boolean saving;

   /**
    * A map exists from construction, so the delegating methods work even before onCreate.
    */
   public AudioCacheService() {
      super();
      this.cache = new AudioCacheMap();
   }

   /**
    * Starts AudioCacheSaver with the whole map as a parcelable extra. It does nothing for an empty
    * name, a missing cache, or a save of the same file already in flight.
    */
   private void startSave(String fileName) {
      if(fileName == null || fileName.length() <= 0) {
         return;
      }

      if(this.cache == null) {
         return;
      }

      if(fileName.equals(this.pendingSaveFile)) {
         return;
      }

      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The cast holds because cache is only ever assigned an AudioCacheMap in this class.
      intent.putExtra("com.mivorio.dev628627.app651385.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
      intent.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
      this.saving = true;
      // Marked pending before the service starts, so a second request for the same file in the
      // meantime is ignored.
      this.pendingSaveFile = fileName;
      this.startService(intent);
   }

   @Override
   public final CacheItem getItem(String uri) {
      // Fallbacks for a null cache: an empty item here, an empty string for paths and names, false
      // for the checks, and NONE for the status.
      return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
   }

   @Override
   public final String getCacheDirectory() {
      return this.cache != null ? this.cache.getCacheDirectory() : "";
   }

   @Override
   public final void setListener(CacheDownloadHelper.CacheListener listener) {
      this.listener = listener;
   }

   @Override
   public final void setProgress(String uri, int progress) {
      // The setters do nothing once onDestroy has set cache to null.
      if(this.cache != null) {
         this.cache.setProgress(uri, progress);
      }
   }

   @Override
   public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
      if(this.cache != null) {
         this.cache.setProgressAndStatus(uri, progress, state);
      }
   }

   @Override
   public final void setStatus(String uri, CacheItem.CacheState state) {
      if(this.cache != null) {
         this.cache.setStatus(uri, state);
      }
   }

   @Override
   public final void setFileName(String uri, String fileName) {
      if(this.cache != null) {
         this.cache.setFileName(uri, fileName);
      }
   }

   @Override
   public final void setDownloaded(String uri, boolean downloaded) {
      if(this.cache != null) {
         this.cache.setDownloaded(uri, downloaded);
      }
   }

   // Reports an already cached file unless overwrite is set; otherwise queues a download.
   public final boolean download(String uri, boolean overwrite, boolean autoplay) {
      // Returns false for a missing cache, a null or empty uri, or unavailable storage; otherwise
      // returns true.
      if(this.cache != null && uri != null && uri.length() > 0) {
         // The item's downloaded flag alone is not enough; the file must also still exist. A
         // flagged item whose file is gone falls through and is downloaded again.
         if(!overwrite && this.cache.isDownloaded(uri)) {
            String path = this.cache.getFilePath(uri);
            if(new File(path).exists()) {
               // The item is set to READY and ALREADY_IN_CACHE is broadcast, with autoplay
               // forwarded so the caller can start playback at once.
               this.cache.setStatus(uri, CacheItem.CacheState.READY);
               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
               intent.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", path);
               intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", autoplay);
               this.sendBroadcast(intent);
               return true;
            }
         }

         // When storage is unavailable, the item is left untouched and the method returns false.
         if(CachePreferences.isStorageAvailable()) {
            this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            // Creates the cache directory and any missing parents before the download writes into
            // it.
            new File(this.cache.getCacheDirectory()).mkdirs();
            String fileName = this.cache.createFileName(uri);
            // The generated name is stored on the item before getFilePath is read for the TO_PATH
            // extra.
            this.cache.setFileName(uri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", this.cache.getFilePath(uri));
            // Asks the downloader for audio content and lists text/html as an unacceptable
            // response type.
            intent.putExtra("com.mivorio.dev628627.app651385.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev628627.app651385.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            this.startService(intent);
            return true;
         }
      }

      return false;
   }

   /**
    * Generic failure broadcast; the FILE extra is an empty string.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev628627.app651385.extra.FILE", "");
      this.sendBroadcast(intent);
   }

   /**
    * The status is sent as the enum constant's name, for example "DOWNLOADING", so receivers
    * compare strings.
    */
   final void broadcastStatusChange(String uri, CacheItem.CacheState state) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev628627.app651385.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev628627.app651385.extra.FILE", uri);
      this.sendBroadcast(intent);
   }

   @Override
   public final boolean contains(String uri) {
      return this.cache != null ? this.cache.contains(uri) : false;
   }

   @Override
   public final boolean isDownloaded(String uri) {
      return this.cache != null ? this.cache.isDownloaded(uri) : false;
   }

   @Override
   public final CacheItem.CacheState getStatus(String uri) {
      return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheState.NONE;
   }

   @Override
   public final String getFilePath(String uri) {
      return this.cache != null ? this.cache.getFilePath(uri) : "";
   }

   @Override
   public final String getFileName(String uri) {
      return this.cache != null ? this.cache.getFileName(uri) : "";
   }

   @Override
   public final String createFileName(String uri) {
      return this.cache != null ? this.cache.createFileName(uri) : "";
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Hands clients a binder wrapping this instance, so bound clients call the public methods
      // directly.
      return new ServiceBinder<>(this);
   }

   @Override
   public void onCreate() {
      // Replaces a missing cache or the shared EMPTY map with a new map before the listener is
      // attached.
      if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
         this.cache = new AudioCacheMap();
      }

      this.cache.setListener(new CacheDownloadHelper.CacheListener() {
         @Override
         public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            AudioCacheService.this.broadcastStatusChange(uri, state);
            if(AudioCacheService.this.listener != null) {
               AudioCacheService.this.listener.onStatusChanged(uri, state);
            }
         }
      });
      // Each receiver is registered at most once; onDestroy unregisters it and sets the field back
      // to null.
      if(this.downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if(this.downloaderReceiver != null) {
            this.registerAppReceiver(this.downloaderReceiver, filter);
         }
      }

      if(this.saverReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheSaverReceiver();
         if(this.saverReceiver != null) {
            this.registerAppReceiver(this.saverReceiver, filter);
            // Registration resets the in-flight markers, so no earlier request is treated as still
            // pending.
            this.saving = false;
            this.pendingSaveFile = "";
         }
      }

      if(this.loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if(this.loaderReceiver != null) {
            this.registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.pendingLoadFile = "";
         }
      }
   }

   /**
    * On Android 13 and later, registers with RECEIVER_NOT_EXPORTED so other apps cannot deliver
    * these actions; earlier versions use the plain registration.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
      else {
         this.registerReceiver(receiver, filter);
      }
   }

   /**
    * Unregisters the receivers, starts a save of currentFile, and then drops the cache. The save
    * is started before cache becomes null because startSave needs it, and the saver's reply is no
    * longer received.
    */
   @Override
   public void onDestroy() {
      if(this.downloaderReceiver != null) {
         this.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.saving = false;
         // Resetting pendingSaveFile first means startSave below is not skipped as a duplicate.
         this.pendingSaveFile = "";
      }

      if(this.loaderReceiver != null) {
         this.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loading = false;
         this.pendingLoadFile = "";
      }

      this.startSave(this.currentFile);
      if(this.cache != null) {
         this.cache.setListener(null);
      }

      this.cache = null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Dispatches on the action. START and SET_ITEM do nothing here, and unknown actions are
      // ignored.
      String action = intent.getAction();
      if(!action.equals("com.mivorio.dev628627.app651385.AudioCache.action.START")) {
         if(action.equals("com.mivorio.dev628627.app651385.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            // Without a FILENAME extra, or with an empty one, the default cache file name is used
            // for both saving and loading.
            this.startSave(fileName == null || fileName.length() == 0 ? "com.mivorio.dev628627.app651385_cache.dat" : fileName);
         }
         else if(action.equals("com.mivorio.dev628627.app651385.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME");
            this.loadCache(fileName == null || fileName.length() == 0 ? "com.mivorio.dev628627.app651385_cache.dat" : fileName);
         }
         else if(!action.equals("com.mivorio.dev628627.app651385.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.mivorio.dev628627.app651385.AudioCache.action.DOWNLOAD")) {
               this.download(intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev628627.app651385.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false));
            }
            else if(action.equals("com.mivorio.dev628627.app651385.AudioCache.action.DELETE")) {
               this.deleteCachedFile(intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI"));
            }
         }
      }

      // After killing the service, the system does not recreate it unless new start requests are
      // pending.
      return START_NOT_STICKY;
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind when a client binds again.
      return true;
   }

   /**
    * Sends a CANCEL to FileDownloader only when the item is DOWNLOADING; the condition as written
    * excludes QUEUED items.
    */
   public final void cancelDownload(String uri) {
      if(this.cache != null && uri != null && uri.length() > 0) {
         CacheItem.CacheState state = this.cache.getStatus(uri);
         if(state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev628627.app651385.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
            this.startService(intent);
         }
      }
   }

   /**
    * Sent for a cancelled load or save, naming the cache file involved.
    */
   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
      this.sendBroadcast(intent);
   }

   /**
    * Returns false when the preconditions fail. Otherwise it returns true right away, before the
    * background delete reports its result.
    */
   public final boolean deleteCachedFile(final String uri) {
      boolean result = true;
      if(this.cache != null && uri != null && uri.length() > 0 && CachePreferences.isStorageAvailable() && this.cache.isDownloaded(uri)) {
         final String path = this.cache.getFilePath(uri);
         if(path != null && path.length() > 0) {
            if(new File(path).exists()) {
               // The file is removed in the background; the outcome is broadcast
               new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean deleted) {
                     // After a successful delete, the item is marked not downloaded and set to
                     // READY, and DELETED is broadcast with the uri and the former path.
                     if(deleted) {
                        AudioCacheService.this.setDownloaded(uri, false);
                        AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.DELETED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(intent);
                     }
                     else {
                        // The user-facing message is the string resource formatted with the file
                        // path; the uri goes in the FILE extra.
                        String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev628627.app651385.AudioCache.broadcast.ERROR");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.mivorio.dev628627.app651385.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(intent);
                     }
                  }
               }).execute(new String[]{path});
            }
            else {
               // The file is already gone, so only the record is reset, synchronously and without
               // a DELETED broadcast.
               this.cache.setDownloaded(uri, false);
               this.cache.setStatus(uri, CacheItem.CacheState.READY);
            }
         }
      }
      else {
         result = false;
      }

      return result;
   }

   final void loadCache(String fileName) {
      // Only a repeat of the file already in flight is skipped. A different file replaces
      // pendingLoadFile, so the earlier load's result is then ignored by the loader receiver.
      if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.pendingLoadFile)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
         this.loading = true;
         this.pendingLoadFile = fileName;
         this.startService(intent);
         // A direct load of the queued file removes it from the queue, so a finished save does not
         // load it a second time.
         if(fileName.equals(this.queuedLoadFile)) {
            this.queuedLoadFile = "";
         }
      }
   }

   // Saves the current cache first; the requested one is loaded once saving ends.
   public final void switchCache(String fileName) {
      if(fileName.length() <= 0) {
         return;
      }

      // With no cache file loaded yet there is nothing to save, so the requested file is loaded at
      // once.
      if(this.currentFile == null || this.currentFile.length() == 0) {
         this.loadCache(fileName);
         return;
      }

      // Example: currentFile "a.dat" and fileName "a.dat" clears any queued switch and does
      // nothing else. With "b.dat", the file is queued and "a.dat" is saved first.
      if(!fileName.equals(this.currentFile)) {
         this.queuedLoadFile = fileName;
         this.startSave(this.currentFile);
      }
      else {
         this.queuedLoadFile = "";
      }
   }
}
