package com.velrotor.reader.ui;

import android.app.Fragment;

/**
 * The purchase screen of the standard authentication provider, which sells nothing in the app:
 * subscriptions bought in the Play store are restored by SubscriptionHandler.
 */
public class BuyFragment extends Fragment {
}
