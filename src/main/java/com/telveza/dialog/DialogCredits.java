/*
 * Builds a title-less credits dialog showing the app name and version from AppSettings, closed by
 * back or an outside touch. Closing goes through OnCancel, which reports the close via
 * CallBackWhenCloseDialog at most once per showDialog.
 */
package com.telveza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telveza.framework.AppSettings;
import com.telveza.framework.R;

public class DialogCredits extends AbstractDialogCreator {

    /**
     * True while no show is pending; onShow clears it and OnCancel sets it back, so a second
     * OnCancel pass for the same close, such as from the cancel listener after dialog.cancel,
     * skips the callback.
     */
    public boolean mTerminate = true;
 	
	
	@Override
	public void onShow() {
		 mTerminate = false;
		 
	}
	
	
	

	@Override
	public AbstractDialogCreator createDialog() {
		dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.credits);
	    
	    // NO DIM 
	    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	    // Zero dim leaves the screen behind the dialog undarkened.
	    layoutParams.dimAmount = 0.0f;
	    dialog.getWindow().setAttributes(layoutParams);  
	    
	    dialog.setCancelable(true);
	    
	    TextView textVersion = (TextView)dialog.findViewById(R.id.textVersion);
	    textVersion.setText("Version: "+AppSettings.AppVersion);
	    
	    TextView textAppName = (TextView)dialog.findViewById(R.id.textAppName);
	    textAppName.setText(AppSettings.AppName);
	    
	    
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.setCancelable(true);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface arg0) {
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

	
	

    public DialogCredits(Context context) {
        super (context) ;
    }

}
