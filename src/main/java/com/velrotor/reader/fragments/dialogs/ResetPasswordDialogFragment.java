/*
 * Dialog that asks for an email address and requests a password reset for it. A click builds a URL
 * from the email and fetches it on a new thread. The response is posted back through a Handler for
 * display. On success the server's text is toasted and the dialog closes; on any exception a
 * failure toast appears and the dialog stays open for another try.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.DialogFragment;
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

public class ResetPasswordDialogFragment extends DialogFragment {
	private EditText mEmailEditText;
	private Button mForgotPasswordButton;
    private Handler mHandler;

    /**
     * The Handler binds to the Looper of the thread that constructs the fragment, so posted
     * runnables run there.
     */
    public ResetPasswordDialogFragment(){
        this.mHandler = new Handler();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_forgotten_password, container, false);
		
		mEmailEditText = (EditText) view.findViewById(R.id.forgotten_password_email);
		mForgotPasswordButton = (Button) view.findViewById(R.id.forgotten_password_button);
		
		setupButtonListener();
		
		getDialog().setTitle(R.string.reset_password_dialog_title);
		return view;
	}
	
	protected void setupButtonListener() {
		mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final String forgottenPasswordUrl = StringHelper.getForgottenPasswordSource(view.getContext(), mEmailEditText.getText().toString());
				// Network access runs off the main thread, where Android would reject it.
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							final InputStream inputStream = URLHelper.getInputStream(forgottenPasswordUrl);
							final String response = StreamHandling.getContent(inputStream);
							// Toasting and dismissing must happen on the Handler's thread rather
							// than the worker thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(view.getContext(), response, Toast.LENGTH_LONG).show();
									ResetPasswordDialogFragment.this.dismiss();
								}
							});
						} catch (Exception e) {
							// Catches every exception, including failures while reading the
							// response, and leaves the dialog open.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(view.getContext(), R.string.reset_password_failed, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
				thread.start();
			}
		});
	}
}
