package galdadex.aghanicartoon.spactoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the file named in savingFilename. All three outcomes clear
 * the saving state and then start any pending load, so a failed or cancelled save still switches
 * to the requested file.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            if(!"galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
                    if(filename == null || !filename.equals(this.service.savingFilename)) {
                    } else {
                        this.service.broadcastError();
                        this.service.saving = false;
                        this.service.savingFilename = "";
                        // loadCache already clears a matching pendingFilename; it is cleared again
                        // here in case loadCache returned early.
                        if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
                            this.service.loadCache(this.service.pendingFilename);
                            this.service.pendingFilename = "";
                        }
                    }
                }
            }
            else {
                String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
                if(filename == null || !filename.equals(this.service.savingFilename)) {
                } else {
                    this.service.broadcastCancelled(filename);
                    this.service.saving = false;
                    this.service.savingFilename = "";
                    if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
                        this.service.loadCache(this.service.pendingFilename);
                        this.service.pendingFilename = "";
                    }
                }
            }
            return;
        }

        String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
        // Results for a file other than the one being saved are dropped, and the pending load
        // stays queued.
        if(filename == null || !filename.equals(this.service.savingFilename)) {
            return;
        }

        this.service.broadcastSaved(filename);
        this.service.saving = false;
        this.service.savingFilename = "";
        if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
            this.service.loadCache(this.service.pendingFilename);
            this.service.pendingFilename = "";
        }

        return;
    }
}
