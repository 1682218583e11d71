/*
 * Runnable that, when run, stops the native audio source with the stored id; the source object
 * passed to its constructor is not kept.
 */
package lu.torrarix.foza.SleepyFox;

import com.tencent.mobileqq.tritonaudio.webaudio.AudioNativeManager;

import qm_m.qm_a.qm_a.qm_b.qm_k.OooO0O0;

public class SourceStopTask implements Runnable {
    public final int sourceId;

    public SourceStopTask(OooO0O0 source, int sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void run() {
        AudioNativeManager.stopSource(sourceId);
    }
}
