package com.tencent.mobileqq.tritonaudio.webaudio;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for an outside native audio engine, which can't be had here. It only records
 * the sources it is asked to stop, so that a run can see them.
 */
public class AudioNativeManager {
    public static final List<Integer> stopped = new ArrayList<>();

    public static synchronized void stopSource(int sourceId) {
        stopped.add(sourceId);
    }

    public static synchronized List<Integer> stoppedSources() {
        return new ArrayList<>(stopped);
    }
}
