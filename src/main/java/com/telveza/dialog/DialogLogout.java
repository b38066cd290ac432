/*
 * Builds a titled confirmation dialog from the logoutdialog layout with a cancel button and a
 * logout button; onShow does nothing, so showDialog just displays it.
 */
package com.telveza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.telveza.framework.R;

public class DialogLogout extends AbstractDialogCreator {

   
	@Override
	public void onShow() {
		
	}
	
	

	@Override
	public AbstractDialogCreator createDialog() {
		
		
		dialog = new Dialog(context);
	    dialog.setContentView(R.layout.logoutdialog);
	    
	    dialog.setTitle("Are you sure you want to Log out:");
	    
	    // NO DIM 
	    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	    layoutParams.dimAmount = 0.0f;
	    dialog.getWindow().setAttributes(layoutParams);  
	    
	    dialog.setCancelable(true);
	    
	    Button button = (Button) dialog.findViewById(R.id.CancelLogout);
	    // Buttons are looked up with null checks, so a layout without either id still builds the
	    // dialog instead of throwing.
	    if (button!=null) {
	    	button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            // Cancelling only closes the dialog; nothing here calls
		            // CallBackWhenCloseDialog.
		            dialog.cancel();
		        }
		    });
	    }
	    
	    
	    Button logoutButton= (Button) dialog.findViewById(R.id.LogoutButton);
	    
	    if (logoutButton!=null) {
	    	logoutButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        }
		    });
	    }
	    
	   
	    return this ;

	}
	
	

    public DialogLogout(Context context) {
        super (context) ;
    }

}
