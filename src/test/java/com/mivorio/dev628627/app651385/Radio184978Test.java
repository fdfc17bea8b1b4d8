package com.mivorio.dev628627.app651385;

/** Radio184978's jobs (RadioScreenJobs): the screen titles the asset's dialog with the track's own title; the tags fill the rest. */
public class Radio184978Test extends RadioScreenJobs<Radio184978> {
    public Radio184978Test() {
        super(Radio184978.class, Radio184978_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
