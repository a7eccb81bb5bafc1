/*
 * Bridges Unity to the Zendesk support SDK on Android: one shared instance holds the host activity
 * and opens the help center, ticket list and contact screens from it. __initialize configures the
 * SDK once and reports the outcome to the Unity object "ZendeskBridge" as OnSuccess or OnError
 * through sendMessage. __openHelpCenter and __openTicketRequest first install a contact
 * configuration from their title, additional info and tags. __updateUserIdentityWithTicketField
 * sets the user identity and optional custom ticket fields, and __setDebuggable switches both this
 * class's debug logging and the SDK logger.
 */
package jp.co.obraria.unity.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.CustomField;
import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.network.impl.DefaultSdkOptions;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @details
 * Zendeskを扱うBridgeクラス
 *
 */
public class ZendeskBridge {
	
	/* インスタンス*/
	private static ZendeskBridge mInstance = null;
	/**
	 * Static and assigned only in the constructor. Every screen opened by this class is started
	 * from this activity.
	 */
	private static Activity mActivity;
	/**
	 * Controls whether __log writes anything; set by __setDebuggable.
	 */
	private static boolean mDebuggable = false;
	
	/* Unityのオブジェクト名*/
	private final String UNITY_OBJECTNAME = "ZendeskBridge";
	
/**
 * Runs only on the first getInstance call, so the activity stored then stays in use even when
 * later calls pass a different one.
 */
private ZendeskBridge(Activity activity){
		
		if (activity != mActivity){
			mActivity = activity;
		}
	}
	
	private void __log(String text){
		
		if (mDebuggable)
			Log.d(UNITY_OBJECTNAME, text);
	}
		
	public static ZendeskBridge getInstance(Activity activity){
		
		if (mInstance == null){
			mInstance = new ZendeskBridge(activity);
		}
		
		return mInstance;
	}
	
