/*
 * Static bridge that gives the native side platform services: HTTP requests, WebSocket clients,
 * storage paths, keeping the screen on, browser and mail intents, locale, output sample rate and
 * vibration. HTTP threads and WebSocket clients live in two static lists, indexed by small
 * integers that callers pass back later. Helpers that use ALActivity.MainActivity or
 * ALActivity.GetHandler() need ALActivity.onCreate to have run first. The lists use no locking.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class ALAndroid
{
    /**
     * Created on the first Vibrate call and reused afterwards.
     */
    static private Vibrator vibrator = null;

    // ALHttpThreadのリスト
    static private ArrayList<ALHttpThread> _HttpThreadList = new ArrayList<ALHttpThread>();

    static public void GetHttp( String url, int listIndex )
    {
        Log.i( "Welletro", "GetHttpOpen " + url );

        // Grows the list until listIndex is valid, giving each new thread its own list position.
        // For example, listIndex 2 on an empty list creates threads 0, 1 and 2. Existing threads
        // are reused, so a new request on an index replaces that thread's URL before it starts. A
        // negative index makes get throw.
        while( _HttpThreadList.size() <= listIndex )
        {
            ALHttpThread httpThread = new ALHttpThread( _HttpThreadList.size() );
            _HttpThreadList.add(httpThread);
        }

        ALHttpThread thread = _HttpThreadList.get(listIndex);

        thread.SetUrl( url );

        thread.StartGet();
    }

    static public void PostHttp( String url, byte[] header, byte[] body, int listIndex )
    {
        Log.i( "Welletro", "PostHttpOpen " + url );

        // Grows the list the same way as GetHttp. The header and body are set on the reused thread
        // before StartPost.
        while(_HttpThreadList.size() <= listIndex)
        {
            ALHttpThread httpThread = new ALHttpThread( _HttpThreadList.size() );
            _HttpThreadList.add(httpThread);
        }

        ALHttpThread thread = _HttpThreadList.get(listIndex);

        thread.SetUrl( url );
        thread.SetHeader( header );
        thread.SetBody( body );

        thread.StartPost();
    }

    /**
     * Maps a numeric location code to a directory path: 0 is cache, 1 is internal files, and 3 and
     * 4 are the app's external files and cache directories, empty when external storage is
     * unavailable. Code 2 yields the empty string, and any code outside 0 to 5 yields null.
     */
    static public String GetSystemPath( final Activity activity, int path )
    {
        switch( path )
        {
        case 0: // キャッシュ
            return activity.getCacheDir().getPath();
        case 1: // 内部ストレージ
            return activity.getFilesDir().getPath();
        case 2: // 外部ストレージ ルート
            return "";
        case 3: // 外部ストレージ パッケージ内
            {
                File obb = activity.getExternalFilesDir( null );

                if( obb == null )
                {
                    return "";
                }

                return obb.getPath();
            }
        case 4: // 外部ストレージ キャッシュ

            File obb = activity.getExternalCacheDir();

            if( obb == null )
            {
                return "";
            }
            return obb.getPath();
        case 5: // 外部SDカード
            // Takes the first path of getStoragePaths with both omit bits. Failing that, it takes
            // the first of getStoragePaths(GET_ALL_STORAGE), but only when that lists more than one
            // path; otherwise the result is empty.
            ExternalStorageChecker esc = new ExternalStorageChecker ();
	        String[] strs = esc.getStoragePaths( ExternalStorageChecker.OMIT_DEFAULT_STORAGE | ExternalStorageChecker.OMIT_UNMOUNT_STORAGE );

	        if( strs.length > 0 )
	        {
		        return strs[0];
	        }

	        strs = esc.getStoragePaths( ExternalStorageChecker.GET_ALL_STORAGE );

            if( strs.length > 1 )
            {
                return strs[0];
            }

            return "";
        }
        return null;
    }

    /**
     * Both branches post to the UI handler, because window flags must be changed on the UI thread.
     * Each one changes the window of ALActivity.MainActivity.
     */
    static public void WakeLock( final Activity activity, boolean isEnabled )
    {
        if( isEnabled ){
            // wake lockを有効にします。
            ALActivity.GetHandler().post( new Runnable() {
                public void run()
                {
                    ALActivity.MainActivity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }} );
        }
        else
        {
            ALActivity.GetHandler().post( new Runnable() {
                public void run()
                {
                ALActivity.MainActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }} );
        }
    }

    // ALWebSocketClientのリスト
    static private ArrayList<ALWebSocketClient> _WebSocketList = new ArrayList<ALWebSocketClient>();

    static public ALWebSocketClient CreateWebSocket( String url )
    {
        // Reuses the first slot freed by RemoveWebSocket, or else appends a null placeholder. For
        // example, [a, null, c] gives the new client index 1, and [a, b] gives index 2. The client
        // receives its index so GetWebSocket can find it again.
        int nIndex = -1;

        for( int i = 0; i < _WebSocketList.size(); ++i )
        {
            if( _WebSocketList.get( i ) == null )
            {
                nIndex = i;
                break;
            }
        }

        if( nIndex == -1 )
        {
            nIndex = _WebSocketList.size();
            _WebSocketList.add(null);
        }

        try {
            URI uri = new URI( url );

            ALWebSocketClient client = new ALWebSocketClient( nIndex, uri );

            _WebSocketList.set( nIndex, client );

            return client;
        } catch ( URISyntaxException e ) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for a removed slot and throws for an index that was never created.
     */
    static public ALWebSocketClient GetWebSocket( int nIndex )
    {
        return _WebSocketList.get( nIndex );
    }

    /**
     * Matches by reference and frees only the first matching slot. An unknown client leaves the
     * list unchanged.
     */
    static public void RemoveWebSocket( ALWebSocketClient client )
    {
        for( int i = 0; i < _WebSocketList.size(); ++i )
        {
            if( _WebSocketList.get( i ) == client )
            {
                _WebSocketList.set( i, null );
                return;
            }
        }
    }

    // システム情報取得

    //Android OSバージョン
    static public String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    //メーカー
    static public String GetManufacturer()
    {
        return Build.MANUFACTURER;
    }

    //モデル
    static public String GetModel()
    {
        return Build.MODEL;
    }

    static public void OpenBrowser( Activity activity, String urlStr )
    {
        Uri u = Uri.parse( urlStr );
        Intent i = new Intent( Intent.ACTION_VIEW, u );
        activity.startActivity( i );
    }

    /**
     * The selector with a mailto URI limits the chooser to apps that handle mail, while the
     * ACTION_SEND intent carries the fields. CC and BCC are comma-separated lists and are skipped
     * when empty. split with limit 0 drops trailing empty entries, so "p,q," yields two entries.
     * The method always returns true.
     */
    static public boolean OpenMailer( final Activity activity, String subject, String to, String text, String cc, String bcc )
    {
        // 送信アプリを選択する「Intentchooser」起動
        Intent selectorIntent = new Intent( Intent.ACTION_SENDTO );
        selectorIntent.setData( Uri.parse( "mailto:" ) );
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.putExtra( Intent.EXTRA_EMAIL, new String[] { to } );
        intent.putExtra( Intent.EXTRA_SUBJECT, subject );
        intent.putExtra( Intent.EXTRA_TEXT, text );

        if( !"".equals( cc ) )
        {
            String []cc_ary = cc.split( ",", 0 );
            intent.putExtra( Intent.EXTRA_CC, cc_ary );
        }

        if( !"".equals( bcc ) )
        {
            String []bcc_ary = bcc.split( ",", 0 );
            intent.putExtra( Intent.EXTRA_BCC, bcc_ary );
        }

        intent.setSelector( selectorIntent );

        activity.startActivity( Intent.createChooser( intent, null ) );

        return true;
    }

    static public String GetLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    static public String GetCountry()
    {
        return Locale.getDefault().getCountry();
    }

    static public int GetDefaultSampleRate( final Activity activity )
    {
        // Below API 17 the output sample rate property is unavailable, and the method returns 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
	        AudioManager am
	             = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
	        String rate = am.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE );

	        return Integer.parseInt( rate );
        }
        else
        {
        	return 0;
        }
    }

    static public void Vibrate( int nTimeFrame )
    {
        // Without the vibrate permission the call only logs a warning and returns.
        if( ContextCompat.checkSelfPermission( ALActivity.MainActivity, "android.permission.VIBRATE" ) != PackageManager.PERMISSION_GRANTED )
        {
            Log.w( "Welletro", "Vibrate permission denied" );
            return;
        }

        if( vibrator == null )
        {
            vibrator = (Vibrator) ALActivity.MainActivity.getSystemService( Context.VIBRATOR_SERVICE );
        }

        // フレーム数(60fps)をミリ秒に変換
        long lTime = nTimeFrame * 1000 / 60;
        if( lTime < 1 )
        {
            lTime = 1;
        }

        // From API 26 the duration is wrapped in a one-shot VibrationEffect at default strength;
        // below that, the duration-only call is used.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
        	vibrator.vibrate( VibrationEffect.createOneShot( lTime, VibrationEffect.DEFAULT_AMPLITUDE ) );
        }
        else 
        {
            vibrator.vibrate( lTime );
        }
    }
}
