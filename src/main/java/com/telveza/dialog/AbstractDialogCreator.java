/*
 * Base for dialog wrappers: a subclass builds the Dialog in createDialog, which must run before
 * showDialog, hideDialog or dismissDialog since dialog starts null; showDialog calls the onShow
 * hook before displaying.
 */
package com.telveza.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class AbstractDialogCreator {

    protected Dialog   dialog ;
    protected Context  context ;
	
    public void showDialog() {
    	onShow();
        dialog.show ();
    }
    
    public void hideDialog() {
        dialog.hide ();
    }
    
    public void dismissDialog() {
    	dialog.dismiss();
    }
    
    public abstract AbstractDialogCreator createDialog () ;
    public abstract void onShow () ;
    
    public void CallBackWhenCloseDialog() {}
    
    public AbstractDialogCreator (final Context context) {
        this.dialog = null ;
        this.context = context ;
    }

}
