package com.mivorio.dev628627.app651385;

/** Radio184976's jobs (RadioScreenJobs): Radio184976MetadataCallback titles the asset's dialog with the track's own title; the tags fill the rest. */
public class Radio184976Test extends RadioScreenJobs<Radio184976> {
    public Radio184976Test() {
        super(Radio184976.class, Radio184976_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
