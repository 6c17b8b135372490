/*
 * Shows an about screen. onCreate inflates the layout, binds views, then reads the installed
 * package's versionName and shows it after a fixed prefix in tvVersion. The back icon returns to
 * the previous screen.
 */
package com.sydefen.sydefen.activity.menu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.common.BasicActivity;

public class AboutUsActivity extends BasicActivity {
    @Bind(R.id.tv_version)
    TextView tvVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initStatusBar();
        // Binding must follow setContentView so that tvVersion exists before the version text is
        // written.
        ButterKnife.bind(this);
        // Any failure while reading package info is only printed, and the text view keeps its
        // layout value.
        try {
            PackageManager packageManager = getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);

            String version = packageInfo.versionName;
            tvVersion.setText("版本号：" + version);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }
}
