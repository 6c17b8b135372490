/*
 * Key listener for an overlay view: any Back key event hides the back key window and shows the
 * logo window through FloatWindowManager, while hide removes the given root view from the window
 * manager only when it is attached.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Back closes the back key window and returns to the logo window.
 */
public class BackKeyFloatView implements View.OnKeyListener {

    private Activity activity;
    private View rootView;
    private WindowManager windowManager;

    public BackKeyFloatView(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
        }
        // Returning true consumes every key event, including non-Back keys, and close runs for
        // both the down and the up event of a Back press.
        return true;
    }

    private void close(){
        FloatWindowManager.hideBackKeyWindow();
        FloatWindowManager.showLogoWindow(activity);
    }

    public void hide(){
        if(rootView.getParent() != null)
            windowManager.removeView(rootView);
    }
}
