/*
 * Plays one video with a single static MediaPlayer drawn onto a SurfaceView placed in the
 * activity's RelativeLayout. All state is static, so one player and the most recently shown view
 * are shared by every caller. ShowMovie and HideMovie add and remove the view on the activity
 * handler's thread, and OpenUrl prepares the source on that thread too. A PlayMovie call that
 * arrives before the source is prepared is stored in _PlayRequest. It is retried when a surface is
 * created and again when prepare finishes, and playback starts once both the player and the
 * prepared flag allow it.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class ALNativeMovie extends SurfaceView implements SurfaceHolder.Callback,MediaPlayer.OnCompletionListener
{
	/**
	 * Holder of the most recently constructed view; each constructor call overwrites it, and the
	 * player is always bound to this holder rather than to the callback's argument.
	 */
	static private SurfaceHolder _SurfaceHolder;
	static private ALNativeMovie _SurfaceView;
	static private MediaPlayer _MediaPlayer;
	static private String _Url;
	static private boolean _SurfaceReady;
	static private boolean _PlayRequest;
	static private boolean _MovieReady;
	static private boolean _MovieEnd;
	/**
	 * Position saved by HideMovie; -1 means none is saved, and StopMovie sets it back to -1.
	 */
	static private int _HideMilliSec = -1;
	
	public void	surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{
	}
	
	public void	surfaceCreated(SurfaceHolder holder)
	{
		// A surface that appears after OpenUrl binds the already existing player here; OpenUrl
		// does the binding itself when the surface came first.
		_SurfaceReady = true;
		if(_MediaPlayer != null)
		{
			_MediaPlayer.setOnCompletionListener(this);
			_MediaPlayer.setDisplay(_SurfaceHolder);
			if(_PlayRequest)
			{
				PlayMovie();
			}
		}
	}

	public void	surfaceDestroyed(SurfaceHolder holder)
	{
		// Only the flag changes; the player keeps its display until a new surface rebinds it.
		_SurfaceReady = false;
	}
	
	public	ALNativeMovie(final Context context)
	{
		super(context);
		
		_SurfaceHolder = getHolder();
		_SurfaceHolder.addCallback(this);
	}

	public void	onCompletion(MediaPlayer mp)
	{
		// Makes IsPlayMovie return false until the next PlayMovie call that actually starts the
		// player.
		_MovieEnd = true;
	}

	static public MediaPlayer	GetMediaPlayer()
	{
		return _MediaPlayer;
	}

	static protected RelativeLayout GetLayout()
	{
		return ALActivity.GetLayout();
	}

	static protected Handler	GetHandler()
	{
		return ALActivity.GetHandler();
	}

	static public void	ShowMovie(final Activity act,final int left_,final int top_,final int width_,final int height_)
	{
		// Runs on the handler so the view tree is touched on its thread. Any earlier view is
		// removed first, and the new view gets a fresh surface whose surfaceCreated rebinds the
		// player. For example, ShowMovie(act, 10, 20, 640, 360) places a 640×360 view with its
		// top-left corner 10 px from the left and 20 px from the top.
		GetHandler().post(new Runnable() {
	        public void run() 
	        {
	        	if(_SurfaceView != null)
	        	{
	        		GetLayout().removeView(_SurfaceView);
	        	}
				_SurfaceView = new ALNativeMovie(act);
				RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(
					width_,
					height_
				);
				params.topMargin = top_;
				params.leftMargin = left_;
				GetLayout().addView(_SurfaceView,params);
			}
		});
	}
	
	/**
	 * The player is created once and reused, reset before each new source; a new one is bound to a
	 * movie surface that already exists. _MovieReady is cleared before preparing, so the time
	 * getters return 0 until prepare succeeds. A PlayMovie call in between only records a request,
	 * and playback starts after prepare. An IOException leaves _MovieReady false.
	 */
	static public void	OpenUrl(String url)
	{
		_Url = url;
		if(_MediaPlayer == null)
		{
			_MediaPlayer = new MediaPlayer();
			if(_SurfaceReady)
			{
				_MediaPlayer.setOnCompletionListener(_SurfaceView);
				_MediaPlayer.setDisplay(_SurfaceHolder);
			}
		}
		_MovieReady = false;
		GetHandler().post(new Runnable() {
	        public void run() 
	        {
	        	try
	        	{
	        		// The reused player must be reset to its idle state before setDataSource will
	        		// accept a new source.
	        		_MediaPlayer.reset();
	        		_MediaPlayer.setDataSource(_Url);
	        		// Synchronous prepare, so the handler's thread blocks until the source is
	        		// ready or fails.
	        		_MediaPlayer.prepare();
					_MovieReady = true;
					if(_PlayRequest)
					{
						PlayMovie();
					}
	        	}
	        	catch(IOException e)
	        	{
	        		e.printStackTrace();
	        	}
			}
		});
	}
	
	static public void	HideMovie()
	{
		if(_MediaPlayer != null)
		{
			// The position is read before pausing so that it records where the hidden movie
			// stopped.
			_HideMilliSec = _MediaPlayer.getCurrentPosition();
			_MediaPlayer.pause();
		}
		if(_SurfaceView != null)
		{
			// Removal is posted, so _SurfaceView is nulled on the handler thread some time after
			// this call returns.
			GetHandler().post(new Runnable() {
		        public void run() 
		        {
		        	GetLayout().removeView(_SurfaceView);
		        	_SurfaceView = null;
				}
			});
		}
	}
	
	static public void	ReleaseMovie()
	{
		if(_MediaPlayer != null)
		{
			// After release the field is nulled, so the getters return 0 and the next OpenUrl
			// builds a new player.
			_MediaPlayer.release();
			_MediaPlayer = null;
		}
	}

	static public void	PlayMovie()
	{
		// Starting requires a prepared source; otherwise the request is kept for surfaceCreated or
		// for OpenUrl's prepare step.
		if((_MediaPlayer != null) && _MovieReady)
		{
			_MediaPlayer.start();
			_PlayRequest = false;
			_MovieEnd = false;
		}	
		else
		{
			_PlayRequest = true;
		}
	}
	
	static public void	StopMovie()
	{
		if(_MediaPlayer != null)
		{
			_MediaPlayer.pause();
			// Rewinds to the start and drops any saved hide position, unlike PauseMovie, which
			// keeps the position.
			_MediaPlayer.seekTo(0);
			_HideMilliSec = -1;
		}
		_PlayRequest = false;
	}
	
	static public void	PauseMovie()
	{
		if(_MediaPlayer != null)
		{
			_MediaPlayer.pause();
		}
		_PlayRequest = false;
	}

	static public void	Seek(int milli_sec)
	{
		if(_MediaPlayer != null)
		{
			_MediaPlayer.seekTo(milli_sec);
		}
	}

	static public boolean	IsPlayMovie()
	{
		// True until a completion is reported, which includes the time before any movie has been
		// opened.
		return !_MovieEnd;
	}

	static public int	GetCurrentMilliSecond()
	{
		if((_MediaPlayer != null) && _MovieReady)
		{
			return _MediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	static public int	GetLengthMilliSecond()
	{
		if((_MediaPlayer != null) && _MovieReady)
		{
			return _MediaPlayer.getDuration();
		}
		return 0;
	}

	static public boolean	IsReady()
	{
		return _MovieReady;
	}
	
}
