/*
 * Builds a titled dialog with a label and a SeekBar ranging from 0 to a given maximum, with Ok and
 * Cancel buttons. onShow loads mSliderValue into the bar; Ok copies the bar's progress back into
 * mSliderValue, while Cancel and back leave it as it was. Each close runs OnCancel, which invokes
 * CallBackWhenCloseDialog once per show, where mSliderValue can be read.
 */
package com.telveza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telveza.framework.R;

public class DialogSlider extends AbstractDialogCreator {

    private String mTitle;
    private String mTextLabel;

    private Button buttonOk;
    private Button buttonCancel;
    private TextView text;
    private SeekBar seekBar;

    public boolean mTerminate = true;
	public int mSliderValue ;
	public int mSliderMaxValue ;
	
	
	/**
	 * Uses seekBar, so createDialog must have run first; this overrides the midpoint set there, so
	 * with max 10 and value 3 the bar opens at 3.
	 */
	@Override
	public void onShow() {
		 mTerminate = false;
		 seekBar.setProgress(mSliderValue);
	}
	
	
	

	@Override
	public AbstractDialogCreator createDialog() {
		
		
		dialog = new Dialog(context);
	    dialog.setContentView(R.layout.slider);
	    
	    dialog.setTitle(mTitle);
	    
	    // NO DIM 
	    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	    layoutParams.dimAmount = 0.0f;
	    dialog.getWindow().setAttributes(layoutParams);  
	    
	    dialog.setCancelable(true);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface arg0) {
	            OnCancel ();
	        }
	    });
	    
	    seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
	    seekBar.setMax(mSliderMaxValue);
	    // The midpoint only holds until onShow sets the stored value.
	    seekBar.setProgress(mSliderMaxValue / 2);
	    
	    text = (TextView) dialog.findViewById(R.id.text);
	    text.setText(mTextLabel);
	    
	    buttonOk = (Button) dialog.findViewById(R.id.Ok);
	    buttonOk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	           // Read before closing, so a user who moves the bar from 3 to 7 and taps Ok leaves
	           // mSliderValue at 7 when the callback runs.
	           mSliderValue = seekBar.getProgress ();
	           OnCancel ();
	        }
	    });
	    
	    buttonCancel = (Button) dialog.findViewById(R.id.Cancel);
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            OnCancel ();
	        }
	    });
	    
	    return this ;

	}
	
	
	
	protected void OnCancel () {
        dialog.cancel();
        dismissDialog ();
        if (!mTerminate) 
            CallBackWhenCloseDialog ();
        mTerminate = true ;
    }

	
	

    public DialogSlider(Context context , final String title ,final String textLabel , final int currentValue , final int maxvalue ) {
        super (context) ;
        mTitle = title ;
        mSliderValue = currentValue ;
        mSliderMaxValue = maxvalue ;
        mTextLabel = textLabel ;
    }

}
