package com.mivorio.dev628627.app651385;

/** Radio184983's jobs (RadioScreenJobs): Radio184983$16 keeps the row's title and adds the file's tags. */
public class Radio184983Test extends RadioScreenJobs<Radio184983> {
    public Radio184983Test() {
        super(Radio184983.class, Radio184983_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
