/*
 * Drives a native engine from one thread that surfaceCreated starts. The run loop passes the
 * screen size, calls ALInit only on the first run across all instances, and waits for the first
 * surfaceChanged. It then calls ALProcess on each pass while UpdateFlag is set. Surface loss sets
 * PauseFlag, which the loop turns into one ALOnDestroy call. A new surface clears that flag, and
 * the loop then calls ALOnRestart with the new surface. Sound pause and resume follow
 * SoundPauseRequestFlag in the same way. Input device changes recompute whether a gamepad is
 * present and pass that to the engine.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.InputDevice;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hosts the thread that drives the native engine. The surface callbacks set static flags and the
 * run loop reacts to them, so the flags are shared by every instance. The flags that other threads
 * set are volatile, so that the run loop sees each change.
 */
public class ALSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
	/**
	 * The run loop continues only while this is non-null; onDetachedFromWindow nulls it to end the
	 * loop.
	 */
	volatile Thread _Thread = null;
	private static boolean _InitWelletro;
	public static volatile boolean PauseFlag;
	public static boolean DestroyFlag;
	public static boolean SleepFlag;
	public static int cnt;
	/**
	 * Set after the loop's first pass, once the engine has run and has been told about gamepads.
	 */
	public static boolean _InitComplete;
	/**
	 * Draw-only frames still allowed after full processing stops; each full frame resets it to 2.
	 */
	public static int DrawCount;
	/**
	 * True while the engine runs normally; it is cleared after ALOnDestroy and set again after
	 * ALOnRestart.
	 */
	public static boolean SoundFlag = true;
	public static volatile boolean FocusFlag = true;
	/**
	 * Records that ALOnSoundPause has been applied, so that pause and resume each happen once per
	 * change of SoundPauseRequestFlag.
	 */
	public static boolean SoundPauseFlag;
	public static volatile boolean SoundPauseRequestFlag;
	protected static Activity _Activity;
    /**
     * Set by the first surfaceChanged; run waits on it before its main loop.
     */
    private static volatile boolean InitSurfaceSize;
	public	native void	ALInit(Activity activity,Surface surface,boolean landscape);
	public	native void	ALSetPad(int pad_no,boolean enable);
	public	native void	ALSetPadEnable(boolean enable);
	public	native void	ALProcess(Activity activity,boolean draw_only);
	public	static	native void	ALExit();
	public	static	native void	ALOnSoundResume();
	public	static	native void	ALOnSoundPause();
	public	static	native void	ALOnDestroy();
	public	static	native void	ALOnRestart(final Surface surface);
	public	native void	ALSetTouch(int index,float tx,float ty,boolean enable);
	public	native void	ALSetButton(int index,boolean enable);
	public	native void	ALSetScreenSize(int w,int h);
	
	public static volatile boolean UpdateFlag;
	/**
	 * The largest width and height reported so far; neither ever shrinks.
	 */
	public static int _Width;
	static int _Height;
	
	private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
		
		@Override
		public void onInputDeviceRemoved(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
	
		@Override
		public void onInputDeviceChanged(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
	
		@Override
		public void onInputDeviceAdded(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
    };

	// true when any connected input device is a gamepad
	boolean UpdatePad()
	{
		InputManager inputManager =  (InputManager) _Activity.getSystemService(Context.INPUT_SERVICE);
		// Below JELLY_BEAN the query is skipped and no gamepad is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			boolean ret = false;
            for(int i = 0; i < inputManager.getInputDeviceIds().length; i++){
                // The device list is fetched again on each step, and a device can vanish in
                // between, so a null result is skipped.
                InputDevice device = inputManager.getInputDevice(inputManager.getInputDeviceIds()[i]);
                if (device != null) {
                    // All SOURCE_GAMEPAD bits must be present, not just some of them.
                    if((device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD){
                    	ret = true;
                    }
                }
            }
            return ret;
		}
		return false;
	}

	public ALSurfaceView(Activity activity)
	{
		super(activity);
		_Activity = activity;
        
		getHolder().addCallback(this);
		InputManager inputManager =  (InputManager) _Activity.getSystemService(Context.INPUT_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// With new Handler(), device events are delivered on the looper of the thread that
			// builds the view.
			inputManager.registerInputDeviceListener(mInputDeviceListener, new Handler());
		}
        getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	public static void StartUpdate(){
		UpdateFlag = true;
	}
	public static void StopUpdate(){
		UpdateFlag = false;
	}
	
	public static boolean isUpdateEnabled(){
		return UpdateFlag;
	}
	
	/**
	 * In test mode the result code is recorded and the test is marked ended, and the activity
	 * stays open.
	 */
	public static void ALTerminate(int code)
	{
		ALActivity.SetResultCode(code);
		if(ALActivity.IsTestMode())
		{
			ALActivity.SetTestEnd();
		}
		else
		{
			_Activity.finish();
		}
	}
	
	
	@Override
	public void run()
	{
		ALSetScreenSize(_Width, _Height);
		boolean landscape;
		if(!_InitWelletro)
		{
			_InitWelletro = true;

			landscape = _Activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The surface passed here is whatever the holder has at this moment; the loop waits
			// for a size only after this call.
			ALInit(_Activity,getHolder().getSurface(),landscape);
		}

		// wait until surfaceChanged has reported a size
		while(!InitSurfaceSize)
		{
			try {
				Thread.sleep(1);
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		boolean first = true;
		while (_Thread != null) 
		{
			// This state means the engine was destroyed and a surface has since been recreated.
			// The loop waits up to 100 × 10 ms, about one second, for window focus, then restarts
			// even without it.
			if(!SoundFlag && !PauseFlag)
			{
				try{
					for(int i = 0;i < 100;i ++)
					{
						if(FocusFlag)
						{
							break;
						}
						Thread.sleep(10);
					}
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
				ALOnRestart(getHolder().getSurface());
				SoundFlag = true;
				DestroyFlag = false;
			}
			if(!SoundPauseRequestFlag && SoundPauseFlag)
			{
				ALOnSoundResume();
				SoundPauseFlag = false;
			}
		    // For example, after ALOnDestroy clears SoundFlag with DrawCount at 2, the next two
		    // passes with UpdateFlag set call ALProcess(true), and later passes call nothing. A
		    // pass with UpdateFlag clear does not use up a draw-only frame.
		    if(SoundFlag)
		    {
		    	if(UpdateFlag)
		    	{
		    		ALProcess(_Activity,false);
			    	DrawCount = 2;
		    	}
		    }
		    else
		    {
		    	if(DrawCount > 0)
		    	{
		    		if(UpdateFlag)
		    		{
		    			ALProcess(_Activity,true);
		    			DrawCount --;
		    		}
		    	}
		    }
		    // Runs after the first ALProcess attempt so that the engine has been set up before it
		    // is told about gamepads.
		    if(first)
		    {
		    	_InitComplete = true;
				ALSetPadEnable(UpdatePad());
		    	first = false;
		    }
			
		    // DestroyFlag ensures ALOnDestroy runs once per surface loss, not on every pass.
		    if(!DestroyFlag && PauseFlag)
			{
				ALOnDestroy();
				SoundFlag = false;
				DestroyFlag = true;
			}
			if(SoundPauseRequestFlag && !SoundPauseFlag)
			{
				ALOnSoundPause();
				SoundPauseFlag = true;
			}
		} 
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
        // A view that already has a thread keeps it; a recreated surface only clears the pause so
        // that the loop restarts the engine.
        if (_Thread == null)
        {
            _Thread = new Thread(this);
            _Thread.start();
        }
        PauseFlag = false; 
	}

	/**
	 * The view is discarded with its window: its run loop ends and its input device listener goes,
	 * so a view made later runs alone.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		_Thread = null;
		((InputManager) getContext().getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(mInputDeviceListener);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	    PauseFlag = true; 
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{
		
		
		// Dimensions only grow. For example, 1080×1920 followed by 1920×1080 leaves _Width 1920
		// and _Height 1920.
		if(!InitSurfaceSize || width > _Width || height > _Height)
		{
	        if(width > _Width)
	        {
	        	_Width = width;
	        }
	        if(height > _Height)
	        {
	        	_Height = height;
	        }
	        
		}
		InitSurfaceSize = true;
		
	}

}
