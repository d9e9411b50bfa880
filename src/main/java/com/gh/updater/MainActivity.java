package com.gh.updater;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The app's launcher: asks for consent at start, goes on when it is given and exits when it is
 * refused.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivacyHelper.showPrivacyDialog(this, new PrivacyHelper.OnPrivacyCallBack() {
            @Override
            public void onAccept() {
                Toast.makeText(MainActivity.this, "已同意", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReject() {
                finish();
            }
        });
    }
}
