/*
 * Stands in as the SdkContext while the SDK is disabled, and only deleteUserData and restartSDK do
 * real work, each by running a task against the stored DomainRepository. Every other method logs
 * one shared warning. Methods that take a Completion handler first pass it an Error with that same
 * message, directly inside the call. initialize returns such an Error itself, and isEligible
 * returns null. No state changes after construction, so calls may arrive in any order.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.request.DeleteUserTask;
import io.selvedex.sdk.domain.request.RestartSdkTask;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * SDK가 비활성화 되었습니다.<br>
 * deleteUserData, restartSDK 외의 모든 리퀘스트는 무시됩니다. <br>
 */
public final class DisabledSdkContext implements SdkContext {
  /**
   * Shared text for the warning log and for every Error this context returns or hands to a
   * handler, so callers see the same message whichever method they hit.
   */
  private static final String API_CALLED_ON_DISABLED_SDK = "Disabled된 ABX SDK의 Method가 호출되었습니다.";

  /**
   * Read only by deleteUserData and restartSDK; no other method touches it.
   */
  private final DomainRepository domain;

  /**
   * The reason is only logged and never stored, so it cannot be read back later.
   */
  public DisabledSdkContext(final String reason, final DomainRepository domain) {
    AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
    this.domain = domain;
  }

  @Override
  public Result<String> initialize(Context context, String appKey, String secretKey) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, true);
    // Initialization is refused rather than attempted, and the caller gets an Error value, not an
    // exception.
    return Error.of(API_CALLED_ON_DISABLED_SDK);
  }

  /**
   * Runs a DeleteUserTask with the userId and returns its Result unchanged.
   */
  @Override
  public Result<Empty> deleteUserData(String userId) {
    AbxLog.d("Delete user data api called!", true);
    return new DeleteUserTask(domain, userId).run();
  }

  @Override
  public void flush() {

    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {
    // The handler gets the Error at once, inside this call, before the warning is logged; the same
    // pattern repeats in every method below that takes a handler.
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void trackActivity(Activity activity) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void handleDeepLink(Intent intent) {

    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void trackEvent(DataEntry dataEntry) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> handler) {
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void onEvent(AbxEvent event) {
    // Nothing is registered or stored, so the event listener passed here is dropped.
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, true);
  }

  @Override
  public void onUpdate(ActionCheck action) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, true);
  }

  @Override
  public void deleteAllActionHistory(String sdkToken, ActionHistoryIdType idType, Completion<Result<Empty>> handler) {
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void fetchActionHistoryFromServer(String sdkToken, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void deleteActionHistory(String sdkToken, String historyId, long timestamp, Completion<Result<Empty>> handler) {
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void sendEvents(String eventName, List<JSONObject> events) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, true);
  }

  @Override
  public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {
    final Error error = Error.of(API_CALLED_ON_DISABLED_SDK);
    handler.handle(error);
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  /**
   * Runs a RestartSdkTask against the domain with the given userId and returns its Result
   * unchanged.
   */
  @Override
  public Result<Empty> restartSDK(String userId) {
    // Logged at debug level rather than as a warning, since this is one of the two calls this
    // context still serves.
    AbxLog.d("Restart SDK api called!", true);
    return new RestartSdkTask(domain, userId).run();
  }

  @Override
  public Boolean isEligible(ActionCheck action) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, true);
    // Returns null, not false; by the interface's contract null means the result is unknown, so
    // callers must check for null before unboxing.
    return null;
  }

  @Override
  public void stop() {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void untrackActivity(Activity activity) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void reset() {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }

  @Override
  public void insertPushData(String pushData) {
    AbxLog.w(API_CALLED_ON_DISABLED_SDK, false);
  }
}
