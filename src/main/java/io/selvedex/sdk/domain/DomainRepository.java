/*
 * Lists the operations that the domain layer asks of storage and the server: events, user
 * properties, action history, in-app messages, sessions, config, push data and GDPR requests. The
 * action-history queries and deletions report through a Completion handed a Result. deleteUser and
 * restartSdk return their Result directly, and applyUserPropertyChanges returns a Boolean.
 */
package io.selvedex.sdk.domain;

import android.app.Activity;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's work against its stores and the server, implemented by registry.RepositoryImpl.
 */
public interface DomainRepository {
    Boolean applyUserPropertyChanges(ActionCheck action);

    void applySdkConfig();

    /**
     * page and size select one slice of the history; the Completion receives either the entries or
     * an error Result.
     */
    void getActionHistoryPage(int page, int size, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    void onActivityResumed(Activity activity);

    void clearSyncedActionHistory(Completion<Result<Empty>> completion);

    void logEvent(AbxEvent event);

    void showInAppMessageFromJson(String json);

    void deleteActionHistoryByType(String sdkToken, ActionHistoryIdType filterType, Completion<Result<Empty>> completion);

    void fetchActionHistoryByType(String sdkToken, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    /**
     * Deletes one action-history entry, locally and then on the server.
     */
    void deleteActionHistory(String sdkToken, String historyId, long sdkTimeStamp, Completion<Result<Empty>> completion);

    void logEvents(String eventName, List<JSONObject> pageParams);

    void getActionHistoryList(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    Result<Empty> deleteUser(String userId);

    void notifyEventListeners();

    void onActivityPaused(Activity activity);

    /**
     * Returns its Result from the call itself instead of through a Completion, so the caller gets
     * the outcome on the calling thread.
     */
    Result<Empty> restartSdk(String userId);

    void notifySessionStart();

    void notifySessionEnd();

    void insertPushDataAsync(String json);

    void requestAppConfig();

    void requestGdprForget();

    void registerWifiCallback();

    void resetFrequencyCapAsync();

    void dismissDialog();

    void closeDatabase();

    void requestInAppMessages();

    void clearLocalActionHistoryAsync();
}
