package galdadex.aghanicartoon.spactoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status. URIs that have no entry in the current map are
 * ignored, which includes entries lost when a load replaced the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // DOWNLOADING is not part of the if/else below; it then reaches the final return without
        // further effect.
        if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cacheMap.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH");
                this.service.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }

        if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cacheMap.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH");
                // The downloaded flag is what enqueueDownload and deleteCachedFile check, so it is
                // set together with the status.
                this.service.cacheMap.setDownloaded(fromUri, true);
                this.service.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        }
        else {
            if(!"galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
                    if(fromUri == null || fromUri.length() <= 0 || !this.service.cacheMap.hasItem(fromUri)) {
                    } else {
                        this.service.cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.ERROR_MESSAGE");
                        if(errorMessage == null || errorMessage.length() <= 0) {
                            this.service.broadcastError();
                        } else {
                            // A non-empty error message is sent in the FILE extra of the error
                            // broadcast.
                            this.service.broadcastFileError(errorMessage);
                        }
                    }
                }

                return;
            }

            String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cacheMap.hasItem(fromUri)) {
            } else {
                // A cancelled download only changes status; no AudioCache broadcast is sent for
                // it.
                this.service.cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        }

        return;
    }
}
