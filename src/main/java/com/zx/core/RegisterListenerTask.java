/*
 * Reports authorization state to a PermissionCallback wrapped in an AuthResultHandler. When
 * ZxManager says authorization must be requested, an AuthRunnable carrying the stored activity is
 * posted to ZxManager's handler; otherwise the handler is told at once whether access is
 * authorized.
 */
package com.zx.core;

import android.app.Activity;

import com.zx.sdk.api.PermissionCallback;

public class RegisterListenerTask implements Runnable {

	public final  PermissionCallback callback;
	  public final Activity activity;
	public RegisterListenerTask(final SdkInitializer  sdkInitializer, final PermissionCallback registerListener, Activity activity) {
		callback = registerListener;
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			final AuthResultHandler authResultHandler = new AuthResultHandler(callback);
            ZxManager zXManager =  ZxManager.Holder.instance;
			if (zXManager.shouldRequestAuth()) {
            	ZxManager.handler.post(new AuthRunnable(zXManager, activity, authResultHandler));
			} else {
				if (zXManager.isAuthorized()) {
					// Called synchronously on the thread running this task, not through the
					// handler.
					authResultHandler.onAuthorized();
				}
			    else {
					authResultHandler.onUnauthorized();
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including one thrown by the callback itself, is logged here instead
			// of escaping run.
			LogUtil.logFailure(e, MessageBuilder.begin("ZXManager.registerListener(listener) failed: "));
		}
	}
}
