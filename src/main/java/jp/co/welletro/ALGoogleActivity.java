/*
 * Connects the game to Google Play Games sign-in, achievements and leaderboards through one static
 * instance that the native side reaches via static methods. onCreate stores that instance and
 * checks whether Play services are available. LoginGooglePlayGameService posts a task to _Handler
 * that builds the sign-in client and tries a silent sign-in, falling back to the interactive
 * sign-in screen. Results from the sign-in, achievement, leaderboard and availability screens all
 * land in onActivityResult, which sets the shared mActivityResultEnd flag and result code that the
 * Open* methods poll while reconnecting. Sign-in state is not stored here: isConnect asks
 * GoogleSignIn for the last signed-in account each time.
 */
package jp.co.welletro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public abstract class ALGoogleActivity extends ALActivity
{
    protected static final boolean GPGS_DEBUG = false;
    /**
     * The body is empty, so every GPGS_Log call in this class discards its message.
     */
    protected static void GPGS_Log( String log ){
    }

    /**
     * getIDString returns this value for a game ID that has no Play Games ID, and each caller then
     * skips the Play Games call.
     */
    protected static final String iderr = "error-id";
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which screen
     * returned.
     */
    static final int REQUEST_LEADERBOARD = 10003;
    static final int REQUEST_ACHIEVEMENTS = 10004;
    static final int REQUEST_AVAILABILITY = 10005;
    static final int REQUEST_SIGN_IN = 10002;


    protected static final boolean GPGS_DEBUG_SCREEN = false;

    /**
     * Set in onCreate; every static method here dereferences it, so none of them may run before
     * the subclass's onCreate has called this one.
     */
    public static ALGoogleActivity mActivity;


    // API Client ----------------------------------------------------------------------------------

    private GoogleSignInClient mSignInClient = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before isGoogleApiAvailable below, which passes mActivity to
        // GoogleApiAvailability and its error dialog.
        mActivity = this;

        // Cleared so that the first login after the activity is created builds a fresh client in
        // initSignIn.
        mSignInClient = null;

        // If services are missing, disabled or outdated, a dialog is shown here, and the flag can
        // later turn true in onActivityResult under REQUEST_AVAILABILITY.
        mAvailableGooglePlayService = isGoogleApiAvailable();
    }


    // Sign In / Out -------------------------------------------------------------------------------

    protected void LoginGooglePlayGameService(){
        // Sign-in runs as a task posted to _Handler, not on the caller's thread; the client is
        // built once and reused on later logins.
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                if( mSignInClient == null )
                    initSignIn();
                startSignIn();
            }
        });
    }

    /**
     * 実績を進める
     * @param id 進める実績のID（変換前）
     * @param value  加算するステップ数
     */
    static void AddAchievement(String id, float value){
        // value is truncated to whole steps: 2.7 adds 2 steps, and anything below 1.0, such as
        // 0.5, adds nothing.
        if( IsEnableGooglePlayGameService() ) {
            GPGS_Log( "AddAchievement" );
            GPGS_Log( "id" + id );
            GPGS_Log( "val" + value );
            String google_id = mActivity.getIDString(id);
            if (!google_id.equals(iderr) && value>=1.0) {
                GPGS_Log(google_id);
                mActivity.incrementAchievement(google_id, (int) value);
            }
        }
    }
    /**
     * value is ignored here; the achievement is unlocked in full whenever its ID maps to a Play
     * Games ID.
     */
    static void ReportAchievement(String id, float value){
        if( IsEnableGooglePlayGameService() ) {
            GPGS_Log( "ReportAchievement" );
            GPGS_Log( "name" + id );
            GPGS_Log( "val" + value );
            String google_id = mActivity.getIDString(id);
            if (!google_id.equals(iderr)) {
                GPGS_Log(google_id);
                mActivity.unlockAchievement(google_id);
            }
        }
    }

    /**
     * ハイスコアの更新
     * @param id 更新するボードのID（変換前）
     * @param score 新しいスコア
     */
    static void SetLeaderboardScore(String id, int score){
        // score is widened to long for submitScore.
        if( IsEnableGooglePlayGameService() ) {
            GPGS_Log( "Set Score" );
            GPGS_Log( "id" + id );
            GPGS_Log( "score" + score );
            String google_id = mActivity.getIDString(id);
            if (!google_id.equals(iderr)) {
                GPGS_Log(google_id);
                mActivity.submitScore(google_id, score);
            }
        }
    }

    /**
     * リーダーボードを開く
     * すべてのリーダーボードを開く
     */
    static void OpenLeaderboard(){
        if( IsEnableGooglePlayGameService() ) {
            GPGS_Log( "Open Leader Board." );
            // openAllLeaderboardsUI returns false only when no account is signed in; the loop then
            // calls connect and spins until mActivityResultEnd is set by succeedSignIn or
            // onActivityResult. Trace: if connect attempt k succeeds, count ends at k, so the
            // board opens only for k up to 10; at most twelve attempts are made, after which count
            // is 11 and nothing opens.
            if (!mActivity.openAllLeaderboardsUI()) {
                int count = 0;
                while (!mActivity.isConnect()) {
                    clearActivityResultEnd();
                    mActivity.connect();
                    // The flag is set by succeedSignIn or onActivityResult, which run on the UI
                    // thread, so this method must be called from another thread or the spin never
                    // ends.
                    while (!isActivityResultEnd()) {
                        // wait until signIn() is finished.
                    }
                    if (count > 10) break;
                    count++;
                }
                if( count<=10 ) {
                    // Reset so the flag next reports the leaderboard screen's own result.
                    clearActivityResultEnd();
                    mActivity.openAllLeaderboardsUI();
                }
            }
        }
    }

    /**
     * 実績画面を開く
     */
    static void OpenAchievements(){
        if( IsEnableGooglePlayGameService() ) {
            GPGS_Log( "Open Achievement." );
            // Same reconnect-and-retry flow and counts as OpenLeaderboard, but for the
            // achievements screen.
            if( !mActivity.openAchievementUI() ) {
                int count = 0;
                while (!mActivity.isConnect()) {
                    clearActivityResultEnd();
                    mActivity.connect();
                    while (!isActivityResultEnd()) {
                        // wait until signIn() is finished.
                    }
                    if (count > 10) break;
                    count++;
                }
                if( count<=10 ) {
                    clearActivityResultEnd();
                    mActivity.openAchievementUI();
                }
            }
        }
    }

    //Google Play Game Service を利用可能な場合はtrue、それ以外の場合はfalse。
    public static boolean IsEnableGooglePlayGameService(){
        GPGS_Log("Enable Google?");
        // True only when Play services were found available and an account is currently signed in.
        return isAvailableGooglePlayService() && mActivity.isConnect();
    }

    //リーダーボード・実績を利用可能な場合はtrue、それ以外の場合はfalse。
    public static boolean IsLogin(){
        // Unlike IsEnableGooglePlayGameService, this does not check the Play services availability
        // flag.
        return mActivity.isConnect();
    }



    // For initialization -----------------------------------------------------------------------------------------------

    /**
     * サインインの初期化
     */
    private void initSignIn(){
        // Keeps the first client, so the options below apply only once per activity instance.
        if(mSignInClient!=null) {
            GPGS_Log( "Google SignIn Client already created." );
            return;
        }

        // Default games sign-in options, plus a request for the e-mail address and the Games
        // scope.
        GoogleSignInOptions signInOption = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES)
                .build();

        mSignInClient = GoogleSignIn.getClient(mActivity, signInOption);
    }

    /**
     * サインイン処理
     */
    private void startSignIn(){
        // An account is already present, so the wait flag is marked done without contacting the
        // client.
        if(isConnect()){
            succeedSignIn();
        }else{
            GPGS_Log( "Connecting client..." );
            connect();
        }
    }


    /**
     * When true, failed interactive sign-ins show an error dialog.
     */
    private boolean mDispSignInError = false;
    /**
     * Starts true so nothing appears pending until clearActivityResultEnd is called; set back to
     * true by succeedSignIn and by every onActivityResult.
     */
    private boolean mActivityResultEnd = true;
    /**
     * Last result passed to onActivityResult, or RESULT_OK after a successful sign-in.
     */
    private int mActivityResultCode = Activity.RESULT_OK;

    private boolean mAvailableGooglePlayService = false;


    /**
     * These static helpers reach instance state through mActivity, so the native side can use them
     * without holding the activity.
     */
    static void setDispSignInError( boolean disp ){
        mActivity.mDispSignInError = disp;
    }
    static void clearActivityResultEnd(){
        mActivity.mActivityResultEnd = false;
    }
    static boolean isActivityResultEnd(){
        return mActivity.mActivityResultEnd;
    }
    static int getActivityResultCode(){
        return mActivity.mActivityResultCode;
    }
    static boolean isAvailableGooglePlayService(){
        return mActivity.mAvailableGooglePlayService;
    }

    /**
     * Maps a game-side ID to a Play Games ID; returning iderr makes the static report methods skip
     * the call.
     */
    public abstract String getIDString( String s_id );


    /**
     * ログイン状態をネイティブ側へ通知する
     */

    public native void ALSetLoginState( boolean isLogin );


    /**
     * サインインの成功処理
     */
    private void succeedSignIn() {
        // Releases any Open* wait loop and records success.
        mActivityResultEnd = true;
        mActivityResultCode = Activity.RESULT_OK;
    }


    @Override
    protected void onStart() {
        GPGS_Log("onStart");
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GPGS_Log("---------------- onActivity Result");

        switch (requestCode){
            case REQUEST_SIGN_IN :
                // On failure, resultCode is replaced by the sign-in status code, so the value
                // stored at the end of this method is that status code, not the activity result.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    succeedSignIn();
                }else{
                    resultCode = result.getStatus().getStatusCode();
                    GPGS_Log( "Sign In failed code: " + resultCode + " message: " + result.getStatus().getStatusMessage());
                    // Only a user cancellation reports the logged-out state to the native side;
                    // other failures leave it unchanged.
                    if( resultCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ){
                        ALSetLoginState(false);
                    }
                    // The cancellation and failure messages are shown only when the native side
                    // has enabled them through setDispSignInError.
                    if( mDispSignInError ) {
                        if( resultCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ) {
                            errorDialog("cancelled connection to Google Play.");
                        }else {
                            errorDialog("Failed to connect to Google Play.");
                        }
                    }
                }
                break;
            case REQUEST_ACHIEVEMENTS :
            case REQUEST_LEADERBOARD :
                // Reported when the user signed out from the Games screen; disconnect signs out
                // the client too and tells the native side.
                if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
                    // Games向け戻る＆ログアウトで表示されるダイアログで
                    // 「はい」が選択された場合
                    disconnect();
                }
                break;

            case REQUEST_AVAILABILITY:
                if( resultCode == Activity.RESULT_OK ){
                    // Google Play service が利用可能になった
                    mAvailableGooglePlayService = true;
                }
                break;
            default : break;
        }

        // Runs for every request code, unknown ones included, so any returning screen releases a
        // waiting Open* loop.
        mActivityResultEnd = true;
        mActivityResultCode = resultCode;
    }


    // Play Games API -----------------------------------------------------------------------------

    /**
     * 接続を行う
     */
    private void connect(){
        // Only a built client with no signed-in account leads to a sign-in attempt; the other two
        // cases only log and leave the wait flag as it is.
        if(mSignInClient == null){
            GPGS_Log( "GoogleSignInClient not initialized." );
        }
        else if(isConnect()){
            GPGS_Log( "Google service is already connected." );
        }
        else{
            silentSignIn();
        }
    }

    /**
     * 切断を行う
     */
    private void disconnect(){
        // Signs out only when an account is present.
        if(!isConnect()){
            GPGS_Log( "Call signOut before signed in." );
        }
        else{
            signOut();
        }
    }

    /**
     * 接続を確認する
     * @return 接続成功の場合true
     */
    private boolean isConnect(){
        // A non-null last signed-in account counts as connected; no token or server check is made.
        GoogleSignInAccount a = GoogleSignIn.getLastSignedInAccount(mActivity);
        return a != null;
    }


    /**
     * 実績リストを開く.
     */
    public boolean openAchievementUI() {
        // Returns true as soon as the intent is requested; the screen opens later, once the task
        // succeeds, and nothing opens if that task fails.
        if(!isConnect()) {
            GPGS_Log("*** Open Achievement Error : not Connection!");
            return false;
        }
        if(mActivity != null){
            AchievementsClient client = Games.getAchievementsClient(mActivity,
                    GoogleSignIn.getLastSignedInAccount(mActivity));
            client.getAchievementsIntent().addOnSuccessListener(
                    new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            mActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
                        }
                    });
        }
        return true;
    }
    /**
     * 実績を解除します.
     * @param strAchievementId String 実績ID
     */
    public boolean unlockAchievement(String strAchievementId) {
        // The returned task is not observed, so true only means the call was made while signed in.
        if(!isConnect()) {
            GPGS_Log("*** Unlock Achievement Error : not Connection!");
            return false;
        }
        Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).unlock(strAchievementId);
        return true;
    }
    /**
     * 実績の解除状況を追加します.
     * @param strAchievementId String 実績ID
     */
    public boolean incrementAchievement(String strAchievementId, int numSteps) {
        // Same as unlockAchievement: numSteps is sent without waiting for a result.
        if(!isConnect()) {
            GPGS_Log("*** Incliment Achievement Error : not Connection!");
            return false;
        }
        Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).increment(strAchievementId, numSteps);
        return true;
    }

    /**
     * すべてのリーダーボードを開く
     */
    public boolean openAllLeaderboardsUI() {
        // Same asynchronous pattern as openAchievementUI, showing the list of all leaderboards.
        if(!isConnect()) {
            GPGS_Log("*** Open All LeaderBoards UI Error : not Connection!");
            return false;
        }
        if(mActivity != null) {
            LeaderboardsClient client = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
            client.getAllLeaderboardsIntent().addOnSuccessListener(
                    new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            mActivity.startActivityForResult(intent, REQUEST_LEADERBOARD);
                        }
                    });
        }
        return true;
    }


    /**
     * リーダーボードを開く.
     * @param strLeaderboardId String リーダーボードID
     */
    public boolean openLeaderboardUI(String strLeaderboardId) {
        // Opens a single board by its Play Games ID; its result also arrives under
        // REQUEST_LEADERBOARD.
        if(!isConnect()) {
            GPGS_Log("*** Open LeaderBoards UI Error : not Connection!");
            return false;
        }
        if(mActivity != null) {
            LeaderboardsClient client = Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
            client.getLeaderboardIntent(strLeaderboardId)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            mActivity.startActivityForResult(intent, REQUEST_LEADERBOARD);
                        }
                    });
        }
        return true;
    }
    /**
     * スコアを登録します.
     * @param strLeaderboardId String リーダーボードID
     * @param Score long スコア
     */
    public boolean submitScore(String strLeaderboardId, long Score) {
        // Fire-and-forget submission; the result of the task is not checked.
        if(!isConnect()) {
            GPGS_Log("*** Submit Score Error : not Connection!");
            return false;
        }
        Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).submitScore(strLeaderboardId, Score);
        return true;
    }
    /**
     * Returns true only for SUCCESS. The three codes grouped below get the platform's resolution
     * dialog, whose outcome returns under REQUEST_AVAILABILITY; any other code is just logged.
     */
    public boolean isGoogleApiAvailable(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(mActivity);
        boolean ret = false;
        switch( result ){
            case ConnectionResult.SUCCESS :
                ret = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                api.getErrorDialog( mActivity, result, REQUEST_AVAILABILITY, null).show();
                break;
            default:
                GPGS_Log("Failed : Google Play Services Available.");
        }
        return ret;
    }


    // Private method ------------------------------------------------------------------------------

    /**
     * サイレントサインイン
     * ユーザがすでにサインインしている場合は、その情報でサインイン処理を行う
     */
    private void silentSignIn(){
        // Reuses a previous sign-in without UI; the listener is bound to the activity, so it is
        // dropped if the activity stops first.
        Task<GoogleSignInAccount> task = mSignInClient.silentSignIn();
        task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    succeedSignIn();
                }
                else {
                    GPGS_Log( "Silent Sign In failed. Try Interactive Sign In." );
                    // The wait flag stays cleared until the sign-in screen returns through
                    // onActivityResult.
                    interactiveSignIn();
                }
            }
        });
    }

    /**
     * インタラクティブサインイン
     * インテントを表示しログインをおこない、サインイン処理を行う
     */
    private void interactiveSignIn(){
        mActivity.startActivityForResult(mSignInClient.getSignInIntent(), REQUEST_SIGN_IN);
    }

    /**
     * サインアウト
     */
    private void signOut(){
        GPGS_Log( "Signed out." );
        // The sign-out task is not awaited; the native side is told about the logout right away.
        mSignInClient.signOut();
        ALSetLoginState(false);
    }

    /**
     * エラーを表示する
     * @param message 表示内容
     */
    private void errorDialog(String message){
        // A dialog with a single OK button that only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setMessage(message).setNeutralButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
