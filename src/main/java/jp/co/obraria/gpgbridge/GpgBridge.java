/*
 * Wraps one Google Play Games client for the app: it signs the player in, reads and updates
 * achievements, and shows the achievement screen. Screens that need an Activity for results run
 * through GpgActivity, whose listener stores the caller's Runnables and the relay activity in
 * fields that the client's connection callbacks later use. Login therefore runs login, relay
 * onCreate, connect, then onConnected or onConnectionFailed, possibly with a resolution screen
 * whose result comes back through the relay. Loaded achievements are kept as JSON in a field and
 * read back as a string by getAchievementArray once the load callback has run.
 */
package jp.co.obraria.gpgbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpgBridge
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	// ログイン
	public static final int REQUEST_GAME_LOGIN = 31323;
	// 実績リスト
	public static final int REQUEST_ACHIEVEMENTS = 64321;
	
	/** シングルトンなクラス */
	private static GpgBridge sInstance;

	/** メインアクティビティ参照 */
	private Activity mMainActivity;
	/**
	 * The current GpgActivity relay; onConnected and onConnectionFailed finish it and resolution
	 * screens start from it, so it must be set before connecting.
	 */
	private Activity mGpgActivity;

	/** Google API クライアント */
	private GoogleApiClient mGoogleApiClient;
	
    // エラー解決中の場合
    private boolean mResolvingError;
    
	/** 接続に成功した場合のコールバック */
	private Runnable mOnConnectedCallback;
	
	/** 接続に失敗した場合のコールバック */
	private Runnable mOnConnectionFailedCallback;
	private Runnable mOnConnectionCancelCallback;
	
	private JSONObject m_Achievements;
	/**
	 * Result code of the last sign-in resolution or achievement screen, read through
	 * GetResultCode.
	 */
	private int mResultCode;
	
	/**
	 * The first call fixes the main activity and builds the client with this instance as both
	 * connection listeners; later calls ignore their argument and return the same object.
	 */
	public static GpgBridge getInstance( Activity activity ) {
		if( sInstance == null ) 
		{
			sInstance = new GpgBridge();
			sInstance.mMainActivity = activity;
			sInstance.mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(sInstance)
		            .addOnConnectionFailedListener(sInstance)
		            .addApi(Games.API)
		            .addScope(Games.SCOPE_GAMES)
		            .build();
		}
		return sInstance;
	}
	
	private JSONObject serializeJSONObject(Achievement achievement ) throws JSONException
	{
		JSONObject json = new JSONObject();
		// Only the unlocked state counts as completed, and hidden is true only for the hidden
		// state, so a revealed, locked achievement is neither.
		boolean bAchieved = (achievement.getState() == Achievement.STATE_UNLOCKED);
		
		json.put("completed", bAchieved );
		json.put("hidden", achievement.getState() == Achievement.STATE_HIDDEN );
		json.put("id", achievement.getAchievementId());
		
		json.put("lastReportedDateTimeStamp", achievement.getLastUpdatedTimestamp() );

		if( achievement.getType() == Achievement.TYPE_INCREMENTAL )
		{
			int steps = achievement.getCurrentSteps();
			int total = achievement.getTotalSteps();
			// percentCompleted is a fraction from 0 to 1, not a percentage: 3 of 4 steps gives
			// 0.75, while zero steps or a zero total give 0.
			if( steps > 0 && total > 0 )
			{
				BigDecimal bdoValue = BigDecimal.valueOf(steps);
				BigDecimal bdoDivisor = BigDecimal.valueOf( total );
				// 割り切れない場合に備えて精度を指定
				BigDecimal bdoProgress = bdoValue.divide(bdoDivisor, MathContext.DECIMAL64);
				json.put("percentCompleted", bdoProgress.doubleValue() );
			}
			else
			{
				json.put("percentCompleted",0);
			}
		}
		else
		{
			// Non-incremental achievements report -1 for both percentCompleted and points.
			json.put("percentCompleted", -1 );
		}
		json.put("achievedDescription", achievement.getDescription() );
		if( bAchieved )
		{
			// The image follows the state: the unlocked image once completed, otherwise the
			// revealed one.
			json.put("imageUrl", achievement.getUnlockedImageUrl() );
		}
		else
		{
			json.put("imageUrl", achievement.getRevealedImageUrl());
		}
		
		if( achievement.getType() == Achievement.TYPE_INCREMENTAL )
		{
			json.put("points", achievement.getCurrentSteps() );
		}
		else
		{
			json.put("points", -1 );
		}
		json.put("title", achievement.getName() );
		// Both description fields hold the same text, since only one description is read.
		json.put("unachievedDescription", achievement.getDescription() );
		return json;
	}
	
	public int GetResultCode(){
		return mResultCode;
	}
	
	public void disconnect() {
		mGoogleApiClient.disconnect();
	}

	/**
	 * @return true 接続済
	 */
	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}
	
	public void getAchievementList( final Runnable callback ){
		if( isConnected() ){
			// false leaves forceReload off, so cached data may be returned; the result callback
			// runs later, and while disconnected nothing is loaded and the caller's callback never
			// runs.
			PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(mGoogleApiClient, false);
			ResultCallback<Achievements.LoadAchievementsResult> cb = new ResultCallback<Achievements.LoadAchievementsResult>(){
					@Override
					public void onResult(Achievements.LoadAchievementsResult result) {
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						AchievementBuffer buffer = result.getAchievements();
						for( int i = 0; i < buffer.getCount(); i ++ )
						{
							try {
								Achievement achievement = buffer.get(i);
								array.put(serializeJSONObject(achievement) );
							} catch (JSONException e) {
								// On a serialization error the buffer is still released, but the
								// stored list is left unchanged and the caller's callback is not
								// run.
								buffer.release();
								return;
							}
						}
						buffer.release();
						try {
							obj.put("achievements", array);
							// The list is stored before the callback runs, so the callback can
							// read it through getAchievementArray.
							m_Achievements = obj;
						} catch (Exception e) {
							m_Achievements = null;
						}
						callback.run();
					}
			};
			pendingResult.setResultCallback(cb);
		}
	}
	
	/**
	 * Returns null until a load has stored a list, or after storing one failed.
	 */
	public String getAchievementArray()
	{
		if( m_Achievements == null ) return null;
		
		return m_Achievements.toString();
	}
	
	
	public void setStep(String achievementID, int step, Runnable callback )
	{
		if( isConnected() ){
			Games.Achievements.setSteps(mGoogleApiClient, achievementID, step );
			// The callback runs as soon as the request is issued, not when the server confirms it;
			// increment and unlock behave the same.
			callback.run();
		}
	}
	
	public void increment(String achievementID, int step, Runnable callback )
	{
		if( isConnected() ){
			Games.Achievements.increment(mGoogleApiClient, achievementID, step );
			callback.run();
		}		
	}
	
	public void unlock(String achievementID, Runnable callback )
	{
		if( isConnected() ){
			Games.Achievements.unlock(mGoogleApiClient, achievementID);
			callback.run();
		}						
	}
	
	public void reportProgress(String achievementID, int step, Runnable callback )
	{
		if( isConnected() ){
			// A step of -1 means unlock; any other value sets the absolute step count, so 5 sets 5
			// steps rather than adding 5.
			if( step == -1 ){
				unlock(achievementID, callback);
			}else{
				setStep(achievementID, step, callback);
			}
		}
	}
	
	/**
	 * Google アカウントのログイン処理
	 *
	 * @param onConnected ログイン成功時のコールバック
	 * @param onConnectionCancel ログインキャンセル時のコールバック
	 * @param onConnectionFailed ログイン失敗時のコールバック
	 */
	public void login(final Runnable onConnected, final Runnable onConnectionCancel, final Runnable onConnectionFailed ) {
		// 中継用のアクティビティを表示
		GpgActivity.startActivity(mMainActivity, mGoogleApiClient, new GpgActivity.OnActivityLifeCycleListener() {
			
			@Override
			public void onCreateActivity(Activity activity ) {
				
				// 所持
				mOnConnectedCallback = onConnected;
				mOnConnectionFailedCallback = onConnectionFailed;
				mOnConnectionCancelCallback = onConnectionCancel;
				
				// 接続開始
				mGpgActivity = activity;
				mGoogleApiClient.connect();		
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == REQUEST_GAME_LOGIN) {
					// エラーリゾルーション
					mResultCode = resultCode;
					// RESULT_OK retries the connection, which again ends in onConnected or
					// onConnectionFailed; the relay itself finishes as soon as this call returns.
					if( resultCode == Activity.RESULT_OK ){
						// リトライ
						mGoogleApiClient.connect();
					}else if( resultCode == Activity.RESULT_CANCELED ){
						mOnConnectionCancelCallback.run();
					}else{
						mOnConnectionFailedCallback.run();
					}
				}
			}
			
		});
	}
	
	public void showAchievement()
	{
		if( isConnected() ){
			// forceStart is true because the client is connected here, which would otherwise keep
			// the relay from opening.
			GpgActivity.startActivity(mMainActivity, mGoogleApiClient, new GpgActivity.OnActivityLifeCycleListener() {
				
				@Override
				public void onCreateActivity(Activity activity ) {
					mGpgActivity = activity;
					Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
					// The achievement screen is started from the relay so that its result returns
					// to the listener below.
					mGpgActivity.startActivityForResult( intent , REQUEST_ACHIEVEMENTS );
				}

				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					if( requestCode == REQUEST_ACHIEVEMENTS ){
						mResultCode = resultCode;
						// After this disconnect isConnected is false, so achievement calls do
						// nothing until the next login.
						if( resultCode == 10001 ){
							disconnect();
						}
					}
				}
				
			}, true );
		}
	}

	/**
	 * ログアウト
	 * @param callback
	 */
	public void logout(Runnable callback) {

		// ログアウト処理
		Games.signOut(mGoogleApiClient);
		// After sign-out the client is disconnected, so every achievement method does nothing
		// until the next login; the callback runs without waiting for the sign-out result.
		disconnect();
				
		// コールバック
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * 認証成功時に呼ばれる
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Relies on login having stored the callbacks and the relay; the relay is closed after the
		// success callback.
		mOnConnectedCallback.run();
		mGpgActivity.finish();
	}

	/**
	 * 認証失敗時に呼ばれる
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Resolution を試す
        if( !mResolvingError || !mGoogleApiClient.isConnected() ){
                if (result.hasResolution()) {
                        try {
                               // エラーリゾルーション開始
                               mResolvingError =  true;
                               // The resolution screen is started from the relay, so its result
                               // reaches login's listener under REQUEST_GAME_LOGIN.
                               result.startResolutionForResult( mGpgActivity, REQUEST_GAME_LOGIN );
                               return;
                        } catch (Exception e) {}
                }
        }
		// No resolution, or it could not start: the login fails and the relay closes.
		mOnConnectionFailedCallback.run();
		mGpgActivity.finish();
	}

	/**
	 * 切断された場合、再接続を試みる
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reconnected directly, without the relay or any callback.
		mGoogleApiClient.connect();
	}
}
