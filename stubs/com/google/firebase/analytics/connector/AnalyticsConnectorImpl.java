/*
 * Stand-in for Firebase's AnalyticsConnectorImpl, which the served Firebase libraries don't hold in a
 * form that fits. Only the member zzb calls: it keeps each event it is handed.
 */
package com.google.firebase.analytics.connector;

import com.google.firebase.events.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsConnectorImpl {
    static final List<Event<?>> handledEvents = new CopyOnWriteArrayList<>();

    static void zza(Event<?> event) {
        handledEvents.add(event);
    }
}
