package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.AuthenticationFactory;

/**
 * Hosts the login fragment of the current authentication provider. The fragment reads the start
 * intent's extras ("catalog_id_key", "refid", the page to open) and returns them on success.
 */
public class LoginBuyActivity extends AppCompatActivity {

    private static final String TAG = LoginBuyActivity.class.getSimpleName();

    private View mSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_buy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        setTitle(R.string.login_title);
        mSpinner = findViewById(R.id.login_buy_spinner);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // login fragment itself, and adding another would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.login_buy_container, AuthenticationFactory.getAuthenticationProvider().getLoginFragment())
                    .commit();
        }
    }

    /**
     * true shows the spinner. false removes it from the layout with GONE rather than just hiding
     * it.
     */
    public void setSpinnerState(boolean state) {
        mSpinner.setVisibility(state ? View.VISIBLE : View.GONE);
    }
}
