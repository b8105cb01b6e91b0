/*
 * Shows a forgot-password screen with a single e-mail field, laid out behind the system bars on
 * Lollipop and later. On submit it checks that the field is non-empty and matches a simple e-mail
 * pattern. Failures give a toast; a passing address triggers nothing further here.
 */
package com.telvario.india.gpstracker.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.ui.widget.ValidationEditText;

import java.util.regex.Pattern;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    //<editor-fold desc="Defined">
    private static final String TAG = "ForgotPassword";
    private static final String EXPRESSION = "[\\w.-]+@+[\\w-]+(\\.+[\\w-]+)+";
    //</editor-fold>

    //<editor-fold desc="Views">
    private ValidationEditText mEmail;
    //</editor-fold>

    //<editor-fold desc="Overrides">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Together these flags let the content draw under the status bar while the layout
            // insets stay stable.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        setupView();

    }
    //</editor-fold>

    //<editor-fold desc="Initial">
    private void setupView() {
        mEmail = (ValidationEditText)findViewById(R.id.edit_email);
        mEmail.setBackgroundColor(Color.WHITE);

        findViewById(R.id.btn_submit).setOnClickListener(this);
    }
    //</editor-fold>

    //<editor-fold desc="Implements Methods">
    @Override
    public void onClick(View v) {
        if (mEmail.isEmpty()) {
            showToastShort("E-mail can not be empty");
        } else {
            // Pattern.matches tests the whole value, so a valid address with extra text around it
            // fails.
            boolean isEmailValidation = Pattern.matches(EXPRESSION,mEmail.getValue());
            if (!isEmailValidation) {
                showToastLong("invalidation email: " + mEmail.getValue());
            }
        }


    }
    //</editor-fold>
}
