/*
 * A checked exception that carries an IabResult. Every constructor ends in the (IabResult,
 * Exception) one, which uses the result's message, so new IabException(-1, "Failed") reads "Failed
 * (response: -1)".
 */
package com.evvelio.realvegas3.IabHelper;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult. */
    public IabResult getResult() { return mResult; }
}
