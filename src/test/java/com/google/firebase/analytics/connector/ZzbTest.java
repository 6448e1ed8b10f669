/*
 * Checks that an event handed to zzb.zzbsv.handle becomes, as the same object, the last entry of
 * AnalyticsConnectorImpl.handledEvents.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertSame;

import com.google.firebase.events.Event;

import org.junit.Test;

public class ZzbTest {
    @Test
    public void handleHandsTheEventToTheConnector() {
        Event<String> event = new Event<>(String.class, "purchase");
        zzb.zzbsv.handle(event);
        assertSame(event, AnalyticsConnectorImpl.handledEvents.get(AnalyticsConnectorImpl.handledEvents.size() - 1));
    }
}
