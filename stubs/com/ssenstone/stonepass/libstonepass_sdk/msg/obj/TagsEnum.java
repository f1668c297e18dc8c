/*
 * Stand-in for the Stonepass SDK's TagsEnum, which is not available to this build. It names the FIDO UAF
 * TLV tags the app's assertion builders write, each carrying its tag value (from the FIDO UAF Registry of
 * Predefined Values) in id. Only the tags the app uses are listed.
 */
package com.ssenstone.stonepass.libstonepass_sdk.msg.obj;

public enum TagsEnum {
    TAG_UAFV1_REG_ASSERTION(0x3E01),
    TAG_UAFV1_AUTH_ASSERTION(0x3E02),
    TAG_UAFV1_KRD(0x3E03),
    TAG_UAFV1_SIGNED_DATA(0x3E04),
    TAG_SIGNATURE(0x2E06),
    TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
    TAG_KEYID(0x2E09),
    // TAG_FINAL_CHALLENGE_HASH in the UAF registry
    TAG_FINAL_CHALLENGE(0x2E0A),
    TAG_AAID(0x2E0B),
    TAG_PUB_KEY(0x2E0C),
    TAG_COUNTERS(0x2E0D),
    TAG_ASSERTION_INFO(0x2E0E),
    TAG_AUTHENTICATOR_NONCE(0x2E0F),
    TAG_TRANSACTION_CONTENT_HASH(0x2E10);

    public final int id;

    TagsEnum(int id) {
        this.id = id;
    }
}
