package com.mivorio.dev628627.app651385;

/** Radio184980's jobs (RadioScreenJobs): the tags title the asset's dialog. */
public class Radio184980Test extends RadioScreenJobs<Radio184980> {
    public Radio184980Test() {
        super(Radio184980.class, Radio184980_PlaylistManager::getStatus, "Station Jingle", "Played from the app");
    }
}
