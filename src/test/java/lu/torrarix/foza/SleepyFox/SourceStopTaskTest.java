/*
 * Runs a SourceStopTask made for source 7 and expects 7 as the newest stopped id; the newest is
 * read because that static list is never cleared.
 */
package lu.torrarix.foza.SleepyFox;

import static org.junit.Assert.assertEquals;

import com.tencent.mobileqq.tritonaudio.webaudio.AudioNativeManager;

import java.util.List;

import org.junit.Test;

import qm_m.qm_a.qm_a.qm_b.qm_k.OooO0O0;

public class SourceStopTaskTest {
    @Test
    public void stopsTheSourceItWasMadeFor() {
        new SourceStopTask(new OooO0O0(), 7).run();
        List<Integer> stopped = AudioNativeManager.stoppedSources();
        assertEquals(Integer.valueOf(7), stopped.get(stopped.size() - 1));
    }
}
