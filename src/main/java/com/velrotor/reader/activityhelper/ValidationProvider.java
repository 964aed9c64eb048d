/*
 * Contract for checking credentials; ValidateUser passes already URI-encoded values.
 */
package com.velrotor.reader.activityhelper;

public interface ValidationProvider {

    public ValidationResponse validateUser(final String userName, final String password, final String subscriptionNumber, final String voucherCode);

}
