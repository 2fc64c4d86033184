/*
 * Serves as the SdkContext while the SDK is starting up, and only initialize does work, after the
 * constructor starts the component provider's services when one is given. initialize checks both
 * keys and stores them in the data registry. It then requests the app config, runs a ResetTask,
 * and checks whether the registry marks the SDK disabled or all stopped. Last, it starts the API
 * client and config providers, returning an Error at the first step that fails. Most other calls
 * hand any Completion handler an Error and then throw InvalidStateException, while deleteUserData
 * and restartSDK return an Error, isEligible returns null, and flush, onEvent, onUpdate and
 * sendEvents do nothing.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.SafeSupplier;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.data.provider.ActionHandler;
import io.selvedex.sdk.data.provider.Initializer;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.DomainRepository;
import io.selvedex.sdk.domain.exception.InvalidStateException;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionCheck;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.request.AppConfigHolder;
import io.selvedex.sdk.domain.request.GdprForgetTask;
import io.selvedex.sdk.domain.request.ResetTask;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * SDK가 초기화 중인 상태.<br>
 * 초기화 외의 요청은 처리되지 않는다.   <br>
 */
public final class InitializingSdkContext implements SdkContext {
  /**
   * Two slots: the state name, always "InitializingABXContext" in this class, then the name of the
   * refused method, for example "deleteUserData".
   */
  private static final String WRONG_STATE_API_CALLED = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";

  /**
   * May be null; initialize checks for that first and returns an Error before touching it. Neither
   * field is reassigned after construction.
   */
  private ComponentProvider component;
  private DomainRepository domain;

  /**
   * Services start only when a component provider is given. With null, initialize returns an Error
   * instead.
   */
  public InitializingSdkContext(ComponentProvider component, DomainRepository domain) {
    this.component = component;
    this.domain = domain;
    if (component != null) {
      component.startServices();
    }
  }

  /**
   * The GdprForgetTask is passed as a method reference bound to this domain. It runs only if
   * ComponentUtils.isDisabled invokes it.
   */
  private Boolean checkDisabled(DataRegistry registry) {
    // The SDK counts as disabled if either check is true; because || short-circuits, isAllStopped
    // is consulted only when isDisabled returns false.
    return ComponentUtils.isDisabled(registry, new GdprForgetTask(domain)::run) || ComponentUtils.isAllStopped(registry);
  }

  private static void setCredentials(String appKey, String secretKey, DataRegistry registry) {
    // Both keys are put before persist is called, and persist runs once for the pair.
    registry.put(new DataEntry(DataKey.STRING_APPKEY, appKey, 5, "Initializing", false));
    registry.put(new DataEntry(DataKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
    registry.persist();
  }

  /**
   * initialize Providers
   *
   * @return boolean : 실행 과정에 문제가 있어 완료하지 못하고 종료되면 false / success시 true
   */
  private boolean initProviders() {
    // A ComponentException from any call in this try yields false. If it comes from getApiClient
    // or getAbxConfig, no provider has been started yet, because the list is built before any
    // start call.
    try {
      List<Initializer> initializers = new ArrayList<>();
      initializers.add(component.getApiClient());
      initializers.add(component.getAbxConfig());

      // Every provider is started before any is registered with a handler.
      for (Initializer initializer : initializers) {
        initializer.start();
      }
      for (Initializer initializer : initializers) {
        // The handler only logs the initializer's class name. This method returns true once start
        // and register have returned, without waiting for onInitialized.
        initializer.register(new ActionHandler() {
          @Override
          public void onInitialized() {
            AbxLog.d("프로바이더 초기화에 성공했습니다.-" + initializer.getClass().getName(), true);
          }
        });
      }


      return true;
    } catch (ComponentProvider.ComponentException e) {
      AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
      return false;
    }
  }

  @Override
  public Result<String> initialize(Context context, String appKey, String secretKey) {
    AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
    AbxLog.d("SDK Version :: 2.2.0.0", true);

    // Guard for a context built with a null provider, since every later step dereferences
    // component.
    if (this.component == null) {
      return Error.of("InitializngABXContext.initialize is called before startcontroller");
    }
    component.setContext(context);

    boolean error = false;
    // Both keys must be non-empty and exactly 22 characters long. The appKey is checked first, so
    // when both are invalid only the appKey error is logged. For example, a 21-character appKey
    // sets error, and neither key is stored.
    if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
      AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
      error = true;
    } else if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
      AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
      error = true;
    } else {
      AbxLog.d("Both AppKey and SecretKey are valid", true);
      // Credential 저장
      SafeSupplier.attempt(component::getDataRegistry).ifPresent(registry -> setCredentials(appKey, secretKey, registry));
    }
    if (error) {
      return Error.of("Error occurred while processing appKey / secretKey.");
    }

    // These two run on every call with valid keys, before the disabled check, so they happen even
    // when the call then returns "Selvedex Disabled".
    new AppConfigHolder(domain).service.requestAppConfig();
    new ResetTask(domain).run();
    // When attempt yields no registry, orElse(false) treats the SDK as not disabled, and
    // initialization goes on to the providers.
    final boolean disabled = SafeSupplier.attempt(component::getDataRegistry).map(this::checkDisabled).orElse(false);
    if (disabled) {
      return Error.of("Selvedex Disabled");
    }
    // Reached only with valid keys and an enabled SDK; a ComponentException during provider setup
    // turns into this Error.
    if (!this.initProviders()) {
      return Error.of("Error occurred while initializing data providers");
    }
    return Success.of("Result of initializing Selvedex SDK : Success");
  }

