/*
 * Stand-in for the DFGA analytics platform that OaidStatsReporter reaches by reflection (the real
 * platform uploads events to its server). It records each uploaded event in memory, in order.
 */
package com.wellevia.dfga.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DfgaPlatform {

    private static final DfgaPlatform INSTANCE = new DfgaPlatform();

    /** One uploaded event. */
    public static final class Event {
        public final int type;
        public final String name;
        public final Map<String, String> params;

        Event(int type, String name, Map<String, String> params) {
            this.type = type;
            this.name = name;
            this.params = params;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public static DfgaPlatform getInstance() {
        return INSTANCE;
    }

    public synchronized void uploadEvent(Context context, int type, String name, Map params) {
        events.add(new Event(type, name, new HashMap<String, String>(params)));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
