/*
 * A static front door that passes public SDK calls to the one SdkController held in controller.
 * Event calls build an AbxEvent, give the controller a chance to show an in-app message for that
 * name, and then log the event. Property calls turn JSON into an ActionCheck that is capped at
 * maxPropertyKeys. History, deletion and background calls become typed commands handed to
 * controller.submit, while push and notification settings are written as DataEntry records and
 * read back from the config store. startController fills in the controller's executor, queues,
 * config store and domain repository, and most store readers catch NullPointerException and return
 * a fixed fallback so that they can run before that happens.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionNotifier;
import io.selvedex.sdk.component.BooleanNotifier;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.DeeplinkDispatcher;
import io.selvedex.sdk.component.DefaultInitializer;
import io.selvedex.sdk.component.EventDispatcher;
import io.selvedex.sdk.component.EventUploadConfig;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SessionState;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.SdkConfig;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreWrapper {
  /**
   * The shared controller that every method here delegates to. startController assigns its
   * executor, queues, stores and domain fields in place and does not replace the object itself.
   */
  private static SdkController controller = SdkController.getInstance();

  /**
   * The private constructor means the class is reached only through its static methods.
   */
  private CoreWrapper() { }

  /**
   * Turns caller attributes into an ActionCheck of property puts, counting the properties already
   * stored toward maxPropertyKeys. Example: with a limit of 100 and 98 stored properties, only the
   * first two keys the iterator yields are added, and the rest are dropped after one debug log.
   */
  private static ActionCheck toUserPropertyModel(JSONObject attributes) {
    ActionCheck actionCheck = new ActionCheck();
    EventProperties eventProperty = getCurrentUserPropertyModel();

    // The values are truncated and type-prefixed before counting starts. The parameter is
    // reassigned, so attributes.get(key) below reads the converted values and not the caller's.
    attributes = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(attributes), CommonUtils.FixType.PREFIX);
    Iterator<String> keys = attributes.keys();
    // The count starts at the number already stored, so a key that matches an existing property
    // still uses up one slot of the limit.
    int currentSize = eventProperty.properties.size();

    while (keys.hasNext()) {
      String key = keys.next();
      try {
        if (currentSize < SdkConfig.Instance.getInstance().maxPropertyKeys) {
          actionCheck.put(key, attributes.get(key));
          ++currentSize;
        } else {
          AbxLog.d(
              "UserProperties reaches MAX_PROPERTY_KEYS: "
                  + SdkConfig.Instance.getInstance().maxPropertyKeys, true);
          // The loop stops at the first key that would go over the limit, and no later key is
          // tried.
          break;
        }
      } catch (JSONException ex) {
        AbxLog.e(
            "updateLocalUserProperties Error: " + ex.toString(), true);
      }
    }
    return actionCheck;
  }
  /**
   * These four registration methods only append observers to lists held by process-wide
   * singletons. Nothing in this class removes an observer, so once registered it stays for the
   * life of that singleton.
   */
  public static void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
    EventDispatcher.InstanceHolder.getInstance().observers.add(observer);
  }
  public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer) {
    DeeplinkDispatcher.InstanceHolder.getInstance().observers.add(observer);
  }

  public static void addObserverToInAppMessageClickPostingObservable(
      IObserver<HashMap<String, Object>> observer) {
    ActionNotifier.SingletonHolder.getInstance().observers.add(observer);
  }

  public static void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
    BooleanNotifier.SingletonHolder.getInstance().observers.add(observer);
  }

  /**
   * Follows the same flow and cap as toUserPropertyModel, but stores each key under a fixed
   * prefix. For example, "name" is saved as "abxwalterci_name".
   */
  private static ActionCheck toCiPropertyModel(JSONObject attributes) {
    ActionCheck actionCheck = new ActionCheck();
    EventProperties eventProperty = getCurrentUserPropertyModel();

    attributes = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(attributes), CommonUtils.FixType.PREFIX);
    Iterator<String> keys = attributes.keys();
    int currentSize = eventProperty.properties.size();

    while (keys.hasNext()) {
      String key = keys.next();
      try {
        if (currentSize < SdkConfig.Instance.getInstance().maxPropertyKeys) {
          actionCheck.put("abxwalterci_" + key, attributes.get(key));
          ++currentSize;
        } else {
          AbxLog.d(
              "UserProperties reaches MAX_PROPERTY_KEYS: "
                  + SdkConfig.Instance.getInstance().maxPropertyKeys, true);
          break;
        }
      } catch (JSONException ex) {
        AbxLog.e(
            "updateLocalUserProperties Error: " + ex.toString(), true);
      }
    }
    return actionCheck;
  }

  /**
   * Uses the stored JSON array of notification ids as a seen-set. It returns true if id is already
   * present; otherwise it appends id, writes the array back and returns false. Example: with
   * "[3,7]" stored, id 7 gives true and nothing is written, while id 9 stores "[3,7,9]" and gives
   * false.
   */
  public static boolean checkDuplicatedNotification(int id) {
    JSONArray array = new JSONArray();
    String notificationString;
    try {
      notificationString =
          controller.getConfigStore().getString(
              DataKey.STRING_ABX_NOTIFICATION_ID, null);
    } catch (NullPointerException e) {
      // When the config store is not ready, the id is neither checked nor recorded.
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
    if (!CommonUtils.isNullOrEmpty(notificationString)) {
      try {
        array = new JSONArray(notificationString);
        for (int i = 0; i < array.length(); i++) {
          int nId = array.getInt(i);
          // The nId != 0 test means an id of 0 is never reported as a duplicate, even if a 0 was
          // stored earlier.
          if (nId != 0 && nId == id) {
            return true;
          }
        }
      } catch (JSONException e) {
        // When the stored text does not parse as an int array, the method returns false and
        // nothing is written.
        AbxLog.d("Invalid json array", true);
        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        return false;
      }
    }
    // At this point array holds the parsed ids, or is still empty when nothing was stored, so the
    // first call writes "[id]".
    array.put(id);
    controller.putDataRegistry(
        new DataEntry(
            DataKey.STRING_ABX_NOTIFICATION_ID,
            array.toString(),
            5,
            "com.igaworks.v2.core.push.PushController",
            true));
    return false;
  }

  public static void clearAllActionHistoryInLocalDB() {
    controller.submit(SdkController.CommandType.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
  }

  public static void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
    controller.submit(SdkController.CommandType.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
        completion);
  }

  /**
   * Queues one REMOVE operation for each property key stored at call time, so properties saved
   * later are left alone. If nothing is stored, an empty ActionCheck is still passed on.
   */
  public static void clearUserProperties() {
    EventProperties userPropertyModel = getCurrentUserPropertyModel();
    ActionCheck actionCheck = new ActionCheck();
    for (Map.Entry<String, Object> eachEntry :
        userPropertyModel.properties.entrySet()) {
      String key = eachEntry.getKey();
      actionCheck.operations.offer(
          new ActionCheck.PropertyOperation(ActionCheck.PropertyAction.REMOVE, key, null));
    }
    controller.saveUserPropertyWithoutEvent(actionCheck);
  }

  /**
   * The command is submitted only when isFirstOpenTriggered returns false. That happens when a
   * first-open id is stored and also when the store is not ready, and the same gate guards
   * deeplinkWithIntent.
   */
  public static void deeplink(Activity activity) {
    if (!isFirstOpenTriggered()) {
      controller.submit(SdkController.CommandType.DEEPLINK, activity);
    }
  }

  public static void deeplinkWithIntent(Intent intent) {
    if (!isFirstOpenTriggered()) {
      controller.submit(SdkController.CommandType.DEEPLINK_WITH_INTENT, intent);
    }
  }

  public static void deleteActionHistory(
      String sdkToken,
      String historyId,
      long timeStamp,
      Completion<Result<Empty>> completion) {
    controller.submit(
        SdkController.CommandType.DELETE_ACTION_HISTORY,
        sdkToken, historyId, timeStamp, completion);
  }

  public static void deleteAllActionHistory(
      String sdkToken,
      ActionHistoryIdType actionHistoryIdType,
      Completion<Result<Empty>> completion) {
    controller.submit(
        SdkController.CommandType.DELETE_ALL_ACTION_HISTORY,
        sdkToken, actionHistoryIdType, completion);
  }

  public static void deleteUserDataAndStopSDK(
      String userId,
      Runnable onSuccess,
      Runnable onFailure) {
    controller.submit(SdkController.CommandType.DELETE_USER_DATA_AND_STOP_SDK,
        userId, onSuccess, onFailure);
  }

  /**
   * Custom events are logged with type "custom" and both numeric arguments set to 0, after the
   * in-app message check for the same name.
   */
  public static void event(String eventName) {
    controller.showInAppMessage(eventName);
    AbxEvent event = new AbxEvent("custom", eventName, null, 0, 0);
    controller.logEvent(event);
  }

  /**
   * The attributes become a map through getMapFromJSONObject without the truncation or type
   * prefixing that user properties get.
   */
  public static void event(String eventName, JSONObject attributes) {
    controller.showInAppMessage(eventName);
    AbxEvent event =
        new AbxEvent("custom", eventName,
            CommonUtils.getMapFromJSONObject(attributes), 0, 0);
    controller.logEvent(event);
  }

  public static void fetchActionHistoryFromServer(
      String sdkToken, ActionHistoryIdType actionHistoryIdType,
      List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
    controller.submit(SdkController.CommandType.FETCH_ACTION_HISTORY_FROM_SERVER,
        sdkToken, actionHistoryIdType, actionTypes, completion);
  }
  public static void gdprForgetMe() {
    controller.gdprForgetMe();
  }

  /**
   * The stored long is cast to int, which keeps the low 32 bits, so a colour saved from an int
   * comes back unchanged. Example: 0xFF00FF00 is stored as -16711936 and casts back to the same
   * int. A result of -1 means no colour is stored, because setPushIconStyle never writes -1.
   */
  public static int getARGB() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_ARGB, -1);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return -1;
    }
    return (int) value;
  }

  /**
   * The command takes offset before count, which is the reverse of this method's parameter order,
   * so any handler must read them in that order.
   */
  public static void getActionHistory(
      int count, int offset,
      List<String> actionTypes,
      Completion<Result<List<ActionHistory>>> completion) {
    controller.submit(SdkController.CommandType.GET_ACTION_HISTORY, offset, count,
        actionTypes, completion);
  }

  public static void getAllActionHistory(List<String> actionTypes,
                                         Completion<Result<List<ActionHistory>>> completion) {
    controller.submit(SdkController.CommandType.GET_ALL_ACTION_HISTORY, actionTypes,
        completion);
  }

  public static EventProperties getCurrentUserPropertyModel() {
    return controller.getCurrentUserPropertyModel();
  }

  /**
   * Returns a copy of the decoded link with the abx_tid and abx_tracker_id pairs removed. It adds
   * is_used_abx_applink=true when isSelvedexUri accepts the link and the flag is not already
   * present. parsedUri is used only for lookups; every return is built from deepLinkUri. It
   * returns null when the config store has not been created yet.
   */
  public static Uri getDeeplinkUriExceptSelvedexParameter(Uri intentData) {
    try {
      DataRegistry eventStore = controller.getConfigStore();
      Uri parsedUri = Uri.parse(Uri.decode(intentData.toString()));
      if (parsedUri.toString().indexOf('#') != -1) {
        parsedUri = Uri.parse(parsedUri.toString().replaceAll("\\#", "%23"));
      }

      // deepLinkUri is plain decoded text, so the tracking parameters are cut out by string
      // replacement rather than by rebuilding a Uri.
      String deepLinkUri = Uri.decode(intentData.toString());
      final String abxTid = "abx_tid";
      final String abxTrackerId = "abx_tracker_id";
      final String isUsedAbxAppLink = "is_used_abx_applink";

      if (parsedUri != null && parsedUri.isHierarchical()) {
        //매개변수 abx_tid 체크로직
        if (parsedUri.getQueryParameter(abxTid) != null) {
          String parameter = abxTid + "=" + parsedUri.getQueryParameter(abxTid);
          String regex;
          if (parsedUri.getQuery().length() == parameter.length()) {
            regex = "?" + parameter;
          } else {
            if (deepLinkUri != null &&
                (deepLinkUri.length() - parameter.length() == deepLinkUri.indexOf(parameter))) {
              regex = "&" + parameter;
            } else {
              regex = parameter + "&";
            }
          }
          if (!CommonUtils.isNullOrEmpty(deepLinkUri)) {
            // Pattern.quote makes '?' and other special characters literal, and replaceFirst
            // removes only the first match.
            deepLinkUri = deepLinkUri.replaceFirst(Pattern.quote(regex), "");
          }
        } else {
          AbxLog.d("abx_tid doesn't exist", true);
        }

        //매개변수 abx_tracker_id 체크로직
        if (parsedUri.getQueryParameter(abxTrackerId) != null) {
          // The same removal rule is applied to abx_tracker_id, working on the string already
          // stripped of abx_tid while reading the query of the unchanged parsedUri.
          String parameter = abxTrackerId + "=" + parsedUri.getQueryParameter(abxTrackerId);
          String regex;
          if (parsedUri.getQuery().length() == parameter.length()) {
            regex = "?" + parameter;
          } else {
            if (deepLinkUri != null &&
                (deepLinkUri.length() - parameter.length() == deepLinkUri.indexOf(parameter))) {
              regex = "&" + parameter;
            } else {
              regex = parameter + "&";
            }
          }
          if (!CommonUtils.isNullOrEmpty(deepLinkUri)) {
            deepLinkUri = deepLinkUri.replaceFirst(Pattern.quote(regex), "");
          }
        } else {
          AbxLog.d("abx_tracker_id doesn't exist", true);
        }
        //Use Selvedex AppLink 체크로직
        String appKey = eventStore.getString(DataKey.STRING_APPKEY, null);
        // appendQueryParameter adds is_used_abx_applink=true with '?' or '&' as needed. This is
        // skipped when parsedUri already has the flag or nothing is left of deepLinkUri.
        if (ComponentUtils.isAppLink(parsedUri, appKey)) {
          if (!CommonUtils.isNullOrEmpty(deepLinkUri)) {
            if (parsedUri.getQueryParameter(isUsedAbxAppLink) == null) {
              deepLinkUri = Uri.parse(deepLinkUri)
                  .buildUpon().appendQueryParameter(isUsedAbxAppLink, "true").build().toString();
            }
          }
        }

        // Both branches return the same URI. The only difference is the error log, written when
        // neither parameter is present and the link is not recognised by isSelvedexUri.
        boolean isUsed = parsedUri.getQueryParameter(abxTid) == null &&
            parsedUri.getQueryParameter(abxTrackerId) == null;

        if (isUsed && !ComponentUtils.isAppLink(parsedUri, appKey)) {
          AbxLog.e(
              "Check Selvedex Parameters :: There is no Deeplink information in Activity!",
              true);
          return Uri.parse(deepLinkUri);
        } else {
          return Uri.parse(deepLinkUri);
        }
      } else {
        return Uri.parse(deepLinkUri);
      }
    } catch (NullPointerException e) {
      // Besides a missing config store, a null intentData also throws NullPointerException at its
      // toString call and ends up here with null.
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return null;
    }
  }

  /**
   * Like the other numeric push getters, this returns its fixed default both when the key is unset
   * and when the store is not ready, and casts the stored long to int.
   */
  public static int getImportance() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_IMPORTANCE, 0);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return 0;
    }
    return (int) value;
  }

  /**
   * Returns the stored name, or null after a debug log when the name is missing or the store is
   * not ready. getSmallIconName returns "" in those same cases.
   */
  public static String getLargeiconName() {
    String value;
    try {
      value =
          controller.getConfigStore().getString(
              DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
      if (value == null) {
        value = "ERROR :: can't get large_icon_value";
      } else {
        return value;
      }
    } catch (NullPointerException e) {
      value = "getDataRegistry is called before controller.startcontroller";
    }
    AbxLog.d(value, true);
    return null;
  }

  public static String getNotificationChannelDescription() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  /**
   * The default of 1 matches the 1-or-0 form that setNotificationChannel uses for the vibrate key.
   */
  public static int getNotificationChannelLight() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return 1;
    }
    return (int) value;
  }

  public static String getNotificationChannelName() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  public static int getNotificationChannelVibrate() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return 1;
    }
    return (int) value;
  }

  /**
   * Reads the flag that updateOsPushEnable writes. getBoolean is called with no default, so an
   * unset key yields whatever the registry returns for it.
   */
  public static boolean getOsPushEnable() {
    try {
      return controller.getConfigStore().getBoolean(
          DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
  }

  public static int getPriority() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_PRIORITY, 0);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return 0;
    }
    return (int) value;
  }

  public static int getPropertyMaxSize() {
    return SdkConfig.Instance.getInstance().maxPropertyKeys;
  }

  public static boolean getPushEnable() {
    try {
      return controller.getConfigStore().getBoolean(
          DataKey.BOOLEAN_IS_PUSH_ENABLE);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
  }

  /**
   * Reads "DfnRegion" from the application meta-data. A failed package lookup or a missing
   * meta-data bundle gives "", while a bundle without the key gives null from Bundle.getString.
   */
  public static String getRegion(Context context) {
    String region = "";
    try {
      ApplicationInfo ai =
          context.getPackageManager().getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      region = bundle.getString("DfnRegion");
    } catch (Exception e) {
      region = "";
    }
    return region;
  }

  public static String getRegistrationID() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_REGISTRATION_ID, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  public static String getSDKVersion() {
    return "2.2.0.0";
  }

  /**
   * Reads an integer from the application meta-data. Bundle.getInt returns 0 when the key is
   * absent, and any exception also gives 0.
   */
  public static int getServerMode(Context context) {
    int serverMode;
    try {
      ApplicationInfo ai =
          context.getPackageManager().getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      serverMode = bundle.getInt("SelvedexServerMode");
    } catch (Exception e) {
      serverMode = 0;
    }
    return serverMode;
  }

  public static String getSmallIconName() {
    String value;
    try {
      value =
          controller.getConfigStore().getString(
              DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
      if (value == null) {
        value = "ERROR :: can't get small_icon_value";
      } else {
        return value;
      }
    } catch (NullPointerException e) {
      value = "getDataRegistry is called before controller.startcontroller";
    }
    AbxLog.d(value, true);
    return "";
  }

  public static String getStackingBigContentSummaryText() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  public static String getStackingBigContentTitle() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  public static String getStackingContentText() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  public static String getStackingContentTitle() {
    try {
      return controller.getConfigStore().getString(
          DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
    }
    return null;
  }

  /**
   * Only a stored 1 counts as true, so unset (-1), 0 and a store that is not ready all give false.
   * getUseStacking and getUseTitleforStacking follow the same rule against the 1 or 0 that the
   * setters write.
   */
  public static boolean getStopPopUpFlag() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_POP_UP_STOP_FLAG, -1);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
    return value == 1;
  }

  public static boolean getUseStacking() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_USE_STACKING, 0);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
    return value == 1;
  }

  public static boolean getUseTitleforStacking() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
    return value == 1;
  }

  public static int getVisibility() {
    long value;
    try {
      value =
          controller.getConfigStore().getLong(
              DataKey.LONG_PUSH_DB_VISIBILITY, 0);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return 0;
    }
    return (int) value;
  }

  /**
   * Reads the shared atomic flag that onPause clears.
   */
  public static boolean inForeground() {
    return AppState.Instance.getInstance().foreground.get();
  }

  public static void initialize(Context contextObj, String appKey, String secretKey) {
    controller.initialize(contextObj, appKey, secretKey);
  }

  public static void insertPushData(String data) {
    controller.submit(SdkController.CommandType.INSERT_PUSH_DATA, data);
  }

  /**
   * gdprForgetMe is passed to isDisabled as a callback. Unlike the getters above, this call does
   * not catch NullPointerException from the store.
   */
  public static boolean isSelvedexDisabled() {
    return ComponentUtils.isDisabled(controller.getConfigStore(), controller::gdprForgetMe);
  }

  /**
   * Returns true only when the store is ready and has no first-open id. Passing the null local as
   * the default makes an absent key read as null.
   */
  public static boolean isFirstOpenTriggered() {
    String firstOpenId = null;
    try {
      DataRegistry dataRegistry = controller.getConfigStore();
      firstOpenId =
          dataRegistry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, firstOpenId);
    } catch (NullPointerException e) {
      AbxLog.d(
          "getDataRegistry is called before controller.startcontroller", true);
      return false;
    }
    return firstOpenId == null;
  }

  /**
   * The comparison expects the stored user_id value to start with "string:", so the argument is
   * given the same prefix. Example: "abc" matches a stored "string:abc", and a null loginId
   * becomes "string:null". Only the "user_id" entry is examined, and if there is none the result
   * is false.
   */
  public static boolean isLoginIdExist(String loginId) {
    EventProperties userPropertyModel = getCurrentUserPropertyModel();
    loginId = "string:" + loginId;
    boolean isExist = false;

    for (Map.Entry<String, Object> eachEntry : userPropertyModel.properties.entrySet()) {
      String key = eachEntry.getKey();
      if ("user_id".equals(key)) {
        Object value = eachEntry.getValue();
        isExist = loginId.equals(value);
        break;
      }
    }
    return isExist;
  }

  /**
   * Runs whenever an Activity is destroyed. Resources are released before the activity is
   * untracked. If the domain repository has not been created, nothing happens.
   */
  public static void onDestroy(Activity activity) {
    //activity destroy 되면 무조건 resource 정리해줌
    DomainRepository domain = controller.domain;
    if (domain != null) {
      domain.dismissDialog();
      controller.domain.onActivityPaused(activity); // activity 등록 삭제
    }
  }

  /**
   * The foreground flag is cleared before ON_PAUSE is queued, so inForeground returns false right
   * away even before the command runs.
   */
  public static void onPause() {
    AppState.Instance.getInstance().foreground.getAndSet(false);
    controller.submit(SdkController.CommandType.ON_PAUSE);
  }

  public static void onResume(Activity activity) {
    controller.onResume(activity);
  }

  public static void postAbxEvent(String eventName) {
    controller.showInAppMessage(eventName);
    AbxEvent abxEvent = new AbxEvent("abx", eventName,
        null, 0, 0);
    controller.logEvent(abxEvent);
  }

  public static void postAbxEvent(String eventName, JSONObject attributes) {
    controller.showInAppMessage(eventName);
    AbxEvent abxEvent =
        new AbxEvent("abx", eventName,
            CommonUtils.getMapFromJSONObject(attributes), 0, 0);
    controller.logEvent(abxEvent);
  }

  /**
   * Unlike postAbxEvent, the whole attribute list goes to the controller as one paging command.
   * The in-app message check runs once for the name, not once per item.
   */
  public static void postSameAbxEvent(String eventName, List<JSONObject> attributesList) {
    controller.showInAppMessage(eventName);
    controller.submit(SdkController.CommandType.LOG_SAME_EVENT_WITH_PAGING,
        eventName, attributesList);
  }

  /**
   * With an active session, the push open is logged now as "open_push" with type-prefixed
   * attributes. Otherwise the raw, unprefixed attributes are placed in SessionState with
   * initialized set, and no event is logged here.
   */
  public static void pushEventTracking(JSONObject pushTrackingInfo) {
    if (AppState.Instance.getInstance().sessionActive.get()) {
      AbxEvent abxEvent =
          new AbxEvent("abx", "open_push",
              CommonUtils.getMapFromJSONObject(
                  CommonUtils.parseValueWithDataType(
                      pushTrackingInfo, CommonUtils.FixType.PREFIX)),
              0, 0);
      controller.showInAppMessage(abxEvent.eventName);
      controller.logEvent(abxEvent);
    } else {
      SessionState.SingletonHolder.getInstance().initialized.getAndSet(true);
      SessionState.SingletonHolder.getInstance().attributes =
          CommonUtils.getMapFromJSONObject(pushTrackingInfo);
    }
  }

  public static void restartSDK(String userId, Runnable onSuccess,
                         Runnable onFailure) {
    controller.submit(SdkController.CommandType.RESTART_SDK,
        userId, onSuccess, onFailure);
  }

  public static void runInBackGroundInOrder(Runnable task) {
    controller.submit(SdkController.CommandType.RUN_IN_BACKGROUND_IN_ORDER, task);
  }

  public static void runInBackGroundWithoutOrder(Runnable task) {
    controller.submit(SdkController.CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER, task);
  }

  /**
   * Goes through toCiPropertyModel, so every stored key gets the fixed prefix and counts against
   * the same property limit.
   */
  public static void saveCi(JSONObject ciInfo) {
    controller.saveUserProperty(toCiPropertyModel(ciInfo));
  }

  public static void saveUserProperty(JSONObject attributes) {
    controller.saveUserProperty(toUserPropertyModel(attributes));
  }

  /**
   * Uses the same conversion and cap as saveUserProperty and differs only in the controller method
   * that receives the result.
   */
  public static void saveUserPropertyWithoutEvent(JSONObject attributes) {
    controller.saveUserPropertyWithoutEvent(toUserPropertyModel(attributes));
  }

  /**
   * The argument is ignored, and the call only writes a log line.
   */
  public static void setAppScanEnable(boolean enable) {
    AbxLog.d(
        "AbxApplicationScan:: DEPRECATED!!!", true);
  }

  /**
   * Changes the shared upload config in place with no range check. Unlike setTimeInterval, it does
   * not restart any timer.
   */
  public static void setCountInterval(int countInterval) {
    EventUploadConfig.Instance.getInstance().countInterval = countInterval;
    AbxLog.v("set EventUploadCountInterval : "
        + countInterval, true);
  }

  public static void setEnableLocationListening(Boolean enable) {
    controller.putDataRegistry(
        new DataEntry(
            DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
            enable,
            5,
            "com.igaworks.v2.core.SelveDexRm",
            true));
  }

  /**
   * Each call stores a new random UUID along with the two coordinates, so every reported location
   * has its own id.
   */
  public static void setLocation(double latitude, double longitude) {
    controller.putDataRegistry(
        new DataEntry(
            DataKey.STRING_LOCATION_LWID,
            UUID.randomUUID().toString(),
            5,
            "com.igaworks.v2.core.SelveDexRm",
            true));
    controller.putDataRegistry(
        new DataEntry(
            DataKey.DOUBLE_LOCATION_LAT,
            latitude,
            5,
            "com.igaworks.v2.core.SelveDexRm",
            true));
    controller.putDataRegistry(
        new DataEntry(
            DataKey.DOUBLE_LOCATION_LNG,
            longitude,
            5,
            "com.igaworks.v2.core.SelveDexRm",
            true));
  }

  /**
   * The int and boolean arguments are widened to long, with vibration as 1 or 0, because the
   * matching getters read these keys with getLong.
   */
  public static void setNotificationChannel(
      String notificationChannelName,
      String notificationChannelDescription,
      int importance, boolean enableVibration) {
    controller.putDataRegistry(
        new DataEntry(
            DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
            notificationChannelName,
            5,
            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
            true));
    controller.putDataRegistry(
        new DataEntry(
            DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
            notificationChannelDescription,
            5,
            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
            true));
    controller.putDataRegistry(
        new DataEntry(
            DataKey.LONG_PUSH_DB_IMPORTANCE,
            (long) importance,
            5,
            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
            true));
    controller.putDataRegistry(
        new DataEntry(
            DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
            (long) (enableVibration == true ? 1 : 0),
            5,
            "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
            true));
  }

  public static void setNotificationOption(int priority, int visibility) {
    try {
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_PUSH_DB_PRIORITY,
              (long) priority,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_PUSH_DB_VISIBILITY,
              (long) visibility,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set push properties", true);
    }
  }

  public static void setPushIconStyle(String smallIcon, String largeIcon, int argb) {
    try {
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_SMALL_ICON_NAME,
              smallIcon,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,
              largeIcon,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));

      // Because -1 is not stored, passing -1 leaves any colour saved earlier in place, and getARGB
      // keeps returning it.
      if (argb != -1) {
        controller.putDataRegistry(
            new DataEntry(
                DataKey.LONG_PUSH_DB_ARGB,
                (long) argb,
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true));
      }
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set push properties", true);
    }
  }

  /**
   * Stores the id and then logs a "set_push" event, the same event name the two push-enable
   * updates use.
   */
  public static void setRegistrationID(String registrationID) {
    controller.putDataRegistry(
        new DataEntry(
            DataKey.STRING_REGISTRATION_ID,
            registrationID,
            5,
            "com.igaworks.v2.core.push.PushController",
            true));
    AbxEvent abxEvent = new AbxEvent(
        "abx",
        "set_push", null, 0, 0);
    controller.showInAppMessage(abxEvent.eventName);
    controller.logEvent(abxEvent);
  }

  /**
   * Passes both manifest values to ApiEndpoints with their fallbacks, 0 and "", when the meta-data
   * is missing.
   */
  public static void setServerMode(Context context) {
    ApiEndpoints.setServerMode(
        CoreWrapper.getServerMode(context),
        CoreWrapper.getRegion(context));
  }

  public static void setStackingNotificationOption(
      boolean useStacking, boolean useTitle, String contentTitle,
      String contentText, String summaryText, String bigContentTitle) {
    try {
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_PUSH_DB_USE_STACKING,
              (long) (useStacking == true ? 1 : 0),
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
              (long) (useTitle == true ? 1 : 0),
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE,
              contentTitle,
              5,
              CoreWrapper.class.getName(),
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT,
              contentText,
              5,
              CoreWrapper.class.getName(),
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT,
              summaryText,
              5,
              CoreWrapper.class.getName(),
              true));
      controller.putDataRegistry(
          new DataEntry(
              DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE,
              bigContentTitle,
              5,
              CoreWrapper.class.getName(),
              true));
    } catch (Exception e) {
      AbxLog.d(
          "ERROR :: can't set stacking option properties", true);
    }
  }

  /**
   * Stores 1 or 0, which getStopPopUpFlag reads back with only 1 meaning true.
   */
  public static void setStopPopUpFlag(boolean isStopPopUp) {
    if (isStopPopUp) {
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_POP_UP_STOP_FLAG,
              (long) 1,
              5,
              "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
              true));
    } else {
      controller.putDataRegistry(
          new DataEntry(
              DataKey.LONG_POP_UP_STOP_FLAG,
              (long) 0,
              5,
              "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
              true));
    }
  }

  public static void setTimeInterval(int timeInterval) {
    EventUploadConfig uploadConfig =
        EventUploadConfig.Instance.getInstance();
    uploadConfig.timeInterval = timeInterval;
    // Stopping and then starting the timer makes a fresh timer run with the new interval.
    uploadConfig.stopTimer();
    uploadConfig.startTimer();
    AbxLog.v("set EventUploadTimeInterval : "
        + timeInterval, true);
  }

  /**
   * The order matters here. The executor and both queues exist before the config store is read.
   * Callbacks are registered once configStore is set. The InitializingSdkContext needs the domain
   * repository, and configure runs last. If a ComponentException occurs, the SDK is disabled, and
   * fields assigned before the failure stay set.
   */
  public static void startController(Context contextObj) {
    DefaultInitializer initializer = new DefaultInitializer();
    initializer.setContext(contextObj);
    AbxLog.checkDebugAppInstalled(contextObj);

    controller.contextProvider = initializer;
    controller.logger = initializer.getLogger();
    // A single-thread executor runs the tasks it is given one at a time, in submission order.
    controller.executor = Executors.newSingleThreadExecutor();
    controller.resumeQueue = new ConcurrentLinkedQueue<>();
    controller.commandQueue = new ConcurrentLinkedQueue<>();
    try {
      controller.configStore = controller.contextProvider.getDataRegistry();
      controller.registerConfigCallbacks();
      controller.domain = initializer.getDomainRepository();
      controller.abxContext = new InitializingSdkContext(
          controller.contextProvider, controller.domain);
      controller.contextProvider.configure(controller.abxContext);
    } catch (ComponentProvider.ComponentException exception) {
      // The logger is assigned before the try block, so it can be used here even when the first
      // step inside the try fails.
      controller.logger.error(exception.toString());
      controller.disableSdk("Cannot start controller.");
    }
  }

  /**
   * The null checks let this run even if startController never ran or failed before domain was
   * set. shutdown lets already submitted tasks finish but accepts no new ones.
   */
  public static void stopController() {
    if (controller.executor != null) {
      controller.executor.shutdown();
    }
    if (controller.domain != null) {
      controller.domain.closeDatabase();
    }
  }

  /**
   * Writes straight to the config store instead of using putDataRegistry, so a missing store is
   * caught here and the "set_push" event is skipped. updatePushEnable below logs that event
   * without such a check.
   */
  public static void updateOsPushEnable(boolean isEnable) {
    String errorMessage = "getDataRegistry is called before controller.startcontroller";
    try {
      controller.getConfigStore().put(
          new DataEntry(
              DataKey.BOOLEAN_IS_PUSH_ENABLE_OS,
              isEnable,
              5,
              "com.igaworks.v2.core.push.PushController",
              true));
    } catch (NullPointerException e) {
      AbxLog.d(errorMessage, true);
      return;
    }
    AbxEvent abxEvent =
        new AbxEvent("abx", "set_push", null, 0, 0);
    controller.showInAppMessage(abxEvent.eventName);
    controller.logEvent(abxEvent);
    // The same variable is reused for the closing debug message.
    errorMessage = "CoreWrapper.updateOsPushEnable is called";
    AbxLog.d(errorMessage, true);
  }

  /**
   * Stores the push flag that getPushEnable reads, then logs "set_push" after the in-app message
   * check.
   */
  public static void updatePushEnable(boolean isEnable) {

    controller.putDataRegistry(
        new DataEntry(
            DataKey.BOOLEAN_IS_PUSH_ENABLE,
            isEnable,
            5,
            "com.igaworks.v2.core.push.PushController",
            true));
    AbxEvent abxEvent = new AbxEvent(
        "abx",
        "set_push", null, 0, 0);
    controller.showInAppMessage(abxEvent.eventName);
    controller.logEvent(abxEvent);
  }
}
