// Stand-in for the app maker's checkout verifier listener.
package com.brarelix.checkoutverifier;

public interface VerifierListener {

    void onVerificationStarted();

    void onVerificationCompleted(Boolean isVerified);

    void onExceptionCaught(Exception exception);
}
