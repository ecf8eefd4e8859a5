/*
 * Hosts the game screen: it loads the native library, builds a full-screen layout holding one
 * ALSurfaceView, and starts that view's update loop. Touch and key events are converted and passed
 * to static setters on the view, but only after ALSurfaceView._InitComplete is set and while
 * updates are enabled. Static fields such as _Layout, _Handler, MainActivity and the flags are
 * shared with other classes like ALAndroid, so onCreate must run before anything uses them.
 * Immersive full-screen mode is reapplied on focus gain, resume, touches, volume keys and dialog
 * close. Pause and resume only toggle flags that the surface view reads.
 */
package jp.co.welletro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.johren.game.sdk.app.JohrenActionbarActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/*
 *	@brief		アプリケーション管理クラス
 *				SurfaceViewを生成し、メインループの更新を開始します。
 */
public class ALActivity extends JohrenActionbarActivity{

    // ExtraViewの表示ON/OFF
    protected static boolean          _ExtraViewDisp = false;
    /**
     * When true, onBackPressed shows an OK/Cancel dialog before finishing. It is set through
     * UseBackConfirm.
     */
    protected static boolean          _UseBackConfirm = true;
    /**
     * When true, the immersive full-screen path and the real-size enlargement of the ALSurfaceView
     * dimensions are skipped, so the navigation bar stays visible. It is set through
     * SetDispNavigation.
     */
    protected static boolean          _DispNavigationFlag = false;
    /**
     * Starts false, so the back key does nothing in onBackPressed until SetEnableBackButton(true)
     * is called.
     */
    protected static boolean          _EnableBackButton = false;

    // レイアウト階層
    public static RelativeLayout   _Layout = null;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run on that thread. It is
     * null until onCreate runs.
     */
    public static Handler _Handler = null;

    // SurfaceViewグループ
    private static ALSurfaceView      _SurfaceView = null;

    protected static RelativeLayout GetLayout()
    {
        return _Layout;
    }

    public static Handler GetHandler()
    {
        return _Handler;
    }

    /**
     * Set at the start of onCreate. Static helpers in ALAndroid reach the window and system
     * services through it, so they are only usable after the first onCreate.
     */
    public static ALActivity MainActivity = null;


    // アクティビティ生成時
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        MainActivity = this;

        // ネイティブライブラリ
        String strSo = getFilesDir().getPath() + "/../lib/libWelletroApp.so";
        // Looks for the library in three places in turn: a lib directory beside the files
        // directory, then the files directory, then the cache directory. If the first exists, the
        // library is loaded by name through the normal library path. If only the second or third
        // exists, that file is loaded by absolute path. If none exists, the normal name-based load
        // is used.
        File fileSo = new File( strSo );
        if( !fileSo.exists() )
        {
            strSo = getFilesDir().getPath() + "/libWelletroApp.so";
            fileSo = new File( strSo );
            if( !fileSo.exists() )
            {
                strSo = getCacheDir().getPath() + "/libWelletroApp.so";
                fileSo = new File( strSo );
                if( !fileSo.exists() )
                {
                    // 通常のライブラリ読み込み
                    System.loadLibrary( "WelletroApp" );
                }
                else
                {
                    System.load( strSo );
                }
            }
            else
            {
                System.load( strSo );
            }
        }
        else
        {
            // アプリのlibディレクトリにある場合は通常の読み込み
            System.loadLibrary( "WelletroApp" );
        }

        // タイトルを非表示にする
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Requested before setContentView, because the platform only accepts window features
        // before content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // On API 19 and later with the navigation bar hidden, ALSurfaceView._Width and _Height are
        // raised to the full physical display size including system bars, and are never lowered.
        // For example, a stored 1080x1920 with a real size of 1080x2160 becomes 1080x2160.
        if( !_DispNavigationFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
	        Point p = getRealSize( this );
	        if( p.x > ALSurfaceView._Width )
	        {
	            ALSurfaceView._Width = p.x;
	        }
	        if( p.y > ALSurfaceView._Height )
	        {
	            ALSurfaceView._Height = p.y;
	        }
        }

        // フルスクリーンにする
        SetFullScreen();

        // レイアウト
        _Layout = new RelativeLayout( this );
        setContentView( _Layout );