  @Override
  public Result<Empty> deleteUserData(String userId) {
    // Returns the Error instead of throwing, and no user-data deletion runs while in this state.
    return Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "deleteUserData"));
  }

  @Override
  public void flush() {

  }

  @Override
  public void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {
    final Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "getActionHistory"));
    handler.handle(error);
    // The handler has already received the Error, and the exception still reaches the caller, so
    // callers must expect both the callback and the throw.
    throw new InvalidStateException();
  }

  @Override
  public void trackActivity(final Activity activity) {

    throw new InvalidStateException();
  }

  @Override
  public void handleDeepLink(Intent intent) {
    throw new InvalidStateException();
  }

  @Override
  public void trackEvent(DataEntry dataEntry) {
    throw new InvalidStateException();
  }

  @Override
  public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> handler) {
    Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext",
        "clearSyncedActionHistoryInLocalDB"));
    handler.handle(error);
    throw new InvalidStateException();
  }

  /**
   * Event listener registration is dropped silently here, unlike the tracking calls, which throw.
   */
  @Override
  public void onEvent(AbxEvent event) {

  }

  @Override
  public void onUpdate(ActionCheck action) {
  }

  @Override
  public void deleteAllActionHistory(String sdkToken, ActionHistoryIdType idType, Completion<Result<Empty>> handler) {
    Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "deleteAllActionHistory"));
    handler.handle(error);
    throw new InvalidStateException();
  }

  @Override
  public void fetchActionHistoryFromServer(String sdkToken, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {

    Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "fetchActionHistoryFromServer"));
    handler.handle(error);
    throw new InvalidStateException();
  }

  @Override
  public void deleteActionHistory(String sdkToken, String historyId, long timestamp, Completion<Result<Empty>> handler) {
    Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "deleteActionHistory"));
    handler.handle(error);
    throw new InvalidStateException();
  }

  @Override
  public void sendEvents(String eventName, List<JSONObject> events) {

  }

  @Override
  public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler) {
    Error error = Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "getAllActionHistory"));
    handler.handle(error);
    throw new InvalidStateException();
  }

  @Override
  public Result<Empty> restartSDK(String userId) {
    return Error.of(String.format(WRONG_STATE_API_CALLED, "InitializingABXContext", "restartSDK"));
  }

  @Override
  public Boolean isEligible(ActionCheck action) {
    // null is the interface's value for an unknown result, so callers must not unbox it directly.
    return null;
  }

  @Override
  public void stop() {
    // Throws even though there is nothing to stop yet, so callers in this state must be ready for
    // InvalidStateException.
    throw new InvalidStateException();
  }

  @Override
  public void untrackActivity(Activity activity) {
    throw new InvalidStateException();
  }

  @Override
  public void reset() {
    throw new InvalidStateException();
  }

  @Override
  public void insertPushData(String pushData) {
    throw new InvalidStateException();
  }
}
