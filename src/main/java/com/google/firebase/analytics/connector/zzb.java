/*
 * Stateless singleton event handler, exposed as zzbsv, that forwards each event to
 * AnalyticsConnectorImpl.zza.
 */
package com.google.firebase.analytics.connector;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

final class zzb implements EventHandler {
  static final EventHandler zzbsv = new zzb();

  private zzb() {}

  @Override
  public final void handle(Event event) {
    AnalyticsConnectorImpl.zza(event);
  }
}
