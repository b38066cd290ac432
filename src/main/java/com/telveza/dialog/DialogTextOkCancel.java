/*
 * Builds a titled dialog with a text and Ok and Cancel buttons, recording the choice in Result.
 * onShow resets Result to RESULT_CANCEL and arms the close callback; Ok sets RESULT_OK, while
 * Cancel, back or any other cancel leaves RESULT_CANCEL. OnCancel closes the dialog and calls
 * CallBackWhenCloseDialog at most once per show, so the callback can read Result.
 */
package com.telveza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telveza.framework.R;

public class DialogTextOkCancel extends AbstractDialogCreator {
    
    private String mTitle;
    private String mTextLabel;

    private Button buttonOk;
    private Button buttonCancel;
    private TextView text;

    /**
     * Cleared by onShow and set again in OnCancel; it both limits the callback to one call per
     * show and tells the cancel listener whether the close was already handled.
     */
    public boolean mTerminate = true;
    public int Result = RESULT_CANCEL ;
    
    public final static int RESULT_CANCEL = 0 ;
    public final static int RESULT_OK = 1 ;
    
    
    @Override
    public void onShow() {
         mTerminate = false;
         Result = RESULT_CANCEL;
    }
    
    
    

    @Override
    public AbstractDialogCreator createDialog() {
        
        
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_text_ok_cancel);
        
        dialog.setTitle(mTitle);

        // Reset here as well so Result reads RESULT_CANCEL even before the first showDialog.
        Result = RESULT_CANCEL;
        
        // NO DIM 
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(layoutParams);  
        
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // A back press or a cancel counts as RESULT_CANCEL; once Ok has closed the
                // dialog, the cancel that closing sends keeps RESULT_OK.
                if (!mTerminate)
                    Result = RESULT_CANCEL;
                OnCancel ();
            }
        });
        
        text = (TextView) dialog.findViewById(R.id.text);
        text.setText(mTextLabel);
        
        buttonOk = (Button) dialog.findViewById(R.id.Ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Set before OnCancel so the callback it triggers already sees RESULT_OK.
               Result = RESULT_OK;
               OnCancel ();
            }
        });
        
        buttonCancel = (Button) dialog.findViewById(R.id.Cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Result = RESULT_CANCEL;
                OnCancel ();
            }
        });
        
        return this ;

    }
    
    
    
    /**
     * dialog.cancel also fires the cancel listener, which calls this again; mTerminate set to true
     * at the end makes that second pass skip the callback.
     */
    protected void OnCancel () {
        dialog.cancel();
        dismissDialog ();
        if (!mTerminate) 
            CallBackWhenCloseDialog ();
        mTerminate = true ;
    }

    
    

    public DialogTextOkCancel(Context context , final String title ,final String textLabel ) {
        super (context) ;
        mTitle = title ;
        mTextLabel = textLabel ;
    }

}
