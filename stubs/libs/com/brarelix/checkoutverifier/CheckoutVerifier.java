// Stand-in for the app maker's CheckoutVerifier, which asks a licence server about a purchase.
// This one never goes to the network and always refuses.
package com.brarelix.checkoutverifier;

public class CheckoutVerifier {

    private final VerifierListener listener;

    public CheckoutVerifier(String url, String responseData, String signature,
            VerifierListener listener) {
        // url, responseData and signature are not used.
        this.listener = listener;
    }

    public void start() {
        listener.onVerificationStarted();
        listener.onVerificationCompleted(false);
    }
}
