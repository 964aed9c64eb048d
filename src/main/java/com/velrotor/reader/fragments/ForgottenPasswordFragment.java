/*
 * Shows an email field and a button that asks the server to reset a password. A click builds the
 * request URL from the typed email on the UI thread, then starts a new thread that fetches it and
 * reads the body. The body, or a fixed failure message on any exception, is posted back through a
 * Handler and shown as a long toast. Each click starts its own thread and request.
 */
package com.velrotor.reader.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.InputStream;

public class ForgottenPasswordFragment extends Fragment {

    private EditText mEmailEditText;
    private Button mForgotPasswordButton;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that built it;
     * toasts must be shown from that thread.
     */
    private Handler mHandler = new Handler();


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forgotten_password, container, false);

        mEmailEditText = (EditText)view.findViewById(R.id.forgotten_password_email);
        mForgotPasswordButton = (Button)view.findViewById(R.id.forgotten_password_button);

        // Runs after both views are found, because the click handler reads the email field.
        setupButtonListener();
        return view;
    }

    protected void setupButtonListener() {
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // The email is read at click time, so the text typed at that moment is what gets
                // sent.
                final String forgottenPasswordSourceUrl = StringHelper.getForgottenPasswordSource(view.getContext(), mEmailEditText.getText().toString());

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Network reads on Android are not allowed on the main thread, hence
                            // the separate thread.
                            final InputStream is = URLHelper.getInputStream(forgottenPasswordSourceUrl);
                            final String response = StreamHandling.getContent(is);

                            // The server's response text is shown verbatim as the toast message.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(view.getContext(), response, Toast.LENGTH_LONG).show();
                                }

                            });

                        } catch (final Exception e) {
                            // Any exception from opening or reading the stream ends here and shows
                            // only the generic failure string.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(view.getContext(), R.string.reset_password_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }

                }
                ).start();


            }
        });

    }

}
