package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

/**
 * Tracks the configuration of one probe: it counts as collected once the probe's properties are
 * loaded.
 */
public class ConfigListener implements ConfigSource {

    private final ProbeConfig probeConfig;

    public ConfigListener(ProbeConfig probeConfig) {
        this.probeConfig = probeConfig;
    }

    public boolean isConfigCollected() {
        return !probeConfig.getProps().isEmpty();
    }
}
