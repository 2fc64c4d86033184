package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.core.data.DataEntry;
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
 * <p>
 * 현재 SDK의 상태를 표현하는 인터페이스 <br>
 */
public interface SdkContext {
  /**
   * SDK를 초기화한다. <br>
   *
   * @param context   컨텍스트
   * @param appKey    앱 키
   * @param secretKey 시크릿 키
   * @return SDK 초기화 결과. 실패 시 Error.
   */
  Result<String> initialize(Context context, String appKey, String secretKey);

  /**
   * 앱의 사용자 데이터를 삭제한다.
   *
   * @param userId 사용자 아이디
   * @return 삭제 결과. 실패 시 Error.
   */
  Result<Empty> deleteUserData(String userId);

  /**
   * 수집된 데이터를 즉시 전송한다.
   */
  void flush();

  /**
   * 주어진 offset/limit 값 만큼 ActionHistory 데이터를 요청한다.
   *
   * @param actionTypes 조회할 액션 타입 목록
   * @param handler 가져온 ActionHistory를 비동기적으로 전달하기 위한 Completion 핸들러.
   */
  void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler);

  /**
   * ADBRIX에 액티비티를 등록한다.
   *
   * @param activity Activity 클래스
   */
  void trackActivity(Activity activity);

  /**
   * deep link를 처리한다.
   *
   * @param intent Intent 전달
   */
  void handleDeepLink(Intent intent);

  /**
   * 트래킹 이벤트를 발생시킨다. <br>
   *
   * @param event 트래킹할 이벤트
   */
  void trackEvent(DataEntry event);

  /**
   * 동기화된 ActionHistory 데이터를 내부DB에서 삭제한다.
   *
   * @param handler 작업을 완료한 Completion Handler
   */
  void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> handler);

  /**
   * 주어진 이벤트를 수신받을 리스너를 등록한다.
   *
   * @param interestedEvent 관심있는 이벤트
   */
  void onEvent(AbxEvent interestedEvent);

  /**
   * 캠페인을 수신받을 리스너를 등록한다.
   *
   * @param action 수신할 캠페인을 포함하는 ActionCheck 객체
   */
  void onUpdate(ActionCheck action);

  /**
   * Action History를 모두 삭제한다.
   *
   * @param sdkToken 요청의 Authorization 헤더로 보낼 토큰
   * @param idType 사용자 아이디 타입
   * @param handler 작업 완료 후 호출 될 Completion Handler
   */
  void deleteAllActionHistory(String sdkToken, ActionHistoryIdType idType, Completion<Result<Empty>> handler);

  /**
   * Action History를 서버에서 조회한다.
   *
   * @param sdkToken 요청의 Authorization 헤더로 보낼 토큰
   * @param idType 사용자 아이디 타입
   * @param actionTypes 조회할 액션 타입 목록
   * @param handler 완료 후 호출될 Completion Handler
   */
  void fetchActionHistoryFromServer(String sdkToken, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler);

  /**
   * Action History 삭제 요청.
   *
   * @param sdkToken 요청의 Authorization 헤더로 보낼 토큰
   * @param historyId 삭제할 ActionHistory 아이디
   * @param timestamp 삭제할 ActionHistory의 타임스탬프
   * @param handler 작업 완료 후 호출될 Completion Handler
   */
  void deleteActionHistory(String sdkToken, String historyId, long timestamp, Completion<Result<Empty>> handler);

  /**
   * 같은 이름의 이벤트를 속성 목록의 페이지마다 하나씩 전송한다.
   *
   * @param eventName              : 전송할 이벤트 이름.
   * @param events : 함께 전송할 이벤트
   */
  void sendEvents(String eventName, List<JSONObject> events);

  /**
   * ADBRIX의 ActionHistory에서 지정한 상태를 가진 데이터를 전부 가져온다.
   *
   * @param actionTypes 조회할 액션 타입 목록
   * @param handler 가져온 ActionHistory를 전달할 Completion 핸들러
   */
  void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> handler);

  /**
   * SDK를 재시작한다.
   */
  Result<Empty> restartSDK(String userId);

  /**
   * SDK에서 해당 액션을 실행할 수 있는지 체크한다. <br>
   *
   * @param actionCheck actionCheck 변수
   * @return 해당 액션을 실행할 수 있는지 여부 true / false.
   * 결과를 알 수 없으면 null을 반환한다.
   */
  Boolean isEligible(ActionCheck actionCheck);

  /**
   * 현재 수행 중인 모든 작업을 중단한다.
   */
  void stop();

  /**
   * 트래킹되고 있는 액티비티의 트래킹을 중단합니다.
   *
   * @param activity Activity
   */
  void untrackActivity(Activity activity);

  /**
   * SDK를 다시 초기화한다. <br>
   */
  void reset();

  /**
   * 수신한 푸시 데이터를 처리한다.
   *
   * @param pushData  푸시 데이터 JSON
   */
  void insertPushData(String pushData);
}
