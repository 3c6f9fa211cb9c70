/*
 * Base for cancelable work. cancel sets a flag once under the object's lock and runs the
 * subclass's doCancelWork. Running work calls checkCanceled to abort with CanceledException, and
 * calls acknowledgeCancel at the end, which blocks later cancels and wakes one waiter if a cancel
 * was requested.
 */
package com.jalmevia.decode;

public abstract class BaseCancelable implements Cancelable.ICancelable {

    boolean mCancel = false;
    boolean mFinished = false;

    protected void checkCanceled() throws CanceledException {
        synchronized (this) {
            if (mCancel) {
                throw new CanceledException();
            }
        }
    }

    @Override
    public boolean cancel() {
        boolean result = false;
        synchronized (this) {
            // Returns true only on the first cancel made before finishing, and only if
            // doCancelWork succeeds. The flag stays set even when it fails.
            if (!mCancel && !mFinished) {
                mCancel = true;
                if (doCancelWork()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /*
     * Subclasses do the work needed to cancel here.
     */
    public abstract boolean doCancelWork();

    protected void acknowledgeCancel() {
        synchronized (this) {
            mFinished = true;
            if (mCancel && mCancel) {
                this.notify();
            }
        }
    }

}
