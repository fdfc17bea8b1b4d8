package com.mivorio.dev628627.app651385;

/** Radio184979's jobs (RadioScreenJobs): Radio184979$16 titles the asset's dialog with the track's own title; the tags fill the rest. */
public class Radio184979Test extends RadioScreenJobs<Radio184979> {
    public Radio184979Test() {
        super(Radio184979.class, Radio184979_PlaylistManager::getStoredStatus, "Station jingle", "Played from the app");
    }
}
