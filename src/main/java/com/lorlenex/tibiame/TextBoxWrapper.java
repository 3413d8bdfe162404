/*
 * Provides an EditText that starts invisible and zero-sized, which a MainView parent shows over a
 * given rectangle for native text entry and hides again afterwards. Calls that touch the view are
 * posted to a Handler created with the object, so updateRect, focus, unfocus and updateLayout all
 * apply their changes on that handler's thread. focus sets the input type, size, colours, text and
 * length limit, shows the view, and starts a slow timer that keeps re-applying the layout. unfocus
 * cancels that timer, hides the view and hands focus back to the parent. Key events and editor
 * actions are forwarded to the parent, and gaining or losing focus shows or hides the soft
 * keyboard.
 */
package com.lorlenex.tibiame;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class TextBoxWrapper extends EditText implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener
{
    private static final int FLAG_MULTILINE               = 0x1;
    
    private static final int TYPE_TEXT                    = 0;
    private static final int TYPE_PASSWORD                = 1;
    private static final int TYPE_NUMBER                  = 2;
    
    /**
     * Set by the constructor and cleared by release; getInstance hands it out typed as a plain
     * Object.
     */
    private static TextBoxWrapper sInstance = null;
    
	private final Handler m_Handler = new Handler();
	/**
	 * Records whether the last key down was Enter, so onEditorAction does not send a second Enter
	 * for the same press.
	 */
	private boolean mLastKeyDownWasEnter = false;
	private Timer m_UpdateLayoutTimer = null;
	/**
	 * Prevents a second layout timer from starting when focus is called again while already
	 * focused.
	 */
	private boolean m_TimerIsRunning = false;
	
	private float       m_DensityMultiplier = 1.0f;
	private MainView    m_Parent = null;
    
	public TextBoxWrapper(Context context, MainView aParent)
	{
		super(context);
		sInstance = this;
		
        m_Parent = aParent;
        // assert only runs when assertions are enabled; otherwise a null parent is accepted, and
        // the null checks in the key handlers cover that case.
        assert (null != m_Parent);
        
        // the device density is used to scale the requested text size
        DisplayMetrics dm = new DisplayMetrics();
        MainActivity.sInstance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_DensityMultiplier = dm.density;

		setBackgroundColor(0x00000000);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setEnabled(true);
		// Starts hidden with a 0 by 0 layout until updateRect and focus size and show it.
		setVisibility(INVISIBLE);
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(0, 0);
		setLayoutParams(layoutParam);
		
		addTextChangedListener(this);
		setOnEditorActionListener(this);
		setOnFocusChangeListener(this);
	}
	
	public static Object getInstance()
	{
        return sInstance;
	}
	
	public void release()
	{
		sInstance = null;
	}

	@Override
    public void afterTextChanged(Editable s)
    {
    }
    
	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    /**
     * Values are pixels, used as margins within the parent RelativeLayout.
     */
    void updateRect(final int aX, final int aY, final int aWidth, final int aHeight)
    {
    	// The margins place the box relative to the parent's top-left corner. For example,
    	// updateRect(40, 300, 400, 60) gives a 400 by 60 box that is 40 px from the left and 300
    	// px from the top.
    	m_Handler.post(new Runnable ()
    		{
		    	public void run()
		    	{
		    		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(aWidth, aHeight);
		    		layoutParam.alignWithParent = false;
		    		layoutParam.topMargin = aY;
		    		layoutParam.leftMargin = aX;
		        	setLayoutParams(layoutParam);
		        }
		    });
    }
    
    void focus(final String  aText,
               final String  aHint,
    		   final int     aTextBoxType,
    		   final int     aTextBoxFlags,
    		   final int     aMaxTextLength,
    		   final int     aTextColor,
    		   final int     aSelectionColor,
    		   final int     aTextSize)
    {
    	m_Handler.post(new Runnable ()
    		{
		    	public void run()
		    	{
		    	    mLastKeyDownWasEnter = false;
		    	    
					switch(aTextBoxType)
					{
					case TYPE_PASSWORD:
						// Password boxes are always single line; the multiline flag is ignored for
						// this type.
						setSingleLine(true);
						setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						setTransformationMethod(PasswordTransformationMethod.getInstance());
						break;
					case TYPE_NUMBER: {
						int lType = InputType.TYPE_CLASS_NUMBER;
			              
						// With FLAG_MULTILINE set, wrapping is allowed and the single-line
						// transformation is cleared; otherwise input is kept to one line.
						if( (aTextBoxFlags & FLAG_MULTILINE) != 0 )
			              {
			                  setSingleLine(false);
			                  lType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			                  setTransformationMethod(null);
			              }
			              else
			              {
			                  setSingleLine(true);
			                  setTransformationMethod(SingleLineTransformationMethod.getInstance());
			              }
						setInputType(lType);
						break; }
					case TYPE_TEXT: {
			              int lType = InputType.TYPE_CLASS_TEXT;
			              
			              if( (aTextBoxFlags & FLAG_MULTILINE) != 0 )
			              {
			                  setSingleLine(false);
			                  lType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			                  setTransformationMethod(null);
			              }
			              else
			              {
			                  setSingleLine(true);
			                  setTransformationMethod(SingleLineTransformationMethod.getInstance());
			              }
			              
			              setInputType(lType);
						break; }
					// An unknown type keeps whatever input type and transformation the previous
					// focus call set.
					default:
						break;
					}

					// The requested size is divided by the density and applied as raw pixels;
					// aTextSize 48 on a density 2.0 screen gives 24 px.
					setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSize / m_DensityMultiplier);
					setTextColor(aTextColor);
					setHighlightColor(aSelectionColor);
					setVisibility(VISIBLE);
					setText(aText);
					setHint(aHint);
					// Puts the cursor at the end of the supplied text.
					setSelection(getText().length());
					
		    		// Caps input at aMaxTextLength characters; setFilters replaces the whole
		    		// filter list on each focus call.
		    		InputFilter[] lInputFilters = {
		    			new InputFilter.LengthFilter(aMaxTextLength)
		    		};
		    		setFilters(lInputFilters);
		    		
					requestFocus();
					// add a very infrequent repeating timer to update our rect in case anything was skewed
					if( !m_TimerIsRunning )
					{
						m_TimerIsRunning = true;
						m_UpdateLayoutTimer = new Timer();
						// The first refresh comes after 1 s, then every 5 s. The timer thread only
						// calls updateLayout, which posts the actual layout change to the handler.
						m_UpdateLayoutTimer.schedule(new TimerTask()
							{
								@Override
								public void run() 
								{
									updateLayout();
								}
							}, 1000, 5000);
					}
			    }
    		});
    }
    
    void unfocus()
    {
    	m_Handler.post(new Runnable ()
    		{
		    	public void run()
		    	{
				    if( m_TimerIsRunning )
				    {
						m_TimerIsRunning = false;
				    	m_UpdateLayoutTimer.cancel();
				    	m_UpdateLayoutTimer = null;
				    }

				    setVisibility(View.INVISIBLE);

				    if( m_Parent != null )
				    {
				    	// Moving focus to the parent lets onFocusChange hide the soft keyboard
				    	// once this view loses focus.
				    	m_Parent.requestFocus();
				    	
				    	// On API 19 and above, immersive full-screen flags are re-applied to the
				    	// parent through reflection; any failure is swallowed and the system bars
				    	// stay as they are.
				    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				        {
				            try
				            {
				                Class<MainView> c = MainView.class;
				                Class[] cArg = new Class[1];
				                cArg[0] = Integer.TYPE;
				                Method lm = c.getMethod("setSystemUiVisibility", cArg);
				                lm.invoke(m_Parent, MainActivity.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
				                		MainActivity.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
				                		MainActivity.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				                		MainActivity.SYSTEM_UI_FLAG_LOW_PROFILE | 
				                		MainActivity.SYSTEM_UI_FLAG_FULLSCREEN | 
				                		MainActivity.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
				                		MainActivity.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
				            }
				            catch (Exception e)
				            {
				            }
				        }
				    }
			    }
    		});
    }
    
    String getTextboxText()
    {
    	return getText().toString();
    }
	
	public void updateLayout()
    {
    	m_Handler.post(new Runnable ()
    		{
		    	public void run()
		    	{
		        	// re-apply the current layout params so the rect gets refreshed
		        	setLayoutParams(getLayoutParams());
	    		}
    		});
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Treat the editor action as an enter key press, unless the enter key-down was already seen.
        if(! mLastKeyDownWasEnter )
        {
            if( m_Parent !=null )
                m_Parent.fakeEnterKey();
        }
        
        return true; // handled
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Updated on every key down, so any key other than Enter clears the flag.
        mLastKeyDownWasEnter = (keyCode == KeyEvent.KEYCODE_ENTER);
        
        // forward this back up to the MainView class so we take control of key events
        if( m_Parent != null )
            m_Parent.onKeyDown(keyCode, event);
        
        // The parent is notified first, then the EditText still handles the key itself so typing
        // works; true is returned either way.
        super.onKeyDown(keyCode, event);
        return true; // handled
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        if( m_Parent != null )
            m_Parent.onKeyMultiple(keyCode, repeatCount, event);
        
        super.onKeyMultiple(keyCode, repeatCount, event);
        return true; // handled
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // don't do anything on this event
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        // don't do anything on this event
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // forward this back up to the MainView class so we take control of key events
        if( m_Parent != null )
            m_Parent.onKeyUp(keyCode, event);
        
        super.onKeyUp(keyCode, event);
        return true; // handled
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            // Gaining focus forces the soft keyboard open, and losing it hides the keyboard for
            // this view's window.
            InputMethodManager lImm = (InputMethodManager)MainActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            lImm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
        else
        {
            InputMethodManager lImm = (InputMethodManager)MainActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            lImm.hideSoftInputFromWindow(this.getWindowToken(),0);
        }
    }
}
