/*
 * Runs a flashlight screen: a power button dragged up or down a slot switches the light, and a
 * wheel dragged sideways picks a blink mode from 0 (steady) through 1–9 (even blinking) to 10
 * (SOS). The light is either the camera flash, changed on a single worker thread, or the whole
 * screen painted in a chosen colour when WHITE_STATE is set or no flash is usable. SetBlinkTimer
 * starts a Timer whose ticks, posted to the UI handler, flip LIGHT_STATE_BLINK and call
 * SetEtatLight, which applies the combined state to the camera or the screen. Settings are read
 * from default SharedPreferences in onCreate, passed to and from ParamsActivity as intent extras,
 * and saved in onStop. onStop also releases the camera, and onStart reopens it.
 */
package com.jaldabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity  {

	AlertDialog.Builder  alertDialogBuilder; 
	
	ImageView btPower = null,
			  fente = null,
			  Phone = null,
			  Molette = null,
			  Grad = null,
			  btParam = null,
			  btExcl = null;
	
	TextView ltext = null, 
			 tvGrad = null,
			 tvFlash = null;
	
	RelativeLayout rlMain = null;
	
	AdView mAdView = null;
	int iDebug = 0;
	
	/**
	 * LIGHT_STATE is the user's on/off choice from the power button; LIGHT_STATE_BLINK is the
	 * current blink phase, true for lit. Light is shown only when both are true.
	 */
	boolean LIGHT_STATE = false,
			LIGHT_STATE_BLINK = false;
	/**
	 * Counts lit phases within one SOS cycle, from 1 to 9, and is reset to 0 after the ninth dark
	 * phase.
	 */
	int compteurSOS = 0;
	/**
	 * startX and startY hold the finger's offset inside the touched view at ACTION_DOWN, so
	 * dragging moves the view without a jump to the finger.
	 */
	float startX,
	  	  startY,
		  curPosX,
		  curPosY = 0,
		  prevPosX,
		  prevPosY;
	
	int test = 0;
	
	Intent iParams;
	
	/**
	 * sonMolette keeps the last raw wheel index so the click sound plays only when it changes; s1
	 * to s3 are SoundPool sample ids.
	 */
	int sonMolette = 0,
			s1,
			s2,
			s3;
	
	SoundPool soundPool;
	
	android.hardware.Camera cam;
	/**
	 * Two prepared parameter sets that SetCam applies; they are built in InitParamCam only when a
	 * usable flash mode is found.
	 */
	Camera.Parameters camParamON, camParamOFF;
	/**
	 * The *IsSet flags record what was last applied, so the state methods act only on a change
	 * instead of resending the same setting on every tick.
	 */
	boolean HasFlashFeature = true,
				activity_params_started = false,
				screenBrithnessIsSet = false,
				neverStandByIsSet = false,
				cameraIsSet = false,
				whiteScreenIsSet = false,
				blackScreenIsSet = false,
				blinkIsSet = false;
	/**
	 * The BLINK_VALUE that the running timer was started for; -1 matches no real value and so
	 * forces SetBlinkTimer to rebuild the timer.
	 */
	int blinkValue = -1;
	
	Handler handlerBlink;
	Runnable runnableBlink;
	Timer timer;
    TimerTask timerTask;
    Bitmap sourceBitmap;
    
    /**
     * The wheel scale runs from VALUE_BLINK_OFF (steady) to VALUE_BLINK_ON (SOS); COURT_SOS and
     * LONG_SOS are the short and long SOS phase lengths in milliseconds.
     */
    int VALUE_BLINK_ON = 10,
    	VALUE_BLINK_OFF= 0,
    	COURT_SOS= 300,
    	LONG_SOS= 800;
    public int VALUE_INTENSITY_MAX=30;
    /**
     * HEIGHT_MOL is in dp and is scaled to pixels by InitLayouts.
     */
    int REQUEST_CODE_PARAM = 1,
    	HEIGHT_MOL = 100;

	WindowManager.LayoutParams lp ;
	/**
	 * brightness is the window brightness read in onCreate, put back whenever
	 * BRITHNESS_INTENSITY_NORMAL is 0.
	 */
	float hStatusBar, brightness;
  	Context context;
  	
	/**
	 * WHITE_STATE true means the screen is the light instead of the flash.
	 */
	boolean WHITE_STATE = false,
			HP_STATE = true,
			LIGHT_AT_START = false,
			KEEP_WHEN_FOCUS = false,
			KEEP_WHEN_STANDBY = false,
			NEVER_STANDBY = true;
	
	int 	BRITHNESS_INTENSITY = VALUE_INTENSITY_MAX,
		  	BRITHNESS_INTENSITY_NORMAL = 0,
		  	COLOR_SCREEN = 0;
			
	float COLOR_X = 0,
		  COLOR_Y = 0;
	
	
	int DISPLAY_WIDTH,
 		BLINK_VALUE;
	
	boolean HasFlash = false;
	
	/**
	 * Guards the one-time placement in onWindowFocusChanged, which needs measured view sizes.
	 */
	boolean OnCreate = false;
	/**
	 * One thread, so camera parameter changes run in the order they were submitted and never block
	 * the UI.
	 */
	ExecutorService camExecutor = Executors.newSingleThreadExecutor();
	boolean threadBusy1 = false;
	boolean threadBusy2 = false;
	
	String textGrad = "";
	
	/**
	 * Created with the activity on the main thread; timer ticks post here so views and state are
	 * touched only on that thread.
	 */
	final Handler handler = new Handler();
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//On force le volume média
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.activity_main);

		rlMain 	 = (RelativeLayout) findViewById(R.id.rlMain);
	  	fente    = (ImageView) findViewById(R.id.ivFente);
	    btPower  = (ImageView) findViewById(R.id.ivBouton);
	    Phone    = (ImageView) findViewById(R.id.ivPhone);
	    Molette  = (ImageView) findViewById(R.id.ivMolette);
	    Grad     = (ImageView) findViewById(R.id.ivGrad);
	    tvGrad   = (TextView)  findViewById(R.id.tvGrad);
	    btParam  = (ImageView) findViewById(R.id.ivParam);
	    tvFlash  = (TextView) findViewById(R.id.tvFlash);
	    btExcl   = (ImageView) findViewById(R.id.ivExcl);
	  
	    // Kept for GestionEtatIcone, which tints it to show the chosen screen colour.
	    sourceBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.bt_phone_pressed);
	    
	    
	    // The drag code subtracts this from raw screen Y to get a position in the layout.
	    hStatusBar 	 = getStatusBarHeight();
	    // InitLayouts reads resources through this context, so it has to be set before that call.
	    context = getApplicationContext();
	    // Stays hidden unless the rating check in onWindowFocusChanged shows it.
	    btExcl.setVisibility(View.INVISIBLE);
	    
	    lp  = getWindow().getAttributes();
		// Captured before any change so the normal brightness can be restored later.
		brightness = lp.screenBrightness;
		
		// Initialisation des controles
		InitLayouts();
	  	// InitParams loads the saved settings first, then SetParams applies brightness through lp,
	  	// which must already be read.
	  	InitParams();
	  	SetParams();
	  	 
	  	//son initialisation 
	  	 soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,100);
	     s1 = soundPool.load(context, R.raw.inter1, 2);
	     s2 = soundPool.load(context, R.raw.inter2, 2);
	     s3 = soundPool.load(context, R.raw.inter4, 2);
	     soundPool.setVolume(1, 1f, 1f);
	     soundPool.setRate(1, 1f);
	    //Fin son
	     
	   //Construction de l'alert dialogue si pas de flash
	    alertDialogBuilder = new AlertDialog.Builder(this);
	    // The builder is reused; the click listener sets the message just before each show.
	    alertDialogBuilder.setPositiveButton("OK",null);
	     
     
  	    iParams = new Intent(this,ParamsActivity.class);
  	    
		
		// Set up click listeners for all the buttons
		btPower.setOnTouchListener(listenerTouch);
		btParam.setOnClickListener(listenerClick);
		Phone.setOnClickListener(listenerClick);
		Molette.setOnTouchListener(listenerTouch);
		btExcl.setOnClickListener(listenerClick);
		
		// Init pub
		mAdView = (AdView) findViewById(R.id.adView1);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}
	
	
	
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// View positions depend on widths and heights that exist only after layout, so placement
		// waits for the first focus and runs once.
		if (OnCreate == false) {
			OnCreate = true;
			
			//Initialisation des positions des objets
			SetPosBoutonP();
			
			SetPosM();
			
			SetValueGrad();
			
			//----------------APPRATER-------------------------// 
			if (AppRater.app_launched(this))
			{
				// The rating button appears only when the rater reports it should.
				btExcl.setVisibility(View.VISIBLE);
			}
			//-------------------------------------------------//
		}

	}
	
	
	@Override
 	protected void onStart() 
 	{ 
 	    super.onStart(); 
 	    
 	    
 	    // The camera is reopened on every start because onStop releases it.
 	    InitParamCam();
 	    
    	//Flash On au démarrage si param coché
    	if(LIGHT_AT_START == true && LIGHT_STATE == false && activity_params_started == false)
    	{
    		LIGHT_STATE = true;
    		SetPosBoutonP();
    	}
 	   
    	activity_params_started = false;
    	screenBrithnessIsSet = false;
  		screenBrithnessIsSet = false;
	  		// Clearing cameraIsSet makes SetEtatLight send the ON parameters again to the freshly
	  		// opened camera.
	  		cameraIsSet = false;
 	    
	  		// With blinkValue at -1 the timer and light are rebuilt: for example with BLINK_VALUE
	  		// 0 and the light on, the first branch of SetBlinkTimer sets the lit phase and
	  		// SetEtatLight turns the light on.
	  		blinkValue = -1;
	  
	  		SetBlinkTimer();
	  		
    	
 	}

	/**
	 * Any RuntimeException from opening, such as the camera being in use or absent, leaves cam
	 * null, which is treated below as no flash.
	 */
	public void InitParamCam() {
		
		try 
		{	
			cam = null;
		    cam = android.hardware.Camera.open();
		    cam.startPreview();
		} 
		catch (RuntimeException e) 
		{
			cam = null;
		}
		
		//Init param flash
	    if (cam != null)
	    {
	      	camParamON = cam.getParameters();
	      	// A null flash mode means the camera has no flash control.
	      	if (camParamON.getFlashMode() == null)
	      	{
	      		HasFlashFeature = false;
	      	}   
	      	else 
	      	{
	      		List<String> supportedFlashModes = camParamON.getSupportedFlashModes();
		      	// Check if camera flash exists
		      	if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) 
		      	{
		    		HasFlashFeature = false;
		    	}
		      	else
		      	{
			      	camParamOFF = cam.getParameters();
			      	camParamOFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		      	
		      		// Torch mode, which stays lit, is preferred; "on" is used only when torch is
		      		// missing.
		      		if(supportedFlashModes.contains("torch"))
			      	{
			        	camParamON.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			      	}
			      	else if(supportedFlashModes.contains("on"))
			      	{
			        	camParamON.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			      	}
			      	else
			      	{
			      		HasFlashFeature = false;
			      	}
			    }
	      	}
	      	// A camera without a usable flash is released at once instead of being held.
	      	if(HasFlashFeature == false && cam != null)
	      	{
	      		try 
		 		{
	      			cam.stopPreview();
	      			cam.release();
	      			cam = null;
	      		} 
		 		catch (RuntimeException e) 
		 		{
		 			cam = null;
		 		}
	      	}
	    }
		
		//MAJ Eetat lumiere si flash non initialisé
	   	if (cam == null)
    	{
    		HasFlash = false;
    		// With no flash the screen becomes the light source, and the phone icon is updated to
    		// match.
    		WHITE_STATE = true;
    	
    		tvFlash.setText(context.getResources().getString(R.string.flash_not_detected));
    		
    		GestionEtatIcone(Phone);
    	}
    	else
    	{
    		tvFlash.setText("");
    		HasFlash = true;
    	}
	}
	
	public void InitParams ()
	{
		// Defaults here are used only on first launch or for keys never saved by onStop.
		preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this); 
		HP_STATE = preferences.getBoolean("HP_STATE", true);
		preferences.getBoolean("LIGHT_STATE", true);
		WHITE_STATE	 = preferences.getBoolean("WHITE_STATE", false);
		BLINK_VALUE = preferences.getInt("BLINK_VALUE", VALUE_BLINK_OFF);
		COLOR_SCREEN = preferences.getInt("COLOR_SCREEN", Color.WHITE);
		COLOR_X  = preferences.getFloat("COLOR_X", COLOR_X);
		COLOR_Y  = preferences.getFloat("COLOR_Y", COLOR_Y);
		BRITHNESS_INTENSITY  = preferences.getInt("BRITHNESS_INTENSITY", BRITHNESS_INTENSITY);
		BRITHNESS_INTENSITY_NORMAL  = preferences.getInt("BRITHNESS_INTENSITY_NORMAL", BRITHNESS_INTENSITY_NORMAL);
		NEVER_STANDBY  = preferences.getBoolean("NEVER_STANDBY", NEVER_STANDBY);
		KEEP_WHEN_FOCUS  = preferences.getBoolean("KEEP_WHEN_FOCUS", KEEP_WHEN_FOCUS);
		KEEP_WHEN_STANDBY  = preferences.getBoolean("KEEP_WHEN_STANDBY", KEEP_WHEN_STANDBY);
		LIGHT_AT_START = preferences.getBoolean("LIGHT_AT_START", LIGHT_AT_START);
		
		
		// Out-of-range stored values fall back to steady mode.
		if ( BLINK_VALUE > VALUE_BLINK_ON 
			|| BLINK_VALUE < VALUE_BLINK_OFF )
		{
			BLINK_VALUE = VALUE_BLINK_OFF;
		}
		
		// In steady mode the blink phase must stay lit, or the light would never show.
		if(BLINK_VALUE == VALUE_BLINK_OFF)
		{
			LIGHT_STATE_BLINK=true;
		}
		
		if(LIGHT_AT_START)
		{
			LIGHT_STATE = true;
		}
		else
		{
			LIGHT_STATE = false;
		}
		
		GestionEtatIcone(Phone);
		
	}
	
	public void SetParams ()
	{
		//Set icone Lumière
		GestionEtatIcone(Phone);
		
		//Rétablissement luminosité 
		if(BRITHNESS_INTENSITY_NORMAL == 0)
		{
			lp.screenBrightness = brightness;
		}
		else
		{
			lp.screenBrightness = ((float)BRITHNESS_INTENSITY_NORMAL/VALUE_INTENSITY_MAX)*0.75f;
		}
		
		getWindow().setAttributes(lp);
	}
	
	
	public void InitLayouts ()
	{
		
		Display display = getWindowManager().getDefaultDisplay();
       	DisplayMetrics dm = context.getResources().getDisplayMetrics();
       	
       	DISPLAY_WIDTH = display.getWidth();
        FrameLayout.LayoutParams lpMolette = (FrameLayout.LayoutParams)Molette.getLayoutParams();
     	// Converts dp to pixels: 100 dp at density 2 gives 200 px.
     	lpMolette.height = Math.round(HEIGHT_MOL*(dm.density));
     	// The wheel is twice the display width, and its centre is what marks the chosen value.
     	lpMolette.width = DISPLAY_WIDTH*2;
     	Molette.setLayoutParams(lpMolette);
        Molette.requestLayout();
	}
	
	
	/**
	 * Puts the wheel's centre over the mark for BLINK_VALUE; e.g. Grad at x 50 and 500 wide, wheel
	 * 2000 wide, value 4: 0.4 × 500 − 1000 + 50 = −750, so the centre lands at 250.
	 */
	public void SetPosM()
	{
		if(BLINK_VALUE == VALUE_BLINK_OFF)
		{
			 Molette.setX(Grad.getX()-Molette.getWidth()/2);
		}
		else if (BLINK_VALUE == VALUE_BLINK_ON)
		{
			 Molette.setX(Grad.getX()+Grad.getWidth()-Molette.getWidth()/2);
		}
		else 
		{
			   Molette.setX(((float)BLINK_VALUE/VALUE_BLINK_ON)*Grad.getWidth()-Molette.getWidth()/2+Grad.getX());
		}
	}
	
	    /**
	     * The first tick comes after ms, then every ms; each call makes a new Timer, so callers
	     * stop the old one first.
	     */
	    public void startTimer(int ms) {
	        timer = new Timer();
	        initializeTimerTask();
	        timer.schedule(timerTask, ms, ms); 
	    }

	    /**
	     * Setting timer to null makes a second call do nothing.
	     */
	    public void stopTimerTask() {
	        // stop the timer, if it's not already null
	        if (timer != null) {
	            timer.cancel();
	            timer.purge();
	            timer = null;
	        }
	    }

	    public void initializeTimerTask() {
	    	
	       // TimerTask runs on the Timer's own thread, so it only posts to the UI handler, where
	       // state and views change.
	       timerTask = new TimerTask() {
	            public void run() {
	                    handler.post(
	                            new Runnable() {
	                                    public void run() {
	                                    	if(BLINK_VALUE == VALUE_BLINK_OFF)//Cas pas de clignotement
	                     	     			{
	                     	     				
	                     	     			}
	                     	     			else if (BLINK_VALUE == VALUE_BLINK_ON) //Cas SOS
	                     	     			{
	                     	     				 // SOS trace: SetBlinkTimer starts lit with count 1
	                     	     				 // at 300 ms. Each new phase sets the timer period
	                     	     				 // that becomes its own length. Lit phases 1–3 and
	                     	     				 // the dark phases between them are short. Dark after
	                     	     				 // 3 is long, lit 4–6 are long with short dark
	                     	     				 // between, and dark after 6 is long. Lit 7–9 are
	                     	     				 // short again, and dark after 9 is long and resets
	                     	     				 // the count. That gives three short, three long,
	                     	     				 // three short.
	                     	     				 LIGHT_STATE_BLINK = !LIGHT_STATE_BLINK;
	                     	     				 
	                     	     				 SetEtatLight();
	                     	     				 
	                     	     			  	 if(LIGHT_STATE_BLINK == true)
	                     	     			  	 {
	                     	     			  	 	compteurSOS++;
	                     	     			  	 }
	                     	     			  	 
	                     	     			  	 if (LIGHT_STATE_BLINK == true && (compteurSOS == 1 || compteurSOS == 7) 
	                     	     			  		  || LIGHT_STATE_BLINK == false && (compteurSOS == 4 || compteurSOS == 5))
	                     	     			  	 {
	                     	     			  		stopTimerTask();
	                     	     			  		startTimer(COURT_SOS);
	                     	     			  	 }
	                     	     			  	  if (LIGHT_STATE_BLINK == true && (compteurSOS == 4 || compteurSOS == 5 || compteurSOS == 6)
	                     	     			  		  || LIGHT_STATE_BLINK == false && (compteurSOS == 3 || compteurSOS == 6 || compteurSOS == 9))
	                     	     			  	{
	                     	     			  		stopTimerTask();
	                     	     			  	  	startTimer(LONG_SOS);
	                     	     			  	}
	                     	     			  	if ( compteurSOS == 9 && LIGHT_STATE_BLINK == false)
	                     	     			  	{
	                     	     			  		compteurSOS = 0;
	                     	     			  	}
	                     	     			}
	                     	     			else //Cas clignotements normaux
	                     	     			{
	                     	     				// Even blinking: every tick swaps lit and dark, so
	                     	     				// each phase lasts one timer period.
	                     	     				LIGHT_STATE_BLINK = !LIGHT_STATE_BLINK;
	                     	     				
	                     	     				SetEtatLight();
	                     	     			}
	                                    }
	                            });
	            }
	     };
	    }
	    
	
	public void SetEtatBoutonP()
	{
		// Above the middle of the button's travel counts as on: slot y 100, slot height 300 and
		// button height 100 give a threshold of 200.
		if(btPower.getY() < fente.getY() + (fente.getHeight() - btPower.getHeight())/2)
		{
			
			if (LIGHT_STATE == false)
			{
				
				JouerSon(s1);
				
				// -1 makes SetBlinkTimer start a fresh timer even if BLINK_VALUE has not changed.
				blinkValue = -1; //force la réinitialisation du timer
				LIGHT_STATE = true;
				
				SetBlinkTimer();
				
			}
		}
		else
		{
			if (LIGHT_STATE == true)
			{
				
				JouerSon(s1);
				
				LIGHT_STATE = false;
				
				// With LIGHT_STATE false, SetBlinkTimer always takes its first branch, which stops
				// the timer and switches the light off.
				SetBlinkTimer();
				
			}
		}
		
	}
	
	public void SetCam(final boolean on)
	{
		// Requests run one after another on the camera's worker thread, in the order they are
		// made, so the last one stays. The lock keeps them apart from the release in onStop.
			if(on)
			{
				btPower.setImageResource(R.drawable.bt_power_on);
			}
			else
			{
				btPower.setImageResource(R.drawable.bt_power);
			}
			
			camExecutor.execute(new Runnable() 
			{
				public void run() 
				{
					// The null check sits inside the same monitor that onStop takes, so a request
					// that runs after release finds cam null and does nothing.
					synchronized (MainActivity.this)
					{
					 	if(on == true && cam != null)
					 	{
							cam.setParameters(camParamON);
						}
						else if (on == false && cam != null)
						{
							cam.setParameters(camParamOFF);
						}
					}
				}
			});
		
	}
	
	/**
	 * Keeps the screen awake only while the light is on and the option is set; the flag makes each
	 * switch happen once.
	 */
	public void SetNeverStandBy()
	{
		if (NEVER_STANDBY == true && neverStandByIsSet == false 
				&& LIGHT_STATE == true )
		{
			
			rlMain.setKeepScreenOn(true);
			neverStandByIsSet = true;	
			
		}
		else if (NEVER_STANDBY == true && neverStandByIsSet == true
					&& LIGHT_STATE == false)
		{
			rlMain.setKeepScreenOn(false);
			neverStandByIsSet = false;	
		}
	}
	
	/**
	 * Applies the state to the output. The flash path is used when screen mode is off and a camera
	 * is held. The screen path shows the colour in a lit phase, black in a dark phase while on,
	 * and the normal screen when off.
	 */
	public void SetEtatLight()
	{
		SetNeverStandBy();
		
		SetWhiteScreenIntensity();
		
		//Choix lumière Camera ou IHM
		if (WHITE_STATE == false && HasFlash == true && cam != null)
		{
			//Ecran blanc éteint
			if (whiteScreenIsSet == true || blackScreenIsSet == true)
			{
				// Leaving screen mode for the flash restores the normal screen first.
				WhiteScreenState(false,true);
			}
			
			if(LIGHT_STATE == true && LIGHT_STATE_BLINK == true)
			{
				// cameraIsSet stops each tick in the same phase from queuing another camera call.
				if (cameraIsSet == false && cam != null)
		     	{
		     		SetCam(true);
		     		cameraIsSet = true;
		     	}
			}
			else
			{
				 if (cameraIsSet == true && cam != null)
			     {
			     	SetCam(false);
			     	cameraIsSet = false;
			     }
			}
		}
		else
		{
			//Camera à lumiere minimum
			if (cameraIsSet == true && cam != null)
		    {
		     	SetCam(false);
		     	cameraIsSet = false;
		    }
			
			
			if (LIGHT_STATE == true && LIGHT_STATE_BLINK == true) //Blanc
			{
				if (whiteScreenIsSet == false)
				{
					WhiteScreenState(true,false);
				}
			}
			else if (LIGHT_STATE == true && LIGHT_STATE_BLINK == false)	//Noir
			{
				if (blackScreenIsSet == false)
				{
					WhiteScreenState(false,false);
				}
			}
			else //FLASH OFF
			{
				
				//Ecran blanc éteint
				if (whiteScreenIsSet == true || blackScreenIsSet == true)
				{
					btPower.setImageResource(R.drawable.bt_power);
					WhiteScreenState(false,true);
			
				}
				
				if(LIGHT_STATE == false)
				{
					// Switching off resets SOS so the next start begins a full cycle.
					compteurSOS = 0;
				}
			}
		}
	}
	
	public void SetWhiteScreenIntensity()
	{
		// Runs only on a change: it raises brightness when entering lit screen mode and restores
		// it when leaving. The same test is repeated inside the posted task because the state can
		// change before it runs.
		if((threadBusy1 == false && screenBrithnessIsSet == false 
				&& WHITE_STATE == true && LIGHT_STATE == true )
				|| ( threadBusy1 == false && screenBrithnessIsSet == true
				&& ( WHITE_STATE == false || LIGHT_STATE ==  false)))
		{
		
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {

				 @Override
				 public void run() 
				 {
					 
					 if(threadBusy1 == false &&screenBrithnessIsSet == false 
							 		&& WHITE_STATE == true && LIGHT_STATE == true )
					 {
					 	
						 threadBusy1 = true;
						 screenBrithnessIsSet = true;
						 // Maps intensity 0–30 to 0.25–1.0: 30 gives 1.0 and 15 gives 0.25 + 0.375
						 // = 0.625.
						 lp.screenBrightness = 0.25f+((float)BRITHNESS_INTENSITY/VALUE_INTENSITY_MAX)*0.75f;
						 getWindow().setAttributes(lp);
						 
						 threadBusy1= false;
					 }
					 else if(threadBusy1 == false && screenBrithnessIsSet == true
							  && ( WHITE_STATE == false|| LIGHT_STATE ==  false)) 
					 {
						 
						
						 screenBrithnessIsSet = false;
						 
						
						// Same restore rule as SetParams.
						if(BRITHNESS_INTENSITY_NORMAL == 0)
						{
							lp.screenBrightness = brightness;
						}
						else
						{
							lp.screenBrightness = ((float)BRITHNESS_INTENSITY_NORMAL/VALUE_INTENSITY_MAX)*0.75f;
						}
						
						getWindow().setAttributes(lp);
						 threadBusy1= false;

					 }
				 }

				});
		
		}
	}

	/**
	 * off true restores the normal screen whatever state is; otherwise state true paints
	 * COLOR_SCREEN and false paints black. The work is sent back to the UI thread through
	 * runOnUiThread.
	 */
	public void WhiteScreenState(final boolean state, final boolean off)
	{
		Thread th = new Thread() 
		{
			public void run() 
			{
				runOnUiThread(new Runnable() {
					
					 public void run() {
						 if(threadBusy2 == false)
						 {
							 threadBusy2 = true;
							 if(off == true)
							 {
								 // Restoring the background and controls and clearing both flags
								 // lets a later call repaint either colour.
								 rlMain.setBackgroundResource(R.drawable.fond);
								//Tout réafficher
								btParam.setAlpha(255);
								Phone.setAlpha(255);
								fente.setAlpha(255);
								btPower.setAlpha(255);
								Molette.setAlpha(255);
								Grad.setAlpha(255);
								tvGrad.setAlpha(255);
								tvFlash.setAlpha(255);
								btExcl.setAlpha(255);
								mAdView.setVisibility(View.VISIBLE);
								
								whiteScreenIsSet = false;
								blackScreenIsSet = false;
							 }
							 else if(state == true && whiteScreenIsSet == false)
							 {
								 btParam.setAlpha(4);
								 Phone.setAlpha(4);
								 fente.setAlpha(4);
								 btPower.setAlpha(10);
								 Molette.setAlpha(8);
								 Grad.setAlpha(0);
								 tvGrad.setAlpha(0);
								 tvFlash.setAlpha(0);
								 btExcl.setAlpha(0);
								 rlMain.setBackgroundColor(COLOR_SCREEN);
								 
								
							         mAdView.setVisibility(View.INVISIBLE);
							       
									 
								 whiteScreenIsSet = true;
								 blackScreenIsSet = false;
							 }
							 else if (state == false && blackScreenIsSet == false)
							 {
								 btParam.setAlpha(4);
								 Phone.setAlpha(4);
								 fente.setAlpha(4);
								 btPower.setAlpha(20);
								 Molette.setAlpha(8);
								 Grad.setAlpha(0);
								 tvGrad.setAlpha(0);
								 tvFlash.setAlpha(0);
								 btExcl.setAlpha(0);
								 rlMain.setBackgroundColor(Color.BLACK);
								 
								
								
								   mAdView.setVisibility(View.INVISIBLE);
								    
									
								 blackScreenIsSet = true;
								 whiteScreenIsSet = false;
							 }
							
							 threadBusy2 = false;
						 }
					 }
				});
			}
		};
		th.start();

	}
	
	
	public void SetBlinkValue()
	{
		// Index from the wheel's centre along the scale: Grad at x 50 and 500 wide with centre at
		// 280 gives 230/500 × 10 = 4.6, floored to 4.
		float pos = (((Molette.getWidth()/2 + Molette.getX()-Grad.getX()))/Grad.getWidth())*VALUE_BLINK_ON;
		int res = (int) Math.floor(pos);
		
		// sonMolette keeps the unclamped index, so a click also plays for each step past either
		// end.
		if(res != sonMolette)
		{
			JouerSon(s2);
		}
		

		// Indexes past either end are held at 0 or 10.
		if(res < VALUE_BLINK_OFF)
		{
			BLINK_VALUE = VALUE_BLINK_OFF;	
		}
		else if (res > VALUE_BLINK_ON)
		{
			BLINK_VALUE = VALUE_BLINK_ON;	
		}
		else
		{
			BLINK_VALUE = res;
		}
		
		sonMolette = res;
		// A changed value restarts any SOS pattern from its first phase.
		compteurSOS = 0;
		
	}
	
	
	
	public void SetValueGrad()
	{
		String texte = "";
		
		// 10 reads "SOS", 1–9 show the number, and anything else shows "0".
		if(BLINK_VALUE == VALUE_BLINK_ON)
		{
			texte="SOS";
		}
		else if (BLINK_VALUE >VALUE_BLINK_OFF)
		{
			texte =String.valueOf(BLINK_VALUE); 
		}
		else
		{
			texte = "0";
		}
		
		
		if(texte != textGrad)
		{
			textGrad = texte;
			tvGrad.setText(textGrad);
		}
		 
	}
	
	public void SetBlinkTimer()
	{	
		// Steady mode with a changed value, or the light switched off, stops the timer and sets a
		// lit phase so SetEtatLight shows steady light or turns off.
		if((BLINK_VALUE == VALUE_BLINK_OFF && blinkValue != BLINK_VALUE)|| LIGHT_STATE == false)
		{
			LIGHT_STATE_BLINK = true;
			//Effacer l'ancien timer
			stopTimerTask();
			blinkValue = BLINK_VALUE;
			SetEtatLight();
		}
		else if (BLINK_VALUE == VALUE_BLINK_ON && LIGHT_STATE == true && blinkValue != BLINK_VALUE)
		{
			//Effacer l'ancien timer
			stopTimerTask();
			LIGHT_STATE_BLINK = true;
			// The light is applied before the timer starts so the first short SOS phase shows at
			// once; compteurSOS = 1 counts it.
			SetEtatLight();
			blinkValue = BLINK_VALUE;
			startTimer(COURT_SOS);	
			blinkIsSet = true;		
			compteurSOS = 1;
		}
		else if ((LIGHT_STATE) && blinkValue != BLINK_VALUE) //Positionner le timer suivant la valeur du curseur
		{
			//ENlever l'ancien timer
			stopTimerTask();
			
			//Calculer la période (decimal arrodi aa l'entier)
			float interv = ((float)VALUE_BLINK_ON/BLINK_VALUE)*100;
			
			//Démarrer le nouveau timer
			LIGHT_STATE_BLINK = true;
			blinkIsSet = true;
			SetEtatLight();
			// Period is 10/value × 100 ms: value 1 gives 1000 ms, 4 gives 250, and 9 gives 111.1,
			// rounded to 111.
			startTimer(Math.round(interv));
			blinkValue = BLINK_VALUE;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Takes the edited settings back from the extras and reapplies brightness.
		if (requestCode == REQUEST_CODE_PARAM)
		{
			HP_STATE = data.getBooleanExtra("HP_STATE", true);
			COLOR_SCREEN = data.getIntExtra("COLOR_SCREEN", 0);
			COLOR_X = data.getFloatExtra("COLOR_X", 0);
			COLOR_Y = data.getFloatExtra("COLOR_Y", 0);
			BRITHNESS_INTENSITY = data.getIntExtra("BRITHNESS_INTENSITY", VALUE_INTENSITY_MAX);
			BRITHNESS_INTENSITY_NORMAL = data.getIntExtra("BRITHNESS_INTENSITY_NORMAL", BRITHNESS_INTENSITY_NORMAL);
			NEVER_STANDBY = data.getBooleanExtra("NEVER_STANDBY", false);
			KEEP_WHEN_FOCUS = data.getBooleanExtra("KEEP_WHEN_FOCUS", true);
			LIGHT_AT_START = data.getBooleanExtra("LIGHT_AT_START", true);
			
			SetParams();
			
			//MAJ écran blanc !
			if (whiteScreenIsSet == true)
		    {
				whiteScreenIsSet = false;
				blackScreenIsSet = false;
		    	WhiteScreenState(true,false);
		    }
		}
	}

	protected void LancerActivite() 
		{
			// Passer les valeurs préférence en extra
			
			iParams.putExtra("HP_STATE",HP_STATE);
			iParams.putExtra("COLOR_SCREEN", COLOR_SCREEN);
			iParams.putExtra("COLOR_X", COLOR_X);
			iParams.putExtra("COLOR_Y", COLOR_Y);
			iParams.putExtra("BRITHNESS_INTENSITY", BRITHNESS_INTENSITY);
			iParams.putExtra("BRITHNESS_INTENSITY_NORMAL", BRITHNESS_INTENSITY_NORMAL);
			iParams.putExtra("NEVER_STANDBY", NEVER_STANDBY);
			iParams.putExtra("KEEP_WHEN_FOCUS", KEEP_WHEN_FOCUS);
			iParams.putExtra("KEEP_WHEN_STANDBY", KEEP_WHEN_STANDBY);
			iParams.putExtra("LIGHT_AT_START",LIGHT_AT_START);
			// Marks the trip so onStart, on return, does not switch the light on again because of
			// LIGHT_AT_START.
			activity_params_started = true;
			startActivityForResult(iParams,REQUEST_CODE_PARAM);
		}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// No ticks may run while stopped; onStart rebuilds the timer.
		stopTimerTask();
		
		editor = preferences.edit();
		
		editor.putBoolean("HP_STATE", HP_STATE);
		editor.putBoolean("LIGHT_STATE", LIGHT_STATE);
		editor.putBoolean("WHITE_STATE", WHITE_STATE);
		editor.putInt("BLINK_VALUE", BLINK_VALUE);
		editor.putInt("COLOR_SCREEN", COLOR_SCREEN);
		editor.putFloat("COLOR_X", COLOR_X);
		editor.putFloat("COLOR_Y", COLOR_Y);
		editor.putInt("BRITHNESS_INTENSITY", BRITHNESS_INTENSITY);
		editor.putInt("BRITHNESS_INTENSITY_NORMAL", BRITHNESS_INTENSITY_NORMAL);
		editor.putBoolean("NEVER_STANDBY", NEVER_STANDBY);
		editor.putBoolean("KEEP_WHEN_FOCUS", KEEP_WHEN_FOCUS);
		editor.putBoolean("KEEP_WHEN_STANDBY", KEEP_WHEN_STANDBY);
		editor.putBoolean("LIGHT_AT_START",LIGHT_AT_START);
		// commit writes synchronously, so the values are stored before the activity may be killed.
		editor.commit();

		// Same monitor as SetCam's worker, so release never overlaps a parameter change.
		synchronized (this)
		{
			if(cam != null)
			{
				cam.stopPreview();
	 			cam.release();
	 			cam = null;
	 			
			}
		}

	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Queued camera tasks may still finish, but no new ones are accepted.
		camExecutor.shutdown();
		soundPool.release();
		
		if(cam != null)
		{
			cam.release();
			cam = null;
		}
		
	}
	
	//to play the sound with the given identifier
	public void JouerSon(int SoundId)
	{
		// Sounds play only when HP_STATE is set; priority 0, no loop, normal rate.
		if(HP_STATE == true)
		{
			soundPool.play(SoundId, 1, 1, 0, 0, 1f);
		}
	}

	

	public void SetPosBoutonP()
	{
		// On sits at the top of the slot and off at the bottom, the two ends of the drag range.
		if(LIGHT_STATE == true)
		{
			//Bt On
			btPower.setY(fente.getTop());

		}
		else
		{
			//Bt Off
			btPower.setY(fente.getTop() + fente.getHeight()-btPower.getHeight());
		}
	}
	
	
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar dimension and gives 0 when it is not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public void ShowToast(CharSequence Message)
	{
	
		Context context = getApplicationContext();
		 int duration = Toast.LENGTH_SHORT;
	
		 Toast toast = Toast.makeText(context, Message, duration);
		 toast.show();
	}
	
	public void GestionEtatIcone(ImageView v)
	{
		// Only the phone icon has states; other views passed in are left as they are.
		if (v == Phone)
		{
			if (WHITE_STATE)
			{
				v.setImageResource(R.drawable.phone_blanc);
				
				// COLOR_SCREEN 0 leaves the white icon untinted.
				if(COLOR_SCREEN != 0)
				{
					Utils.changeBitmapColor(sourceBitmap, v, COLOR_SCREEN);
				}
			}
			else
			{
				v.setImageResource(R.drawable.bt_phone);
			}
		}
	}
	
