package com.mivorio.dev628627.app651385;

/** Radio184986's jobs (RadioScreenJobs): the screen keeps the row's title and adds the file's tags. */
public class Radio184986Test extends RadioScreenJobs<Radio184986> {
    public Radio184986Test() {
        super(Radio184986.class, Radio184986_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
