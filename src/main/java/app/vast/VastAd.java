/*
 * Parses a VAST XML string once, in the constructor, into final fields: the media file URL, click
 * and tracking URLs, offsets in seconds and descriptive text. Each field getter walks the document
 * again from Ad through getInLine, then getCreatives, then getLinear or getCompanion, and reports
 * problems to the shared errorHandler. setErrorCode keeps only the first code it gets, so the
 * order of the constructor's assignments decides which error is recorded, and parse and version
 * errors come first. Static helpers expand and strip [MACRO] placeholders in tracking URLs and
 * turn ad type names into AdType values.
 */
package app.vast;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.xml.VastDocument;
import app.xml.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class VastAd {
  //  Tipi di annuncio
  @VisibleForTesting
  public enum AdType {
    VAST, MRAID
  }

  // Macro sostituibili nelle URL di tracciamento
  @VisibleForTesting
  public enum VastMacro {
    TIMESPENTVIEWING, ERRORCODE
  }

  @VisibleForTesting
  public enum TrackingEvent {
    PAUSE, SKIP, COMPLETE, PROGRESS
  }


  // anonymous subclass of list (Creo una sottoclasse anonima di list che mi da la
  // possibilità di aggiungerci degli elementi)
  @VisibleForTesting
  static final ArrayList<AdType> supportedAdTypes = new ArrayList<AdType>() {{
    // parseAdType accepts only the types in this list, so an AdType left out here is rejected as
    // unknown.
    add(AdType.VAST);
    add(AdType.MRAID);
  }};


  public final String mediaFileUrl;
  public final String iconClickThrough; // Icons/Icon
  public final String clickThrough;
  public final String companionClickThrough;
  public final String iframeResource;
  /**
   * The number of seconds in the offset of the first progress Tracking, or -1 when there is none
   * or it does not parse as a time.
   */
  public final int progressOffset;    // Tracking/event="progress"
  /**
   * The number of seconds in the Linear's skipOffset attribute, or -1 when it is missing or is not
   * a time, such as a percentage.
   */
  public final int skipOffset;        // linear/skipOffset
  //  altri field elaborati dalla nostra logica
  public VastErrorHandler errorHandler = new VastErrorHandler();   // Handler (oggetto gestore degli errori)
  public final String adTitle;
  public final String advertiser;
  public final String description;
  public final String error;
  public final String impression;
  /**
   * These four tracking fields hold null, not "", when the Linear has no Tracking with the
   * matching event.
   */
  public final String pauseTracking;
  public final String skipTracking;
  public final String completeTracking;
  public final String progressTracking;
  public final String clickTracking;
  public final String companionClickTracking;
  public final String companionTracking;


  // analizza l'xml (src) del codice vast e ne estrae i campi
  public VastAd(String src) {
    //  documento vast ottenuto dal src della richiesta
    VastDocument vastDocument = parseDocument(src);
    // errorHandler is set by a field initializer, so it already exists when parseDocument runs
    // above. mediaFileUrl is extracted first, so its error codes are the next ones that can be
    // kept after any parse or version error.
    mediaFileUrl = getMediaFileUrl(vastDocument);
    iconClickThrough = getIconClickThrough(vastDocument);
    clickThrough = getClickThrough(vastDocument);
    companionClickThrough = getCompanionClickThrough(vastDocument);
    iframeResource = getIframeResource(vastDocument);
    progressOffset = getProgressOffset(vastDocument);
    skipOffset = getSkipOffset(vastDocument);
    adTitle = getAdTitle(vastDocument);
    advertiser = getAdvertiser(vastDocument);
    description = getDescription(vastDocument);
    error = getError(vastDocument);
    impression = getImpression(vastDocument);
    pauseTracking = getTrackingUrl(vastDocument, TrackingEvent.PAUSE);
    skipTracking = getTrackingUrl(vastDocument, TrackingEvent.SKIP);
    completeTracking = getTrackingUrl(vastDocument, TrackingEvent.COMPLETE);
    progressTracking = getTrackingUrl(vastDocument, TrackingEvent.PROGRESS);
    clickTracking = getClickTracking(vastDocument);
    companionClickTracking = getCompanionClickTracking(vastDocument);
    companionTracking = getCompanionTracking(vastDocument);
    init();
  }

  //  Rimuove dalla URL tutte le macro [..] che non sono macro conosciute
  public static String stripUnknownMacros(String url) {
    // Null or empty input is returned as is. The lazy pattern matches each shortest bracketed span
    // with at least one character. The matcher scans the original string while url is rewritten,
    // so every copy of an unknown key is removed: "a?e=[ERRORCODE]&x=[FOO]" becomes
    // "a?e=[ERRORCODE]&x=".
    if (!TextUtils.isEmpty(url)) {
      Pattern pattern = Pattern.compile("\\[.+?]");
      Matcher matcher = pattern.matcher(url);
      while (matcher.find()) {
        String key = matcher.group();
        List<String> reservedMacros = getMacroKeys();
        if (!reservedMacros.contains(key)) {
          url = url.replace(key, "");
        }
      }
    }
    return url;
  }

  private VastDocument parseDocument(final String src) {
    VastDocument document = new VastDocument(src);
    // Only the NONE status goes on to the version check; each other status maps to one error code.
    // The document is returned in every case, and the getters still run over it.
    switch (document.getStatus()) {
      case NONE:
        boolean vastVersionValid = isVastVersionValid(document);
        if (!vastVersionValid) {
          errorHandler.setErrorCode(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED);
        }
        break;
      case PARSE_CONFIGURATION_EXCEPTION:
        // errore di configurazione del parser
        errorHandler.setErrorCode(VastErrorCode.XML_PARSING_ERROR);
        break;
      case SAX_EXCEPTION:
        // vast schema validation error
        errorHandler.setErrorCode(VastErrorCode.VAST_SCHEMA_VALIDATION_ERROR);
        break;
      default:
        errorHandler.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
    }
    return document;
  }

  //  Controlla che il documento sia di versione corretta
  private boolean isVastVersionValid(VastDocument document) {
    List<XmlNode> vastElements = document.selectNodes("VAST");
    if (!vastElements.isEmpty()) {
      XmlNode vastNode = vastElements.get(0);
      String vastVersion = vastNode.getAttribute("version");
      // Only the exact string "3.0" passes; "3" or a missing version attribute returns false.
      return "3.0".equals(vastVersion);
    } else {
      // se l'xml non presenta elementi VAST non è un documento vast
      errorHandler.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
    }
    // When there is no VAST element, UNDEFINED_ERROR is set first, so the VERSION_NOT_SUPPORTED
    // that parseDocument sets afterwards is not kept.
    return false;
  }

  // Restituisce l'unico elemento InLine dell'unico Ad, altrimenti null
  @Nullable
  private XmlNode getInLine(VastDocument document) {
    // Zero or several Ad elements, or an Ad without InLine, fall through to NO_ADS below. Several
    // InLine children set WRAPPER_LIMIT_REACHED first, so the later NO_ADS call is ignored. On
    // success no code is set.
    List<XmlNode> ads = document.selectNodes("VAST/Ad");
    if (ads.size() == 1) {
      XmlNode adElement = ads.get(0);
      List<XmlNode> inlineElements = adElement.selectChildren("InLine");
      if (!inlineElements.isEmpty()) {
        if (inlineElements.size() == 1) {
          return inlineElements.get(0);
        } else {
          // più di un InLine ---> Wrapper limit reached
          errorHandler.setErrorCode(VastErrorCode.WRAPPER_LIMIT_REACHED);
        }
      }
    }
    // in tutti gli altri casi non abbiamo un InLine valido
    errorHandler.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    return null;
  }

  //  Raggruppamento di errori comuni per le funzioni getLinear() e getCompanion()
  private List<XmlNode> getCreatives(VastDocument document) {
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      // An empty list is returned instead of null, so the loops in getLinear and getCompanion run
      // zero times when there are no creatives.
      List<XmlNode> creatives = inLine.selectChildren("Creatives/Creative");
      if (!creatives.isEmpty()) {
        return creatives;
      }
    }
    // nessuna creatività trovata
    errorHandler.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    // nel caso non rientriamo nel caso delle creatività restituiamo una lista vuota
    return new ArrayList<>();
  }

  private String getError(VastDocument document) {
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      List<XmlNode> errorElements = inLine.selectChildren("Error");
      if (!errorElements.isEmpty()) {
        return errorElements.get(0).getText();
      }
    }
    return "";
  }

  // prelievo title
  private String getAdTitle(VastDocument document) {
    String adTitle = "";
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      List<XmlNode> adTitleElements = inLine.selectChildren("AdTitle");
      if (!adTitleElements.isEmpty()) {
        adTitle = adTitleElements.get(0).getText();
      }
    }
    // getText can return null, so TextUtils.isEmpty turns both null and empty into ""; getError
    // and getImpression return the first element's text unchanged.
    return TextUtils.isEmpty(adTitle) ? "" : adTitle;
  }

  //  Prelievo description
  private String getDescription(VastDocument document) {
    String description = "";
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      List<XmlNode> descriptionElements = inLine.selectChildren("Description");
      if (!descriptionElements.isEmpty()) {
        description = descriptionElements.get(0).getText();
      }
    }
    return TextUtils.isEmpty(description) ? "" : description;
  }

  //  Prelievo advertiser
  private String getAdvertiser(VastDocument document) {
    String advertiser = "";
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      List<XmlNode> advertiserElements = inLine.selectChildren("Advertiser");
      if (!advertiserElements.isEmpty()) {
        advertiser = advertiserElements.get(0).getText();
      }
    }
    return TextUtils.isEmpty(advertiser) ? "" : advertiser;
  }

  //  Prelievo impression
  private String getImpression(VastDocument document) {
    XmlNode inLine = getInLine(document);
    if (inLine != null) {
      List<XmlNode> impressionElements = inLine.selectChildren("Impression");
      if (!impressionElements.isEmpty()) {
        return impressionElements.get(0).getText();
      }
    }
    return "";
  }

  //  prelievo click tracking
  private String getClickTracking(VastDocument document) {
    XmlNode linear = getLinear(document);
    if (linear != null) {
      // getChildText gives the first match's direct text untrimmed, or null when
      // VideoClicks/ClickTracking is absent.
      return linear.getChildText("VideoClicks/ClickTracking");
    }
    return "";
  }

  //  Companion ads
  @Nullable
  private XmlNode getCompanion(VastDocument document) {
    List<XmlNode> creatives = getCreatives(document);
    // Creatives are scanned in order, and the first one with CompanionAds decides the result. Its
    // first Companion is returned. If it has no Companion, GENERAL_COMPANIONADS_ERROR is set and
    // later creatives are not tried. When no creative has CompanionAds, the result is null and no
    // companion error is set.
    for (XmlNode creative : creatives) {
      List<XmlNode> companionAdsElements = creative.selectChildren("CompanionAds");
      if (!companionAdsElements.isEmpty()) {
        List<XmlNode> companionElements = companionAdsElements.get(0).selectChildren("Companion");
        if (!companionElements.isEmpty()) {
          return companionElements.get(0);
        } else {
          // manca l'elemento Companion
          errorHandler.setErrorCode(VastErrorCode.GENERAL_COMPANIONADS_ERROR);
          break;
        }
      }
    }
    return null;
  }

  //  Prelievo di companion click through
  private String getCompanionClickThrough(VastDocument document) {
    XmlNode companion = getCompanion(document);
    if (companion != null) {
      return companion.getChildText("CompanionClickThrough");
    }
    return "";
  }

  //  Prelievo di companion click tracking
  private String getCompanionClickTracking(VastDocument document) {
    XmlNode companion = getCompanion(document);
    if (companion != null) {
      return companion.getChildText("CompanionClickTracking");
    }
    return "";
  }

  //  Prelievo di companion tracking
  private String getCompanionTracking(VastDocument document) {
    XmlNode companion = getCompanion(document);
    if (companion != null) {
      // Only the first Tracking is used, whatever its event attribute.
      List<XmlNode> trackingList = companion.selectChildren("TrackingEvents/Tracking");
      if (!trackingList.isEmpty()) {
        return trackingList.get(0).getText();
      }
    }
    return "";
  }

  //  Prelievo di iframe resources
  private String getIframeResource(VastDocument document) {
    XmlNode companion = getCompanion(document);
    if (companion != null) {
      return companion.getChildText("IFrameResource");
    }
    return "";
  }

  //  Linear
  @Nullable
  private XmlNode getLinear(VastDocument document) {
    List<XmlNode> creatives = getCreatives(document);
    for (XmlNode creative : creatives) {
      // Only a Creative with sequence="1" counts, and the first such creative decides the result:
      // its first Linear is returned, or GENERAL_LINEAR_ERROR is set and the loop ends.
      String sequence = creative.getAttribute("sequence");
      if ("1".equals(sequence)) {
        List<XmlNode> linearElements = creative.selectChildren("Linear");
        if (!linearElements.isEmpty()) {
          return linearElements.get(0);
        } else {
          errorHandler.setErrorCode(VastErrorCode.GENERAL_LINEAR_ERROR);
          break;
        }
      }
    }
    // This line is reached whenever no Linear is returned, including when no creative has sequence
    // 1. After GENERAL_LINEAR_ERROR this code is ignored, because the first code set is the one
    // kept.
    errorHandler.setErrorCode(VastErrorCode.GENERAL_WRAPPER_ERROR);
    return null;
  }

  //  Prelievo click through
  private String getClickThrough(VastDocument document) {
    XmlNode linear = getLinear(document);
    String text = "";
    if (linear != null) {
      text = linear.getChildText("VideoClicks/ClickThrough");
    }
    return checkClickThrough(text);
  }

  /**
   * Returns its input unchanged, null included. An empty or null value only records NO_ADS, and
   * only if no earlier code exists.
   */
  private String checkClickThrough(String s) {
    if (TextUtils.isEmpty(s)) {
      errorHandler.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return s;
  }

  private String getIconClickThrough(VastDocument document) {
    String iconUrl = "";
    XmlNode linear = getLinear(document);
    if (linear != null) {
      List<XmlNode> iconNodes = linear.selectChildren("Icons/Icon");
      if (!iconNodes.isEmpty()) {
        // Only the first Icon is read, and an empty click-through on it goes through the same
        // error check as the Linear's.
        iconUrl = iconNodes.get(0).getChildText("IconClicks/IconClickThrough");
        return checkClickThrough(iconUrl);
      }
    }
    // Icons are optional: without them the value is "" and no error is set.
    return iconUrl;
  }

  //  Ritorna l'url del tag tracking associato al tipo dato se viene trovato
  private String getTrackingUrl(VastDocument document, TrackingEvent event) {
    XmlNode linear = getLinear(document);
    if (linear != null) {
      List<XmlNode> trackings = linear.selectChildren("TrackingEvents/Tracking");
      for (XmlNode tracking : trackings) {
        // il nome dell'evento è confrontato in minuscolo
        //noinspection ConstantConditions
        if (event.toString().toLowerCase(Locale.ROOT).equals(tracking.getAttribute("event"))) {
          return tracking.getText();
        }
      }
    }
    return null;
  }

  // Sostituisce la macro nella URL con il valore dato e rimuove le macro sconosciute
  public static String replaceMacro(VastMacro macro, String url, String value) {
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(value)) {
      // Both url and value must be non-empty; otherwise url comes back untouched, with unknown
      // macros still in it. For example, with ERRORCODE, "t?c=[ERRORCODE]&s=[X]" and "303", every
      // "[ERRORCODE]" becomes 303 and stripping then gives "t?c=303&s=".
      url = url.replace(toMacroKey(macro), value);
      return stripUnknownMacros(url);
    }
    return url;
  }

  // Rappresenta una macro in una URL del tipo[macro-name]
  private static String toMacroKey(VastMacro macro) {
    // The key uses the enum's constant name, so ERRORCODE becomes "[ERRORCODE]".
    return "[" + macro.toString() + "]";
  }

  // JSONException viene lanciata senza essere dichiarata
  public static AdType parseAdType(String adType) {
    try {
      try {
        // valueOf needs the exact constant name, so "vast" fails, and its IllegalArgumentException
        // is turned into a JSONException. That JSONException and the one from the list check both
        // reach the outer catch, which rethrows them through sneakyThrow. Callers therefore
        // receive the checked JSONException even though the signature declares none.
        AdType type = AdType.valueOf(adType);
        if (!VastAd.supportedAdTypes.contains(type)) {
          throw new JSONException("Unknown adType " + adType + ".");
        }
        return type;
      } catch (IllegalArgumentException ignored) {
        throw new JSONException("Unknown adType " + adType + ".");
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns; the throw keyword only lets the compiler see that the method
      // ends here.
      throw sneakyThrow(thrown);
    }
  }

  // Converte un offset HH:mm:ss in secondi, -1 se assente
  @VisibleForTesting
  static int parseOffsetSeconds(String offset) {
    // The result stays -1 on every failure path, including null or empty input and unparseable
    // text.
    int seconds = -1;
    if (!TextUtils.isEmpty(offset)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // "00:01:30" gives 90. A percentage or other text gives -1.
        try {
          // ISO_LOCAL_TIME needs two-digit hours and minutes, makes seconds optional and drops
          // fractions, so "00:01" gives 60 and "00:00:05.500" gives 5.
          LocalTime localTime = LocalTime.parse(offset, DateTimeFormatter.ISO_LOCAL_TIME);
          return localTime.toSecondOfDay();
        } catch (DateTimeParseException e) {
          e.printStackTrace();
        }
      } else {
        // The formatter and the Calendar both use the default time zone, so the clock fields come
        // back as written: "01:02:03" gives 3600 + 120 + 3 = 3723.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        try {
          Date date = sdf.parse(offset);
          if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int secondes = calendar.get(Calendar.SECOND);
            return hour * 60 * 60 + minutes * 60 + secondes;
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
    return seconds;
  }

  private int getProgressOffset(VastDocument document) {
    int offset = -1;
    XmlNode linear = getLinear(document);
    if (linear != null) {
      List<XmlNode> trackings = linear.selectChildren("TrackingEvents/Tracking");
      for (XmlNode tracking : trackings) {
        // Only the first progress Tracking is used. A missing offset attribute gives null, which
        // parseOffsetSeconds maps to -1.
        if ("progress".equals(tracking.getAttribute("event"))) {
          String offsetString = tracking.getAttribute("offset");
          return parseOffsetSeconds(offsetString);
        }
      }
    }
    return offset;
  }

  private int getSkipOffset(VastDocument document) {
    int offset = -1;
    XmlNode linear = getLinear(document);
    if (linear != null) {
      String offsetString = linear.getAttribute("skipOffset");
      offset = parseOffsetSeconds(offsetString);
    }
    return offset;
  }

  // Determina l'URL del mediaFile VAST dato l'oggetto Linear
  // Se esiste il media file, restituisce la sua URL, se no ritorna vuoto
  private String getMediaFileUrl(VastDocument document) {
    String mediaFileUrl = "";
    XmlNode linear = getLinear(document);
    if (linear != null) {
      List<XmlNode> mediaFiles = linear.selectChildren("MediaFiles/MediaFile");
      // Only the first MediaFile is read, with no choice by type. With no MediaFile,
      // FILE_NOT_FOUND is set and the CANNOT_FIND_MEDIAFILE below is ignored. That code is kept
      // only when no earlier code exists, for example when the first MediaFile's text is empty.
      if (mediaFiles.isEmpty()) {
        errorHandler.setErrorCode(VastErrorCode.FILE_NOT_FOUND);
      } else {
        mediaFileUrl = mediaFiles.get(0).getText();
      }
    }
    if (TextUtils.isEmpty(mediaFileUrl)) {
      errorHandler.setErrorCode(VastErrorCode.CANNOT_FIND_MEDIAFILE);
    }
    return mediaFileUrl;
  }

  // Elenco delle chiavi [MACRO] conosciute
  private static List<String> getMacroKeys() {
    // A new list is built on each call, with one "[NAME]" per VastMacro constant. Adding a
    // constant therefore makes that macro survive stripUnknownMacros.
    List<String> macroKeys = new ArrayList<>();
    for (VastMacro macro : VastMacro.values()) {
      String key = toMacroKey(macro);
      macroKeys.add(key);
    }
    return macroKeys;
  }

  private void init() {}

  // Lancia un'eccezione controllata senza doverla dichiarare
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so it does nothing at runtime and the original Throwable is thrown
    // unchanged. T is inferred as RuntimeException at the call site, so the caller needs no throws
    // clause.
    throw (T) thrown;
  }
}
