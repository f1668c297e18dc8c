/*
 * Turns a registration request into a RegistrationResult. createResult builds a
 * RegAssertionBuilder from the key pair and device info. populateResult then stores the
 * registration assertion for the request's challenge and uuid, along with the device's facet id,
 * and turns any checked failure into a RuntimeException.
 */
package app.uaf;

import java.security.KeyPair;

import device.DeviceInfo;
import message.RegistrationRequest;
import message.RegistrationResult;

public class RegistrationFiller {

    private void reset(RegistrationRequest req, RegistrationResult result) {

    }
    private void populateResult(RegistrationResult result, RegAssertionBuilder regAssertionBuilder,
                                String challenge, byte[] keyID, String uuid, String facetID)
    {
        try {
            result.assertion = regAssertionBuilder.buildRegAssertion(challenge, keyID, uuid);
            // The facet id is set only after the assertion has been built, so a failure leaves
            // both fields untouched.
            result.facetId = facetID;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public RegistrationResult createResult(RegistrationRequest req, KeyPair keyPair, byte[] keyID, DeviceInfo deviceInfo) {
        RegistrationResult result = new RegistrationResult();
        // Throws IllegalArgumentException here, before any other work, if keyPair or deviceInfo is
        // null.
        RegAssertionBuilder regAssertionBuilder = new RegAssertionBuilder(keyPair, deviceInfo);

        reset(req, result);
        populateResult(result, regAssertionBuilder, req.challenge, keyID, req.uuid, deviceInfo.getFacetId());

        return result;
    }
}
