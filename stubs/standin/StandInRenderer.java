/*
 * Stand-in for a DLNA media renderer (a TV or box on the LAN), a device no run has. It is a UPnP
 * MediaRenderer hosted by a jUPnP stack of its own (the same transports as the app's UPnP service),
 * with AVTransport, RenderingControl and ConnectionManager. It keeps what the app sent it, so a run
 * can read it.
 */
package standin;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

/**
 * A renderer that plays a URL as a clock: the position is the time since play started (or the
 * seek target plus the time since the seek), the duration is that of the HLS playlist the URL
 * serves (the sum of its #EXTINF, following the first variant of a master playlist; 0 when it
 * cannot be read). Stop ends playback and the clock.
 */
public class StandInRenderer {

    private static volatile StandInRenderer current;

    private final UpnpService upnpService;
    private final String name;

    /** Every action in the order it came: "SetAVTransportURI", "Seek 00:01:00", "SetVolume 40", ... */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    public volatile String uri;
    public volatile String metaData;
    public volatile int volume = 50;
    public volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    private volatile long durationSeconds;
    private volatile long startSeconds;
    private volatile long startedAt;

    private StandInRenderer(String name) throws Exception {
        this.name = name;
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnpService.startup();
        current = this;
        upnpService.getRegistry().addDevice(createDevice());
    }

    /**
     * Starts a renderer with this friendly name; it announces itself and answers searches on the
     * machine's network. Runs side by side on one machine see each other's renderers, so each run
     * gives its own a name of its own.
     */
    public static StandInRenderer start(String name) throws Exception {
        return new StandInRenderer(name);
    }

    public void stop() {
        upnpService.shutdown();
        current = null;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    private LocalDevice createDevice() throws Exception {
        LocalService<AVTransport> avTransport = new AnnotationLocalServiceBinder().read(AVTransport.class);
        avTransport.setManager(new DefaultServiceManager<>(avTransport, AVTransport.class));
        LocalService<RenderingControl> rendering = new AnnotationLocalServiceBinder().read(RenderingControl.class);
        rendering.setManager(new DefaultServiceManager<>(rendering, RenderingControl.class));
        LocalService<ConnectionManagerService> connections = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connections.setManager(new DefaultServiceManager<>(connections, ConnectionManagerService.class));
        // A UDN of its own each start, so renderers of runs side by side on one network stay apart.
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("standin"), new ModelDetails("StandInRenderer", "stand-in DLNA renderer", "1")),
                new LocalService[]{avTransport, rendering, connections});
    }

    /** Where playback is, in seconds. */
    public long elapsed() {
        if (state != TransportState.PLAYING) {
            return startSeconds;
        }
        long now = (System.currentTimeMillis() - startedAt) / 1000 + startSeconds;
        return durationSeconds > 0 ? Math.min(now, durationSeconds) : now;
    }

    /**
     * Reads the playlist at url as a player does: the first variant of a master, then the sum of
     * the segment durations.
     */
    private static long playlistSeconds(String url) {
        try {
            String text = read(url);
            if (text.contains("#EXT-X-STREAM-INF")) {
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        text = read(URI.create(url).resolve(line).toString());
                        break;
                    }
                }
            }
            double seconds = 0;
            for (String line : text.split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
            }
            return Math.round(seconds);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** AVTransport of instance 0: URI, play, seek (REL_TIME), stop and where playback is. */
    public static class AVTransport extends AbstractAVTransportService {

        private static StandInRenderer r() {
            return current;
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
            StandInRenderer r = r();
            r.actions.add("SetAVTransportURI");
            r.uri = currentURI;
            r.metaData = currentURIMetaData;
            r.durationSeconds = playlistSeconds(currentURI);
            // Like most renderers, it starts playing what it is given.
            r.startSeconds = 0;
            r.startedAt = System.currentTimeMillis();
            r.state = TransportState.PLAYING;
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            StandInRenderer r = r();
            return new MediaInfo(r.uri, r.metaData);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(r().state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            StandInRenderer r = r();
            return new PositionInfo(1, ModelUtil.toTimeString(r.durationSeconds), r.uri == null ? "" : r.uri,
                    ModelUtil.toTimeString(r.elapsed()), ModelUtil.toTimeString(r.elapsed()));
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new org.jupnp.support.model.StorageMedium[]{org.jupnp.support.model.StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            StandInRenderer r = r();
            r.actions.add("Stop");
            r.startSeconds = 0;
            r.state = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            StandInRenderer r = r();
            r.actions.add("Play");
            r.startSeconds = r.elapsed();
            r.startedAt = System.currentTimeMillis();
            r.state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            StandInRenderer r = r();
            r.actions.add("Pause");
            r.startSeconds = r.elapsed();
            r.state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
            throw new AVTransportException(711, "recording is not supported");
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            StandInRenderer r = r();
            r.actions.add("Seek " + target);
            r.startSeconds = ModelUtil.fromTimeString(target);
            r.startedAt = System.currentTimeMillis();
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return r().state == TransportState.PLAYING
                    ? new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek}
                    : new TransportAction[]{TransportAction.Play};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    /** RenderingControl of instance 0, master channel: volume 0–100 and mute. */
    public static class RenderingControl extends AbstractAudioRenderingControl {

        private volatile boolean mute;

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
            mute = desiredMute;
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(current.volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
            current.actions.add("SetVolume " + desiredVolume.getValue());
            current.volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s %s %d/%d s %s", name, state, elapsed(), durationSeconds, actions);
    }
}
