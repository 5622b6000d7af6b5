package com.melvanix.pq.query.trends.derived;

import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.configs.ConfigSettingsParser;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A calculator, one or more of whose tasks require access to configuration
 * information. At this time will automatically load the PQ configuration and
 * make it available via the pqConfig field
 */
class PQConfigAwareBaseCalculator extends DefaultCalculator {
    private static final Logger LOG = Logger.getLogger(PQConfigAwareBaseCalculator.class);

    /**
     * Access the underlying configuration settings.
     */
    protected ConfigSettingsParser pqConfig = new ConfigSettingsParser("");

    /**
     * The standard deriveNewSection is overridden to allow for the PQ config to be
     * located and loaded. If this cant be done we will resort to defaults.
     */
    @Override
    protected CtdatParameterValues deriveNewSection(List<CtdatParameterValues> sources, String[] constants) {
        // We call dataSource to find the config name as all data should come from the
        // one config
        final CtdatParameterValues aSource = sources.get(0);
        // The config is reloaded for every section from the first source's recorder and session.
        try {
            final Properties configProps = dataSource.loadConfig(dataSource.findConfig(aSource.recorderName,
                    aSource.sessionID));
            // If loading fails, pqConfig is reset to defaults.
            pqConfig.readFrom(configProps);
        } catch (Exception e) {
            LOG.warn("Could not load PQ config, using defaults", e);
            pqConfig = new ConfigSettingsParser("");
        }
        return super.deriveNewSection(sources, constants);
    }
}
