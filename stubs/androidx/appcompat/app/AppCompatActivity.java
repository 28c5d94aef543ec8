package androidx.appcompat.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (appcompat), over the framework's Activity:
 * given a layout, it sets it as the content view when the activity is created.
 */
public class AppCompatActivity extends FragmentActivity {
    private final int contentLayoutId;

    public AppCompatActivity() {
        this(0);
    }

    public AppCompatActivity(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId);
        }
    }
}
