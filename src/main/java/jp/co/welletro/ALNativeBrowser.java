/*
 * Shows one WebView inside the shared activity layout at a given pixel position and size, and
 * removes it again. Creation and release are both posted to ALActivity's handler, so they run in
 * the order they were posted, and the static _WebView field holds only the most recently created
 * view.
 */
package jp.co.welletro;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class ALNativeBrowser
{
    //ブラウザ
    private static WebView _WebView;

    /**
     * _WebViewのゲッター
     */
    public static WebView GetWebView()
    {
        return _WebView;
    }
    /**
     * レイアウトを取得する
     * @return RelativeLayout
     */
    protected static RelativeLayout GetLayout()
    {
        return ALActivity.GetLayout();
    }

    /**
     * _Handlerゲッター
     * @return _Handler
     */
    protected static Handler GetHandler()
    {
        return ALActivity.GetHandler();
    }

    /**
     * ブラウザー解放
     */
    public static void ReleaseBrowser()
    {
        GetHandler().post(new Runnable(){
            @Override
            public void run()
            {
                // Runs even when no browser exists; only the view currently held in the field is
                // removed and destroyed.
                GetLayout().removeView(_WebView);
                if (_WebView != null) {
                    _WebView.destroy();
                    _WebView = null;
                }
            }
        });
    }

    /**
     * ブラウザ作成
     * @param act アクティビティ
     * @param left_ 左端
     * @param top_　上端
     * @param width_ 幅
     * @param height_ 高さ
     * @param url URL
     */
    public static void CreateBrowser(Activity act,final int left_,final int top_,final int width_, final int height_,final String url)
    {
        GetHandler().post(new Runnable(){
            @Override
            public void run()
            {
                // Each call replaces the field, so ReleaseBrowser can only reach the newest view.
                _WebView = new WebView(act);

                _WebView.addJavascriptInterface(this, "activity");
                _WebView.setWebViewClient(new WebViewClient());
                _WebView.loadUrl(url);

                //レイアウト作成
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width_, height_);
                // Margins place the view's top-left corner relative to the layout, in pixels.
                layoutParams.topMargin = top_;
                layoutParams.leftMargin = left_;

                GetLayout().addView(_WebView, layoutParams);
            }
        });
    }
}
