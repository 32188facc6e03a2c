package galdadex.aghanicartoon.spactoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Any broadcast whose FILENAME differs from the service's
 * loadingFilename is ignored, including results for a load that has since been replaced.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            if(!"galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                if("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
                    // An error clears the loading state, so the same file can be requested again.
                    if(filename == null || !filename.equals(this.service.loadingFilename)) {
                    } else {
                        this.service.broadcastError();
                        this.service.loading = false;
                        this.service.loadingFilename = "";
                    }
                }
            }
            else {
                String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
                if(filename == null || !filename.equals(this.service.loadingFilename)) {
                } else {
                    this.service.broadcastCancelled(filename);
                    this.service.loading = false;
                    this.service.loadingFilename = "";
                }
            }
            return;
        }

        String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
        if(filename == null || !filename.equals(this.service.loadingFilename)) {
            return;
        }

        // The parceled map replaces the service's map outright; items changed since the request
        // was sent are not merged in.
        this.service.loadedFilename = filename;
        this.service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("galdadex.aghanicartoon.spactoon.extra.AUDIO_CACHE");
        if(filename.equals(this.service.pendingFilename)) {
            this.service.pendingFilename = "";
        }

        // The loaded map has no listener until this call; the listener set in onCreate stayed with
        // the old map.
        this.service.cacheMap.setListener(new LoaderCacheListener(this));
        this.service.broadcastLoaded(filename);
        this.service.loading = false;
        this.service.loadingFilename = "";
        return;
    }
}
