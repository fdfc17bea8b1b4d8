package com.mivorio.dev628627.app651385;

/** Radio184974's jobs (RadioScreenJobs): the tags title the asset's dialog. */
public class Radio184974Test extends RadioScreenJobs<Radio184974> {
    public Radio184974Test() {
        super(Radio184974.class, Radio184974_PlaylistManager::getStatus, "Station Jingle", "Played from the app");
    }
}
