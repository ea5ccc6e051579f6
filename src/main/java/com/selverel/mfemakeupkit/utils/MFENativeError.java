/*
 * A mutable error holder; getNativeState returns the object itself, so an error set through it is
 * seen by every holder of the same reference.
 */
package com.selverel.mfemakeupkit.utils;

/**
 * Carries an error out of a renderer call: the call is handed getNativeState() and sets the error
 * on it; the caller reads it back with getNativeError().
 */
public class MFENativeError
{
    private Throwable error;

    public MFENativeError getNativeState()
    {
        return this;
    }

    public void setNativeError(Throwable error)
    {
        this.error = error;
    }

    public Throwable getNativeError()
    {
        return error;
    }
}
