package ag.bot.aris;

import org.junit.After;
import org.junit.Test;

import java.util.function.Supplier;

import stubs.SonosSpeaker;

import static org.junit.Assert.assertEquals;

/** The page finds the Sonos stand-in by SSDP and drives it on its port 1400. */
public class NetSonosTest extends AppTestBase {
    private SonosSpeaker speaker;

    @After
    public void stopSpeaker() {
        if (speaker != null) speaker.stop();
    }

    @Test
    public void pageDiscoversAndDrivesTheSpeaker() throws Exception {
        openMain();
        speaker = SonosSpeaker.start(0, 1400);
        prop("aris.ssdp.address", "127.0.0.1:" + speaker.ssdpPort());
        page.sonosInit(30);
        await("30", () -> "" + speaker.volume());
        page.sonosPlay("http://127.0.0.1/a.mp3?x=1&y=<2>");
        await("http://127.0.0.1/a.mp3?x=1&y=<2> PLAYING", () -> speaker.uri() + " " + speaker.state());
        page.sonosPause();
        await("PAUSED_PLAYBACK", speaker::state);
        page.sonosVolume(55);
        await("55", () -> "" + speaker.volume());
    }

    /** Waits up to 5 s for what the speaker reports. */
    private static void await(String want, Supplier<String> has) throws InterruptedException {
        waitFor(() -> want.equals(has.get()));
        assertEquals(want, has.get());
    }
}
