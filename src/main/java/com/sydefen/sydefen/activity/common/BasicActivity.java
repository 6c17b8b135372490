/*
 * Base activity that keeps the screen on, pins the font scale to the default, reports resume and
 * pause to the analytics agent, and supplies status-bar color, white menu-item text and slide
 * transitions for subclasses to call. Back presses always finish the activity and then play the
 * slide-back animation.
 */
package com.sydefen.sydefen.activity.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.umeng.analytics.MobclickAgent;

public class BasicActivity extends AppCompatActivity {

    /**
     * The keep-screen-on flag is added before super.onCreate, so it is already set when a subclass
     * calls setContentView after its own super call.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    public void setActivityMenuColor() {
        // The factory intercepts only the two internal menu item view classes. Returning null for
        // every other name leaves view creation to the inflater's default path.
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView") ||
                        name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
                    try { // Ask our inflater to create the view
                        final View view = getLayoutInflater().createView(name, null, attrs);
                        if (view instanceof TextView) {
                            // The color change is posted, so it runs after this inflation call has
                            // returned. getColor goes through the overridden getResources below.
                            new Handler().post(new Runnable() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void run() {
                                    ((TextView) view).setTextColor(getResources().getColor(R.color.white)); // sets the text color
                                }
                            });
                        }
                        return view;
                    } catch (InflateException e) {
                        // When creation fails, the error is printed and null is returned, so the
                        // inflater builds the view itself.
                        e.printStackTrace();
                        return null;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return null;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * This runs on every call. The configuration is reset to defaults before any lookup, so a user
     * font scale of 1.3 is replaced by the standard 1.0.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults(); // 把系统字体大小设为‘标准’大小
        res.updateConfiguration(newConfig, res.getDisplayMetrics());
        return res;
    }


    //全局系统颜色
    public void initStatusBar() {
        // Status bar coloring needs API 21 or higher, so this does nothing on older devices. Any
        // error while coloring is printed and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // The menu text color factory is installed only from this two-argument onCreate, not from
        // the one-argument version.
        setActivityMenuColor();
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // finish is called only if super.onBackPressed did not already start finishing. The
            // slide-back transition is then applied in either case.
            if (!isFinishing()) {
                finish();
            }
            setBackPendingTransition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setGoPendingTransition() {
        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);

    }

    public void setBackPendingTransition() {
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
