/*
 * Settings screen that edits values passed in by its launching intent and hands them back through
 * that same intent. onCreate reads the extras into fields and shows them in the checkboxes and
 * seek bars. The cursor over the color image is placed only on the first window focus, once layout
 * sizes are known. Dragging on the color image samples a pixel from its bitmap, recolors the phone
 * picture and moves the cursor. OK or Cancel sets save and calls finish, which copies the widget
 * state into the intent only when save is true.
 */
package com.jaldabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ParamsActivity extends Activity{
	
	ImageView iColor =null;
	ImageView iCursor =null;
	ImageView iPhone =null;
	TextView tColor =null;
	CheckBox cbHP =null;
	CheckBox cbNeverStandBy =null;
	Button btOK =null;
	Button btCancel =null;
	CheckBox cbLightAtStart=null;
	RelativeLayout rlColor=null;
	ScrollView svParam=null;
	SeekBar skBrightness=null;
	SeekBar skBrightnessNormal=null;
	Intent iMain=null;
	
	Bitmap bitmapColor;
	Bitmap bitmapPhone;
	
	//Params 
    boolean WHITE_STATE=false;
    boolean HP_STATE=true;
    boolean LIGHT_AT_START=false;
    boolean KEEP_WHEN_FOCUS=false;
    boolean KEEP_WHEN_STANDBY=false;
    boolean NEVER_STANDBY=false;
    int BRITHNESS_INTENSITY=0;
    int BRITHNESS_INTENSITY_NORMAL=0;
 // Set Phone color
    int COLOR_SCREEN=Color.TRANSPARENT;
    
    
  //Color coordinates at iColor 
    float COLOR_X=0;
    /**
     * Cursor position in the parent's coordinates, with 0 meaning not yet placed.
     */
    float COLOR_Y=0;
    
    private View.OnClickListener listenerClick = new View.OnClickListener() {
  	  public void onClick(View v) {
  		if(v==btOK){
  			// save must be set before finish, which reads it; leaving by Back keeps it false, so
  			// no extras are written.
  			save=true;
  			finish();
  		}
  		else if (v==btCancel){
  			save=false;
  			finish();
		}
  	  }
    };
    
    private View.OnTouchListener listenerColor = new View.OnTouchListener() {
  	 
  		public boolean onTouch(View view, MotionEvent event) {
      		
      	  final int action = event.getAction();

      	  final int x = (int) event.getX();
      	  final int y = (int) event.getY();
      		
      	  

          // Masking strips the pointer index from multi-touch actions. Down only stops the scroll
          // view from intercepting; colors are picked on move events, and returning true keeps
          // those events arriving.
          switch (action & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_DOWN: {
                  // Keep the scroll view from stealing the drag
                  view.getParent().requestDisallowInterceptTouchEvent(true);
                  break;
              }

              case MotionEvent.ACTION_MOVE: {
                  SetColor(x, y);
                  break;
              }
          }
         
    	  return true;
  	  }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.activity_params);
        iColor = (ImageView) findViewById(R.id.ivColor);
        tColor=(TextView) findViewById(R.id.textColor);
        iCursor = (ImageView) findViewById(R.id.ivCursor);
        iPhone = (ImageView) findViewById(R.id.ivPhone);
        cbNeverStandBy= (CheckBox) findViewById(R.id.cbNeverStandBy);
        cbHP= (CheckBox) findViewById(R.id.cbHP);
        cbLightAtStart= (CheckBox) findViewById(R.id.cbLightAtStart);
        skBrightness =(SeekBar) findViewById(R.id.skBrightness);
        skBrightnessNormal =(SeekBar) findViewById(R.id.skBrightnessNormal);
        rlColor=(RelativeLayout) findViewById(R.id.rlColor);
        svParam=(ScrollView) findViewById(R.id.svPAram);
        btOK = (Button) findViewById(R.id.btOK);
        btCancel = (Button) findViewById(R.id.btCancel);
        
        //get Params
        iMain = getIntent();
        HP_STATE=iMain.getBooleanExtra("HP_STATE", true);
        COLOR_SCREEN=iMain.getIntExtra("COLOR_SCREEN", 0);
        // Views are not yet measured in onCreate, so these fallbacks can be 0;
        // onWindowFocusChanged then replaces a zero position with a centered one.
        COLOR_X=iMain.getFloatExtra("COLOR_X", iColor.getWidth()/2+iCursor.getWidth()/2);
		COLOR_Y=iMain.getFloatExtra("COLOR_Y", iColor.getHeight()/2+iCursor.getHeight()/2);
        BRITHNESS_INTENSITY=iMain.getIntExtra("BRITHNESS_INTENSITY", 0);
        BRITHNESS_INTENSITY_NORMAL=iMain.getIntExtra("BRITHNESS_INTENSITY_NORMAL", 0);
        NEVER_STANDBY=iMain.getBooleanExtra("NEVER_STANDBY", false);
        KEEP_WHEN_FOCUS=iMain.getBooleanExtra("KEEP_WHEN_FOCUS", false);
        LIGHT_AT_START=iMain.getBooleanExtra("LIGHT_AT_START", false);
        KEEP_WHEN_STANDBY=iMain.getBooleanExtra("KEEP_WHEN_STANDBY", false);
        
        iCursor.setVisibility(View.INVISIBLE);
        InitView();
       
        iColor.setOnTouchListener(listenerColor);
        btOK.setOnClickListener(listenerClick);
        btCancel.setOnClickListener(listenerClick);
        
        bitmapPhone = BitmapFactory.decodeResource(getResources(),R.drawable.phone_blanc);
        // The color image's drawable must be a BitmapDrawable for this cast to succeed.
        bitmapColor=((BitmapDrawable)iColor.getDrawable()).getBitmap();
    }
	
	
	boolean save=false;
   @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The flag limits this to the first focus gain, so later focus changes don't reset the
		// cursor. For an image at x 40, 200 wide, with a cursor 20 wide, the default is 40 + 100 −
		// 10 = 130.
		if(!OnCreate){
			OnCreate=true;
			if (COLOR_X==0){
				COLOR_X=iColor.getX()+iColor.getWidth()/2-iCursor.getWidth()/2;
			}
			if (COLOR_Y==0){
				COLOR_Y=iColor.getY()+iColor.getHeight()/2-iCursor.getHeight()/2;
			}
			iCursor.setX(COLOR_X);
			iCursor.setY(COLOR_Y);
			iCursor.setVisibility(View.VISIBLE);
			// Zero means no color was passed, so the phone picture stays as drawn.
			if (COLOR_SCREEN!=0){
				Utils.changeBitmapColor(bitmapPhone, iPhone, COLOR_SCREEN);
			}
		}
	}
	
	//Init View with values
	private void InitView() {
		if (HP_STATE){
			cbHP.setChecked(true);
		}
		if (NEVER_STANDBY) {
			cbNeverStandBy.setChecked(true);
		}
		if (LIGHT_AT_START) {
			cbLightAtStart.setChecked(true);
		}
		skBrightness.setProgress(BRITHNESS_INTENSITY);
		skBrightnessNormal.setProgress(BRITHNESS_INTENSITY_NORMAL);
	}

	
	// To update color
	public void SetColor(int x, int y) {
		COLOR_SCREEN = GetCouleur(bitmapColor, iColor, x, y); 
		// Zero comes back for a touch outside the image or a pixel whose value is 0, and is
		// replaced by white.
		if (COLOR_SCREEN==0){
			COLOR_SCREEN=Color.WHITE;
		}
		//Draw phone with new color
			Utils.changeBitmapColor(bitmapPhone, iPhone, COLOR_SCREEN);
			//Move Cursor point to color point
			COLOR_X = x + iColor.getX()- iCursor.getWidth()/2;
			// Converts the touch from the image's coordinates to the parent's and centers the
			// cursor on it: an image at x 40, a touch at 100 and a cursor 20 wide give 130.
			COLOR_Y = y + iColor.getY()- iCursor.getHeight()/2;
			iCursor.setX(COLOR_X);
			iCursor.setY(COLOR_Y);
	}
	
	
	boolean OnCreate=false;
	
	// to get color from color imge ar point tX,tY
	protected int GetCouleur(Bitmap bitmap, ImageView imageView, int tX, int tY) {

		int couleur = 0;
		int bW, bH, iW, iH;
		// View size
		iW = imageView.getWidth();
		iH = imageView.getHeight();
		// Background Size
		bW = bitmap.getWidth();
		bH = bitmap.getHeight();
		// Scale the view point (tX,tY) to the bitmap's pixel location
		
		tX = (int) (tX * ((double) bW / iW));
		// Maps view coordinates to bitmap pixels by the size ratio: a 300-pixel-wide view over a
		// 600-pixel bitmap turns x 150 into 300. The range check then rejects drags that have left
		// the image, including negative coordinates.
		tY = (int) (tY * ((double) bH / iH));
		
		if (tX >= 0 && tY >= 0 && tX < bW && tY < bH) { // if the click point is
														// inside the image
			couleur = bitmap.getPixel(tX, tY);
		}
		return couleur;
	}

	// Update color value
	@Override
	public void finish() {
		if (save) {
			// Each flag is cleared first so it ends true only if its checkbox is checked;
			// KEEP_WHEN_FOCUS is then set true regardless, and KEEP_WHEN_STANDBY has no widget, so
			// it returns false.
			HP_STATE = false;
			NEVER_STANDBY = false;
			KEEP_WHEN_FOCUS = false;
			LIGHT_AT_START = false;
			KEEP_WHEN_STANDBY = false;

			if (cbHP.isChecked())
				HP_STATE = true;
			if (cbNeverStandBy.isChecked()) {
				NEVER_STANDBY = true;
			}
			KEEP_WHEN_FOCUS=true;
			if (cbLightAtStart.isChecked())
				LIGHT_AT_START = true;
			BRITHNESS_INTENSITY = skBrightness.getProgress();
			BRITHNESS_INTENSITY_NORMAL = skBrightnessNormal.getProgress();
			
			iMain.putExtra("HP_STATE", HP_STATE);
			iMain.putExtra("COLOR_SCREEN", COLOR_SCREEN);
			iMain.putExtra("COLOR_X", COLOR_X);
			iMain.putExtra("COLOR_Y", COLOR_Y);
			iMain.putExtra("BRITHNESS_INTENSITY", BRITHNESS_INTENSITY);
			iMain.putExtra("BRITHNESS_INTENSITY_NORMAL", BRITHNESS_INTENSITY_NORMAL);
			iMain.putExtra("NEVER_STANDBY", NEVER_STANDBY);
			iMain.putExtra("KEEP_WHEN_FOCUS", KEEP_WHEN_FOCUS);
			iMain.putExtra("KEEP_WHEN_STANDBY", KEEP_WHEN_STANDBY);		
			iMain.putExtra("LIGHT_AT_START", LIGHT_AT_START);
			
		}
		// Runs for Cancel too; the intent then still holds the extras it arrived with, so the
		// caller gets the original values back.
		setResult(RESULT_FIRST_USER, iMain);
		super.finish();

	}
}
