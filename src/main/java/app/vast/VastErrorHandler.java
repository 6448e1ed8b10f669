package app.vast;

import android.content.Context;

import app.nativevideo.EventTracker;
import app.util.AdLogger;

public class VastErrorHandler {
  // Indicates the reason for an error
  // occorrenza di errore
  private VastErrorCode errorCode = VastErrorCode.NONE;

  public static void sendErrorEvent(
      Context context, String errorTrackerUrl, VastErrorCode errorCode) {
    // The numeric code replaces [ERRORCODE] and other bracketed macros are stripped. An empty url
    // is passed on unchanged.
    String trackingUrl =
        VastAd.replaceMacro(
            VastAd.VastMacro.ERRORCODE, errorTrackerUrl, Integer.toString(errorCode.getCode()));
    new EventTracker().track(context, trackingUrl, EventTracker.EventType.ERROR);
  }

  public VastErrorCode getErrorCode() {
    return this.errorCode;
  }

  // assegna il codice di errore solo se non ne è già stato impostato uno
  public void setErrorCode(VastErrorCode errorCode) {
    // The first code wins. Later calls only log, so the order of checks in VastAd decides what is
    // reported.
    if (this.errorCode == VastErrorCode.NONE) {
      this.errorCode = errorCode;
      AdLogger.info("VAST Error Code: " + errorCode.getCode());
    } else {
      AdLogger.error("Already set VAST Error Code.");
    }
  }
}