	/**
	 * Replaces the SDK's contact configuration with one whose getters return the captured
	 * arguments, so the values from the most recent call are the ones in place. tags is exposed
	 * through Arrays.asList, a fixed-size list view of the array.
	 */
	private void setContactConfiguration(final String title, final String additionalInfo, final String[] tags){
		
		ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
		    @Override
		    public String getRequestSubject() {
		        return title;
		    }

		    @Override
		    public List<String> getTags() {
		        return Arrays.asList(tags);
		    }

		    @Override
		    public String getAdditionalInfo() {
		        return additionalInfo;
		    }
		});
	}
	
	/**
	 *  Zendesk環境を初期化
	 *  SDKの利用前に必ず、呼び出しておく必要がある。
	 *  __isInitializedメソッドにて、初期化済みかどうかを判定。
	 *  
	 *  Zendesk 管理画面より情報取得
	 *   
	 * @param  appId : Mobile SDK APP ID
	 * @param  oAuthId : Client ID
	 * @param  server : Server URL
	 */
	public void __initialize(final String appId, final String oAuthId, final String server){
		
		Log.d("ZendeskBridge ", "__initialize => " + ZendeskConfig.INSTANCE.isInitialized());
		this.__log(appId);
		
		// Skips init when the SDK already reports itself initialized, so a repeat call neither
		// re-initializes nor sends another message to Unity.
		if (!this.__isInitialized()){
			
			// Both callback outcomes are forwarded to Unity: OnError carries the error reason and
			// OnSuccess carries the string the SDK returns.
			ZendeskConfig.INSTANCE.init(mActivity, appId, oAuthId, server, new ZendeskCallback<String>() {
			    @Override
			    public void onError(ErrorResponse errorResponse) {
			    	__log("onError:" + errorResponse.getReason());
			    	sendMessage("OnError", errorResponse.getReason());
			    }

			    @Override
			    public void onSuccess(String s) {
			    	__log("onSuccess:" + s);
			    	sendMessage("OnSuccess", s);
			    }
			});
		}
	}
	
	public boolean __isInitialized(){
		
		return ZendeskConfig.INSTANCE.isInitialized();
	}
	
	/**
	 * FAQ画面の表示
	 * 
	 * @param title : チケットのタイトル名
	 * @param additionalInfo : 追加情報
	 * @param tags : チケットに関連するタグ情報。チェック方法などに使用できる。
	 */
	public void __openHelpCenter(final String title, final String additionalInfo, final String[] tags){

		this.setContactConfiguration(title, additionalInfo, tags);
		
		// Sets web view resource loading to be overridden before the support screen is shown.
		ZendeskConfig.INSTANCE.setSdkOptions(new DefaultSdkOptions() {
            @Override
            public boolean overrideResourceLoadingInWebview() {
                return true;
            }
        });
		SupportActivity.Builder builder = new SupportActivity.Builder();
		builder.show(mActivity);	
	}
	
	/**
	 * チケットの一覧を表示
	 * 
	 */
	public void __openTicketList(){
		// Show the RequestActivity.
		Intent intent = new Intent(mActivity, RequestActivity.class);
		mActivity.startActivity(intent);
	}
	
	/**
	 *  問い合わせ画面の表示
	 *  
	 * @param title : チケットのタイトル名
	 * @param additionalInfo : 追加情報
	 * @param tags : チケットに関連するタグ情報
	 */
	public void __openTicketRequest(final String title, final String additionalInfo, final String[] tags){
		
		this.setContactConfiguration(title, additionalInfo, tags);
		
		Intent intent = new Intent(mActivity, ContactZendeskActivity.class);
		mActivity.startActivity(intent);
	}
	
	/**
	 *  デバッグを有効化するかを設定する。
	 *  trueの場合のログは、Logcatからご確認いただけます。（冗長なため、リリースバージョンでは、false推奨）
	 *  
	 * @param debugMode : デバッグモード
	 */
	public void __setDebuggable(boolean debugMode){
		
		mDebuggable = debugMode;
		Logger.setLoggable(debugMode);
	}
	
	/**
	 * ユーザー情報を編集。
	 * PushNotificationを受け取るためのトークンを同時に設定できる。
	 * 
	 * @param emailAddress : エンドユーザのメールアドレス
	 * @param nickname : チケットの送り主に設定する名前
	 * @param pushToken : Pushの受信トークン
	 * 
	 */
	public void __updateUserIdentity(final String emailAddress, final String nickname, final String pushToken){	    

		// Passes null for both field arrays, so no custom ticket fields are set.
		__updateUserIdentityWithTicketField(emailAddress, nickname, pushToken, null, null);
	}
	
	/**
	 * チケットのカスタムフィールドを含めて、ユーザー情報を編集。
	 * PushNotificationを受け取るためのトークンを同時に設定できる。
	 * 
	 * @param emailAddress : エンドユーザのメールアドレス
	 * @param fullName : チケットの送り主に設定する名前
	 * @param pushToken : Pushの受信トークン
	 * @param	ticketFieldIds : カスタムフィールドのID（マッピング情報がZendesk側に定義済み）
	 * @param ticketFieldValues : 対する値
	 * 
	 */

	public void __updateUserIdentityWithTicketField(final String emailAddress, final String fullName, final String pushToken,
			final long[] ticketFieldIds,
			final String[] ticketFieldValues){
		
		this.__log("SdkStorage.INSTANCE.identity().anonymiseIdentity() is NULL=>" + (SdkStorage.INSTANCE.identity().anonymiseIdentity() == null));
		this.__log("SdkStorage.INSTANCE.identity().getIdentity() is NULL=>" + (SdkStorage.INSTANCE.identity().getIdentity() == null));
		
		// A new anonymous identity is built only when anonymiseIdentity() returns null. Otherwise
		// the identity already held by SdkStorage is set again, and the name, email, push token
		// and field arguments are not used.
		if (SdkStorage.INSTANCE.identity().anonymiseIdentity() == null){
			
			AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
			// The push token is stored as the identity's external identifier.
			Identity identity = builder.withNameIdentifier(fullName)
					.withExternalIdentifier(pushToken)
					.withEmailIdentifier(emailAddress)
					.build();
			
			// Custom fields are set only when both arrays exist, are non-empty and have equal
			// length. For example, 2 ids with 3 values are skipped entirely, but the identity is
			// still set below.
			if (ticketFieldIds != null && ticketFieldValues != null
					&& ticketFieldIds.length > 0 && ticketFieldIds.length == ticketFieldValues.length){	
				//
				// チケットのカスタムフィールドを設定
				//
				List<CustomField> list = new ArrayList<CustomField>();
				
				// Pairs the arrays by index, so ticketFieldIds[i] is given ticketFieldValues[i].
				for (int i = 0; i < ticketFieldIds.length; i++){
					
					CustomField customField = new CustomField(ticketFieldIds[i], ticketFieldValues[i]);
					list.add(customField);
				}
				
				ZendeskConfig.INSTANCE.setCustomFields(list);
			}
			
			ZendeskConfig.INSTANCE.setIdentity(identity);
			Log.d("ZendeskBridge ====", fullName);
			
		}else{
			
			ZendeskConfig.INSTANCE.setIdentity(SdkStorage.INSTANCE.identity().getIdentity());
		}
	}
	
	/**
	 *  Unityにメッセージを送信
	 *  
	 *  @param methodName : メソッド名
	 *  @param text : テキスト
	 */
	public void sendMessage(String methodName, String text){

		// Targets the Unity GameObject named "ZendeskBridge", so methodName must name a method on
		// that object.
		UnityPlayer.UnitySendMessage(UNITY_OBJECTNAME, methodName, text);
	}
	
}
