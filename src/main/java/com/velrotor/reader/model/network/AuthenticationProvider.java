/*
 * Contract each authentication backend fulfils: sign-in, logout, and supplying login and buy
 * fragments.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

/**
 * Interface implemented by the different authentication providers
 */
public interface AuthenticationProvider {
    /**
     * Authenticate passes host and customerId as the catalog server and number, with credentials
     * already URI-encoded.
     */
    public AuthenticateResponse authenticate(String host, int customerId, String email, String password, String subscriptionNumber, String voucher, String alternativeLogin, String screenSize) throws IOException;
    public boolean logout();
    public Fragment getLoginFragment();
    public Fragment getBuyFragment();
}
