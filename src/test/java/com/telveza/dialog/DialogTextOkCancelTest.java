/*
 * Drives a DialogTextOkCancel on a Robolectric activity through createDialog, showDialog and a
 * click on its Ok view, then checks Result.
 */
package com.telveza.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telveza.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTextOkCancelTest
{
	// Ok closes the dialog with RESULT_OK, which the cancel sent by closing it keeps
	@Test
	public void OkStaysTheResultOnceClosed()
	{
		DialogTextOkCancel dialog = new DialogTextOkCancel(Robolectric.buildActivity(Activity.class).setup().get(), "Title", "Text");
		dialog.createDialog();
		dialog.showDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.Ok).performClick();
		// Runs the messages the click posted to the main looper, including any close handling, so
		// Result is read only after all of them have run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogTextOkCancel.RESULT_OK, dialog.Result);
	}
}