        // メイン描画SurfaceView
        _SurfaceView = new ALSurfaceView( this );

        _Handler = new Handler();

        // UIスレッドでのSurfaceView追加
        Timer timer = new Timer();
        // The surface view is added to the layout one second later. The Timer runs its task on its
        // own thread, so the add is posted back to the UI thread, where view changes must happen.
        // The update loop is started just below without waiting for the add.
        timer.schedule( new TimerTask() {

            @Override
            public void run() {
                Log.d( "run", "TimerTask Thread id = " + Thread.currentThread().getId() );
                runOnUiThread( new Runnable()
                {
                    public void run() {
                        // SurfaceViewをレイアウトに追加
                        _Layout.addView( _SurfaceView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
                    }
                } );
            };

        }, 1000 );

        ALActivity.StartUpdate();
    }

    /**
     * Reapplies full-screen mode and does nothing while _DispNavigationFlag is set. It is called
     * often, so on API 19 and later the system UI call is skipped when the decor view already
     * reports the value 5894.
     */
    void SetFullScreen()
    {
        if( !_DispNavigationFlag )
        {
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
	        {
	            // Android 4.4 / API KITKAT レベル 19 以上のみ
	            View decorView = getWindow().getDecorView();
	            if( decorView.getSystemUiVisibility() != 5894 )
	            {
	                // Sticky immersive mode keeps the bars hidden and shows them only briefly
	                // after a swipe. The layout flags keep the content sized as if the bars were
	                // absent.
	                decorView.setSystemUiVisibility(
	                      // Remember that you should never show the action bar if the
	                      // status bar is hidden, so hide that too if necessary.
	                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
	                      | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
	                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                        );
	            }
	        }
	        else
	        {
	            // Before API 19 only the status bar is hidden, through the window fullscreen flag.
	            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                                  WindowManager.LayoutParams.FLAG_FULLSCREEN );
	        }
        }
    }

    // フォーカス変化時
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );

        // The surface view reads this flag, and it is updated on both gain and loss. The size
        // refresh and full-screen reapplication happen only on gain.
        ALSurfaceView.FocusFlag = hasFocus;

        if( hasFocus )
        {
            if( !_DispNavigationFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
		        Point p = getRealSize( this );
		        if( p.x > ALSurfaceView._Width )
		        {
		            ALSurfaceView._Width = p.x;
		        }
		        if( p.y > ALSurfaceView._Height )
		        {
		            ALSurfaceView._Height = p.y;
		        }
            }
            SetFullScreen();
        }
    }

    /**
     * Hook for subclasses; the base version does nothing. SetDispExtraView calls it on the UI
     * handler after updating _ExtraViewDisp.
     */
    protected void DoDispExtraViewChange()
    {
    }

    // アクティビティがユーザからのやりとりができなくなったとき
    @Override
    public void onPause()
    {
        super.onPause();

        // Pausing only raises flags for the surface view and sound handling to act on; no thread
        // is stopped here.
        ALSurfaceView.PauseFlag = true;
        ALSurfaceView.SoundPauseRequestFlag = true;
    }

    // アクティビティとのやりとりが再開された状態
    @Override
    public void onResume()
    {
        super.onResume();

        ALSurfaceView.PauseFlag = false;
        ALSurfaceView.SoundPauseRequestFlag = false;

        // 入力欄のタッチフォーカスを解除
        for( int i = 0; i < ALNativeEdit.GetEditeTextCount(); ++i )
        {
            if( ALNativeEdit.GetEditText( i ) != null )
            {
                ALNativeEdit.GetEditText( i ).setFocusableInTouchMode( false );
            }
        }

        SetFullScreen();
    }

    // アクティビティ終了時
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Marks the test as ended for IsTestEnd. Outside test mode the whole process is terminated
        // with System.exit, which also ends native and background threads. In test mode the
        // process keeps running.
        _TestEnd = true;

        if( !_TestMode )
        {
            // テストモード以外はSystem.exitで抜ける
            System.exit( 0 );
        }
    }

    /*	タッチイベントが発生した時に呼び出されます.
     *	タッチ処理はそのままALライブラリへ引数を整えて受け渡し。
     */
    @Override
    public boolean onTouchEvent( MotionEvent me )
    {
        // While updates are stopped, touches are reported as unhandled and never reach the
        // superclass.
        if( !isUpdateEnabled() )
        {
            return false;
        }

        // Touch events that arrive before the surface view finishes initializing are only passed
        // to the superclass.
        if( ALSurfaceView._InitComplete )
        {
            SetFullScreen();

            // マルチタッチ対応
            int            nAction          = me.getAction();   // タッチイベントの種類
            final int      nPointerCount    = me.getPointerCount(); // タッチ箇所の数
            float          fX = 0;             // X 座標
            float          fY = 0;             // Y 座標

            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame( rectangle );

            int[] loc_int = new int[2];
            _SurfaceView.getLocationOnScreen( loc_int );

            // This offset is the difference between the screen and view-local positions of the
            // primary pointer, which is the screen position of the view that received the event.
            // Adding it to each pointer's local coordinate gives a screen coordinate, and
            // subtracting the surface view's screen location makes it surface-local. With offset
            // (0, 0), the surface at (0, 48) and getY 148, fY is 100.
            float fRawOffsetX = me.getRawX() - me.getX();
            float fRawOffsetY = me.getRawY() - me.getY();

            // タッチイベントのアクションごとの処理
            switch( nAction & 0xff )
            {
            // 指が触れている間
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Every pointer in the event is reported as down under its pointer id, so a move
                // refreshes all active touches at once.
                for( int nTouchID=0; nTouchID<nPointerCount; nTouchID++ )
                {
                    fX = me.getX( nTouchID ) - loc_int[0] + fRawOffsetX;
                    fY = me.getY( nTouchID ) - loc_int[1] + fRawOffsetY;
                    _SurfaceView.ALSetTouch( me.getPointerId( nTouchID ), fX, fY, true );
                }
                break;

            // 1点以上で指を離したとき
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Every pointer in the event, not only the one lifted, is reported as released at
                // its current position.
                for( int nTouchID=0; nTouchID<nPointerCount; nTouchID++ )
                {
                    fX = me.getX( nTouchID ) - loc_int[0] + fRawOffsetX;
                    fY = me.getY( nTouchID ) - loc_int[1] + fRawOffsetY;
                    _SurfaceView.ALSetTouch( me.getPointerId( nTouchID ), fX, fY, false );
                }
            }
        }

        return super.onTouchEvent( me );
    }

    // パッド/ボタン入力を処理
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // Key events are likewise reported as unhandled while updates are stopped.
        if( !isUpdateEnabled() )
        {
            return false;
        }

        if( ALSurfaceView._InitComplete )
        {
            if( event.getAction() == KeyEvent.ACTION_UP )
            {
                // Released keys clear a state in the surface view. Back and menu go to ALSetButton
                // as 2 and 1 and then continue to the superclass. Each pad key maps to its own bit
                // (D-pad up 1, down 2, right 4, left 8, then A 16, doubling up to mode 262144) and
                // is consumed by returning true.
                switch( event.getKeyCode() )
                {
                case KeyEvent.KEYCODE_BACK:
                    _SurfaceView.ALSetButton( 2, false );
                    break;
                case KeyEvent.KEYCODE_MENU:
                    _SurfaceView.ALSetButton( 1, false );
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    _SurfaceView.ALSetPad( 8, false );
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    _SurfaceView.ALSetPad( 4, false );
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    _SurfaceView.ALSetPad( 2, false );
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    _SurfaceView.ALSetPad( 1, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_A:
                    _SurfaceView.ALSetPad( 16, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_B:
                    _SurfaceView.ALSetPad( 32, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_C:
                    _SurfaceView.ALSetPad( 64, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_X:
                    _SurfaceView.ALSetPad( 128, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    _SurfaceView.ALSetPad( 256, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Z:
                    _SurfaceView.ALSetPad( 512, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    _SurfaceView.ALSetPad( 1024, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    _SurfaceView.ALSetPad( 2048, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_L2:
                    _SurfaceView.ALSetPad( 4096, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R2:
                    _SurfaceView.ALSetPad( 8192, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    _SurfaceView.ALSetPad( 16384, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    _SurfaceView.ALSetPad( 32768, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_START:
                    _SurfaceView.ALSetPad( 65536, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    _SurfaceView.ALSetPad( 131072, false );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_MODE:
                    _SurfaceView.ALSetPad( 262144, false );
                    return true;
                // Volume keys are left to the superclass so the volume still changes, but full
                // screen is reapplied after them.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    SetFullScreen();
                    break;
                default:
                    break;
                }
            }
            else if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                // Pressed keys set the same button numbers and bits as the release branch. A menu
                // press is consumed here, while a menu release and both back events reach the
                // superclass, where a back release leads to onBackPressed.
                switch( event.getKeyCode() )
                {
                case KeyEvent.KEYCODE_BACK:
                    _SurfaceView.ALSetButton( 2, true );
                    break;
                case KeyEvent.KEYCODE_MENU:
                    _SurfaceView.ALSetButton( 1, true );
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    _SurfaceView.ALSetPad( 8, true );
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    _SurfaceView.ALSetPad( 4, true );
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    _SurfaceView.ALSetPad( 2, true );
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    _SurfaceView.ALSetPad( 1, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_A:
                    _SurfaceView.ALSetPad( 16, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_B:
                    _SurfaceView.ALSetPad( 32, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_C:
                    _SurfaceView.ALSetPad( 64, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_X:
                    _SurfaceView.ALSetPad( 128, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    _SurfaceView.ALSetPad( 256, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Z:
                    _SurfaceView.ALSetPad( 512, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    _SurfaceView.ALSetPad( 1024, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    _SurfaceView.ALSetPad( 2048, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_L2:
                    _SurfaceView.ALSetPad( 4096, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_R2:
                    _SurfaceView.ALSetPad( 8192, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    _SurfaceView.ALSetPad( 16384, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    _SurfaceView.ALSetPad( 32768, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_START:
                    _SurfaceView.ALSetPad( 65536, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    _SurfaceView.ALSetPad( 131072, true );
                    return true;
                case KeyEvent.KEYCODE_BUTTON_MODE:
                    _SurfaceView.ALSetPad( 262144, true );
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    SetFullScreen();
                    break;
                default:
                    break;
                }
            }
        }

        return super.dispatchKeyEvent( event );
    }

    /**
     * Within this class, _TestMode only decides whether onDestroy exits the process. _TestEnd and
     * _ResultCode are stored here and read back through the getters below.
     */
    private static boolean _TestMode = false;
    private static boolean _TestEnd  = false;

    private static int      _ResultCode;

    /**
     * 更新停止
     */
    protected static void StopUpdate()
    {
        ALSurfaceView.StopUpdate();
    }

    /**
     * 更新開始
     */
    protected static void StartUpdate()
    {
        ALSurfaceView.StartUpdate();
    }

    /**
     * 更新フラグ
     */
    protected static boolean isUpdateEnabled()
    {
        // onTouchEvent and dispatchKeyEvent read this to drop input while updates are stopped.
        return ALSurfaceView.isUpdateEnabled();
    }

    //***********************************************
    //  メンバ
    //***********************************************
    public void SetDispExtraView( boolean isViewable )
    {
        // Stores the flag at once and runs the subclass hook later on the UI thread through
        // _Handler. This lets other threads call it once onCreate has created the handler.
        _ExtraViewDisp = isViewable;

        _Handler.post( new Runnable(){
            public void run() {
                DoDispExtraViewChange();
            }
        });
    }

    /**
     * Holds the confirmation dialog while it is shown; Cancel resets it to null.
     */
    private static AlertDialog alertdialog = null;

    @Override
    public void onBackPressed()
    {
        if( !_EnableBackButton )
        {
            return;
        }

        // The dialog is built and shown from a runnable on the UI handler, and OK finishes the
        // activity. Full screen is reapplied now, on Cancel and on any dismissal. The method
        // returns without calling the superclass, so the back key does not close the activity by
        // itself.
        if( _UseBackConfirm )
        {
            _Handler.post( new Runnable(){
                public void run() {
                    alertdialog = new AlertDialog.Builder(ALActivity.this)
                    .setTitle("アプリ終了確認")
                    .setMessage("アプリを終了します。よろしいですか？")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("キャンセル",  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertdialog = null;
                            SetFullScreen();
                        }
                    })
                    .create();

                    alertdialog.setOnDismissListener( new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss( DialogInterface dialog )
                        {
                            SetFullScreen();
                        }});
                    alertdialog.show();
                }
            });
            SetFullScreen();
            return;
        }
        else
        {
            // Without confirmation the activity finishes directly, and the superclass call then
            // applies its default back handling.
            finish();
            super.onBackPressed();
        }
    }

    public int GetVersionCode(){
        PackageManager pm = getPackageManager();
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo( getPackageName(), 0 );
            versionCode = packageInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException e ){
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns total device memory in kilobytes. totalMem is in bytes, so 3221225472 bytes gives
     * 3145728. Below API 16 it returns 0.
     */
    public int GetDeviceRAMSize(){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
	        ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
	        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	        activityManager.getMemoryInfo( info );

	        return (int) ( info.totalMem / 1024 ); // KBに変換
        }
        else
        {
        	return 0;
        }
    }

    public String GetVersionName(){
        PackageManager pm = getPackageManager();
        // Stays the empty string if the package lookup fails.
        String versionName = "";
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo( getPackageName(), 0 );
            versionName = packageInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException e ){
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns the package's last update time in milliseconds since the epoch, or 0 if the lookup
     * throws any exception.
     */
    public long GetBuildDateTime(){
        PackageManager pm = getPackageManager();
        long ret = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo( getPackageName(), 0 );
            ret = packageInfo.lastUpdateTime;
        }
        catch( Exception e ){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Passes the feature name straight to PackageManager.hasSystemFeature.
     */
    public boolean HasSystemFeature( String str ){
        PackageManager pm = getPackageManager();

        return pm.hasSystemFeature( str );
    }

    // Android戻るボタンキー確認ダイアログを表示
    public static void UseBackConfirm( boolean isUse ){
        _UseBackConfirm = isUse;
    }

    // 画面サイズをナビゲーションバーを含めたものにする
    public static void SetDispNavigation( boolean isUse ){
        _DispNavigationFlag = isUse;
    }

    // サイズを取得
    public static Point getRealSize ( final Activity activity )
    {
        // Uses getRealSize from API 17, which counts the system bars, and the raw width and height
        // via reflection from API 13.
        // Below 13, or if reflection fails, it returns (0, 0).
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // Stays (0, 0) below API 13 or when reflection fails. Callers keep a size only if it is
        // larger than the current one, so a zero result leaves their sizes unchanged.
        Point screenSize = new Point( 0, 0 );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){ // Screen Resolution Api 17

            display.getRealSize( screenSize );

        }else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ){// Screen Resolution API 13

            try {
                final Method mGetRawW = Display.class.getMethod( "getRawWidth" );
                final Method mGetRawH = Display.class.getMethod( "getRawHeight" );
                // invoke returns boxed Integer values, which are unboxed for Point.set.
                screenSize.set( (Integer) mGetRawW.invoke( display ),
                               (Integer) mGetRawH.invoke( display ) );
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        return screenSize;
    }

    public static void SetEnableBackButton( boolean isUse ){
        _EnableBackButton = isUse;
    }

    /**
     * Must be called before the activity is destroyed for onDestroy to skip System.exit.
     */
    public static void SetTestMode()
    {
        _TestMode = true;

    }
    public static void SetTestEnd()
    {
        _TestEnd = true;
    }

    public static void SetResultCode( int nResult )
    {
        _ResultCode = nResult;
    }

    public static boolean IsTestMode()
    {
        return _TestMode;
    }

    public static boolean IsTestEnd()
    {
        return _TestEnd;
    }

    public static int GetResultCode()
    {
        return _ResultCode;
    }

    /*******************************************
     *
     *             JOHREN
     *
     ******************************************/
    @Override
    public void onJohrenAutoAuthSuccess(String jsonStr) {
    }

    @Override
    public void onJohrenAutoAuthFailed(String jsonStr) {
    }

    @Override
    public void onJohrenAuthSuccess(String jsonStr) {
    }

    @Override
    public void onJohrenAuthFailed(String jsonStr) {

    }
    /*******************************************
    *
    *             JOHREN
    *
    ******************************************/
}
