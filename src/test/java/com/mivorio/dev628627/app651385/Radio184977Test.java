package com.mivorio.dev628627.app651385;

/** Radio184977's jobs (RadioScreenJobs): Radio184977MetadataCallback titles the asset's dialog with the track's own title; the tags fill the rest. */
public class Radio184977Test extends RadioScreenJobs<Radio184977> {
    public Radio184977Test() {
        super(Radio184977.class, Radio184977_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
