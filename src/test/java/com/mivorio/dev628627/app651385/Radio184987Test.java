package com.mivorio.dev628627.app651385;

/** Radio184987's jobs (RadioScreenJobs): the tags replace the row's texts: no description beside them. */
public class Radio184987Test extends RadioScreenJobs<Radio184987> {
    public Radio184987Test() {
        super(Radio184987.class, Radio184987_PlaylistManager::readStatus, "Station Jingle", null);
    }
}
