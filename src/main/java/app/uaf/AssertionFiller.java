/*
 * Fills an AuthResult for an authentication request. buildResponse takes the challenge and
 * transactions from the AssertionRequest and creates a fresh AuthAssertionBuilder bound to the
 * stored Context. setAssertions then writes the facet id and the Base64url assertion into the
 * result, logging any failure and rethrowing it as a RuntimeException.
 */
package app.uaf;

import android.content.Context;
import android.util.Log;

import db.AuthenticatorRecord;
import message.AssertionRequest;
import message.AuthResult;
import message.TransactionItem;

public class AssertionFiller {
    private static final String TAG = "";

    private Context context;

    public AssertionFiller(Context context) {
        this.context = context;
    }

    private void setAssertions(AuthenticatorRecord authRec, AuthResult result, AuthAssertionBuilder assertionBuilder,
                               String challenge, TransactionItem[] txs, String facetId)
    {
        try {
            if (null != txs && txs.length > 0){
                Log.d(TAG, "[setAssertions] Transaction");
                TransactionItem one = txs[0];
                throw null;
            }
            else {
                Log.d(TAG, "[setAssertions] Authenticate");

                // With no transactions the builder gets empty transaction content, so the
                // assertion's transaction-content-hash field is written with length zero.
                result.facetId = facetId;
                result.assertion = assertionBuilder.buildAuthAssertion(authRec, challenge, "");
            }
        }
        catch(Exception e) {
            // buildAuthAssertion rethrows checked exceptions unchanged, and they are caught and
            // wrapped here, so callers of buildResponse only see unchecked exceptions.
            Log.d(TAG, "[setAssertions][e] " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public AuthResult
    buildResponse(AuthenticatorRecord authRec, AssertionRequest aReq, String facetId) {
        AuthResult result = new AuthResult();

        TransactionItem[] reqTXs = aReq.transactions;

        setAssertions(authRec, result, new AuthAssertionBuilder(this.context), aReq.challenge, reqTXs, facetId);
        return result;
    }

}
