package com.fenranor.service.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

/**
 * The registry of the metrics of this runtime, published by the {@link MetricManager}.
 */
public class Metrics {

    /**
     * A single static registry for the runtime. Every metric registered here is reported by
     * MetricManager.
     */
    private static final MetricRegistry registry = new MetricRegistry();

    public static MetricRegistry getRegistry() {
        return registry;
    }

    /**
     * @return the counter registered under the name, registered first if there is none yet
     */
    public static Counter newCounter(String name) {
        // Calls with the same name share one counter. A name already used by a different metric
        // type makes the registry throw.
        return registry.counter(name);
    }

    /**
     * @return the meter registered under the name, registered first if there is none yet
     */
    public static Meter newMeter(String name) {
        return registry.meter(name);
    }
}
