package au.com.belmedor.iap;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 * 异常的情况下，当发生了一些错误的应用程序计费。异常有一个相关的IabResult（错误）。调用 "getResult（）"来得到引起异常的IAB结果
 */
public class IabException extends Exception {
    /**
     * The result that caused this exception; it also supplies the exception message.
     */
    IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * All other constructors end here, so the message always comes from the IabResult and
     * getResult() never returns a result the constructors did not build.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Returns the IAB result (error) that this exception signals. */
    /** 返回这个[异常]信号的IAB结果（错误） */
    public IabResult getResult() { return mResult; }
}
