package com.mivorio.dev628627.app651385;

/** Radio184982's jobs (RadioScreenJobs): Radio184982$16 keeps the row's title and adds the file's tags. */
public class Radio184982Test extends RadioScreenJobs<Radio184982> {
    public Radio184982Test() {
        super(Radio184982.class, Radio184982_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
