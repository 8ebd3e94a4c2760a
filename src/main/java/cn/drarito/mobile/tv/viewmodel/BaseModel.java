/*
 * Base ViewModel that keeps the most recent failure in a plain, unobserved field, which subclasses
 * set and callers poll.
 */
package cn.drarito.mobile.tv.viewmodel;

import androidx.lifecycle.ViewModel;

public class BaseModel extends ViewModel {
    public Throwable error;

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
