package com.mivorio.dev628627.app651385;

/** Radio184981's jobs (RadioScreenJobs): MetadataInfoListener keeps the row's title and adds the file's tags. */
public class Radio184981Test extends RadioScreenJobs<Radio184981> {
    public Radio184981Test() {
        super(Radio184981.class, Radio184981_PlaylistManager::readStatus, "Station jingle", "Played from the app");
    }
}
