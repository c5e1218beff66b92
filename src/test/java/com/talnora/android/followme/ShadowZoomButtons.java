package com.talnora.android.followme;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController builds no zoom controls, so the calls that set them up
 * would fail there; here they keep the state they set instead.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	boolean visible, zoomOutEnabled;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
		zoomOutEnabled = enabled;
	}

	@Implementation
	protected void setAutoDismissed(boolean autoDismiss) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}
}
