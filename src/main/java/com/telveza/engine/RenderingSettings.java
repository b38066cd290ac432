/*
 * Holds a dithering flag that starts as true; UpdateRenderingSettingsFromAppSettings then sets it
 * true only when AppSettings.DisplayQuality is 0.
 */
package com.telveza.engine;

import com.telveza.framework.AppSettings;

public class RenderingSettings {

	// Rendering properties set from application settings
	public boolean mUseDithering = true;

	
	public RenderingSettings() {
	}

	//-----------------------------------------------------------------------------------------
	
	public void UpdateRenderingSettingsFromAppSettings() {
		// dithering
		mUseDithering = AppSettings.DisplayQuality == 0;
	}

	//-----------------------------------------------------------------------------------------

}