//Listener
	/** The onClick listener for all buttons */
		
	private View.OnClickListener listenerClick = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (v == btParam )
				{
					LancerActivite();
				}

				
				else if (v == btExcl )
				{
					AppRater.showRateDialog(MainActivity.this,btExcl);
				}
				else if (v == Phone )
				{
					// In screen mode with no flash, the camera is tried again if flash support was
					// not ruled out earlier. If that works, HasFlash becomes true and the toggle
					// below switches to the flash.
					if (HasFlash == false && WHITE_STATE == true)
					{
						if(HasFlashFeature)
						{
							InitParamCam();
						}
						
						if (HasFlash == false)
						{
							alertDialogBuilder.setMessage(getResources().getString(R.string.err_flash));
							alertDialogBuilder.show();
						}
						
					}
					if (HasFlash == true)
					{
						WHITE_STATE = !WHITE_STATE;
						SetEtatLight();
					}
				
				}
				

				
				// Runs for every clicked view; GestionEtatIcone changes only the phone icon.
				GestionEtatIcone((ImageView) v);
			}
		};
		
		private View.OnTouchListener listenerTouch = new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent ev) {
					
				final int action = ev.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					{
						startY =  ev.getY();
						startX =  ev.getX();
						
						 break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						if (v == btPower)
						{
							//Déplacement bouton puissance sur l'axe Y
							if ( ((ev.getRawY() - startY - hStatusBar ) > fente.getTop()) && ((ev.getRawY() - startY - hStatusBar ) < fente.getTop() + fente.getHeight() - btPower.getHeight()))
							{
								// The raw Y minus the finger's offset and the status bar gives the
								// button's new top; it moves only while strictly inside the slot
								// and otherwise snaps to the end for the current state.
								curPosY = ev.getRawY() - startY - hStatusBar;
								
								v.setY(curPosY);
								
							}
							else //réinitialisation de sa position
							{
								SetPosBoutonP();
							}
							
							// Checked on every move so the light switches as soon as the button
							// crosses the middle, not on release.
							SetEtatBoutonP();
							btPower.invalidate();
								
							
						}
						else if (v == Molette)
						{
							//Déplacement de la molette sur l'axe X avec condition de sortie des bords gauches et droits
							curPosX = ev.getRawX() -  startX;
							// The wheel follows the finger only while its centre stays on screen,
							// which keeps the index inside or near the scale.
							if(curPosX + Molette.getWidth()/2 >= 0 
								&& curPosX + Molette.getWidth()/2 <= DISPLAY_WIDTH)
							{
								v.setX(curPosX);
										
								SetBlinkValue ();
								
								// Order matters: SetBlinkValue updates BLINK_VALUE, which
								// SetBlinkTimer and SetValueGrad then read.
								SetBlinkTimer ();
								
								//MAJ valeur grad
								SetValueGrad();
								
							}
						}
						Molette.invalidate();
						
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						if (v == btPower)
						{
							if (LIGHT_STATE == true)
							{
								// On release the button snaps to the end matching LIGHT_STATE,
								// since a drag may stop between ends.
								v.setY(fente.getTop());
							}
							else
							{
								v.setY(fente.getTop() + fente.getHeight() - btPower.getHeight());
							}
						}
						else if (v == Molette)
						{
							// Only the end values snap exactly onto their marks; middle values
							// stay where the wheel was released.
							if (BLINK_VALUE == VALUE_BLINK_OFF || BLINK_VALUE == VALUE_BLINK_ON)
							{
								SetPosM();
							}
							if (BLINK_VALUE == VALUE_BLINK_OFF)
							{
								SetEtatLight();
							}
						}
						break;
					}
				}
				
				v.invalidate();
				// Returning true takes the whole gesture, so MOVE and UP keep coming to this
				// listener.
				return true;
					
			}
		};

}
