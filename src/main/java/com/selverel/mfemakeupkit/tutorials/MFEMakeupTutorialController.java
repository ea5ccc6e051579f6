package com.selverel.mfemakeupkit.tutorials;

import com.google.gson.Gson;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.utils.GsonProvider;
import com.selverel.mfemakeupkit.utils.NativeLibraryLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the tutorial as JSON and the play options on the Java side. Changes only raise a flag and
 * reach native code on the next getMakeupLookNative() call, while pause() and resume() go to
 * native code at once.
 */
public class MFEMakeupTutorialController
{
    // handle to the native tutorial controller state, 0 when not initialized
    private long mNativeState = 0;
    private final Object mNativeStateLock = new Object();

    /**
     * null means no tutorial, and setup() then clears the native tutorial instead of setting one
     * up.
     */
    private String mTutorialJSON = null; // store the tutorial as a JSON string
    private final Object mTutorialJSONLock = new Object();

    /**
     * Holds one entry per tutorial step, indexed like the step index in the play options. An entry
     * is null for a null step.
     */
    private final ArrayList<MFEMakeupProductCategory> mStepCategories = new ArrayList<>();

    // flag for when the tutorial is modified (eg. start(), stop(), setPlayOptions() )
    // so that the native setup is only done lazily, on the next getMakeupLookNative() call.
    private AtomicBoolean mTutorialModified = new AtomicBoolean(false);

    /**
     * Also serves as its own lock. It is never handed out, only copied in and out.
     */
    private final MFEMakeupTutorialPlayOptions mPlayOptions = new MFEMakeupTutorialPlayOptions();

    //region JNI functions

    // register the native methods
    private static native void registerNatives();
    /**
     * The library must load before registerNatives() can bind the native methods.
     */
    static
    {
        NativeLibraryLoader.loadLibrary("MFEMakeupKit");
        registerNatives();
    }

    private native long jniInit();
    private native void jniDestroy();
    private native void jniClear();
    private native void jniSetup(String tutorialJSON, MFEMakeupTutorialPlayOptions playOptions);
    private native void jniPause();
    private native void jniResume();
    private native void jniGetMakeupLook(long nativePtrMakeupLook);

    //endregion

    // pass the current tutorial JSON and a copy of the play options to native code,
    // or clear the native tutorial when no tutorial is set
    private void setup() {
        // Each value is read under its own lock, and the native call runs afterwards under the
        // native lock only.
        String tutorialJSON;
        synchronized (mTutorialJSONLock) {
            tutorialJSON = mTutorialJSON;
        }
        MFEMakeupTutorialPlayOptions playOptionsClone;
        synchronized (mPlayOptions) {
            playOptionsClone = mPlayOptions.getClone();
        }

        synchronized (mNativeStateLock) {
            // While mNativeState is 0 nothing is sent. initNative() raises the modified flag again,
            // so a new native state gets the tutorial on the next call.
            if (mNativeState != 0) {
                if (tutorialJSON != null) {
                    jniSetup(tutorialJSON, playOptionsClone);
                } else {
                    jniClear();
                }
            }
        }
    }


    /**
     * Runs pending setup before drawing, so the look reflects the latest tutorial and options.
     * Being synchronized keeps a setup and its draw together.
     */
    private synchronized void getMakeupLookNative(long makeupLook) {
        // The flag is cleared before setup() reads the values, so a change made during setup sets
        // it again and is applied on the next call.
        if (mTutorialModified.getAndSet(false)) {
            setup();
        }
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniGetMakeupLook(makeupLook);
            }
        }
    }

    /** mark that the current tutorial has been modified and that the native instance
     of MFEMakeupTutorialController's native state needs to have it's setup called again,
     then notify the state changed listeners
     */
    private void tutorialModified() {
        // The flag is set before listeners run, so a listener that triggers a draw sees the
        // pending change.
        mTutorialModified.set(true);
        synchronized (mStateChangedListeners) {
            // Listeners run on the caller's thread while the list is locked, over a copy of it, so
            // a listener may add or remove listeners. Collected references are skipped but stay in
            // the list.
            for (WeakReference<StateChangedListener> listenerRef : new ArrayList<>(mStateChangedListeners)) {
                StateChangedListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onStateChanged(this);
                }
            }
        }
    }

    // return the current native state
    private long getNativeState()
    {
        return mNativeState;
    }

    //region tutorial controller stuff and hook it up to the JNI functions above

    public void close() {
        // nothing.
    }

    /**
     * close() releases nothing, and the native state is freed only by destroyNative().
     */
    @Override
    public void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

    public interface StateChangedListener {
        void onStateChanged(MFEMakeupTutorialController controller);
    }
    private final ArrayList<WeakReference<StateChangedListener>> mStateChangedListeners = new ArrayList<>();

    final private Gson gson = GsonProvider.createGson();

    /** add a StateChangedListener to this object so the listener is notified when the state changes.
     @note if the listener is already added, this function does nothing
     */
    public void addStateChangedListener(StateChangedListener listener) {
        synchronized (mStateChangedListeners) {
            for (WeakReference<StateChangedListener> listenerRef : mStateChangedListeners) {
                // Matches by identity, not equals().
                if (listenerRef.get() == listener) {
                    return;
                }
            }
            mStateChangedListeners.add(new WeakReference<>(listener));
        }
    }

    /** remove a StateChangedListener from this object
     */
    public void removeStateChangedListener(StateChangedListener listener) {
        synchronized (mStateChangedListeners) {
            for (ListIterator<WeakReference<StateChangedListener>> itListeners = mStateChangedListeners.listIterator(); itListeners.hasNext(); ) {
                WeakReference<StateChangedListener> listenerRef = itListeners.next();
                StateChangedListener oldListener = listenerRef.get();
                // Removes every matching entry. Passing null also purges references whose listener
                // was collected.
                if (oldListener == listener) {
                    itListeners.remove();
                }
            }
        }
    }

    /** create the native state of the tutorial controller
     */
    public void initNative()
    {
        synchronized (mNativeStateLock) {
            // Repeat calls keep the existing handle. A new state needs the tutorial set up again.
            if (mNativeState == 0) {
                mNativeState = jniInit();
                mTutorialModified.set(true);
            }
        }
    }
    public void destroyNative()
    {
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniDestroy();
                // Resetting to 0 makes the other native calls no-ops and lets initNative() create
                // a new state.
                mNativeState = 0;
            }
        }
    }

    /** @note return the category of the current step, or Undefined if there is none.
     */
    public MFEMakeupProductCategory getCurrentStepCategory() {
        int step;

        synchronized (mPlayOptions) {
            step = mPlayOptions.step;
        }

        synchronized (mStepCategories) {
            // A negative step, a step past the last one, or a null entry all give Undefined, as
            // does having no tutorial.
            if (step >= 0 && step < mStepCategories.size()) {
                MFEMakeupProductCategory category = mStepCategories.get(step);
                if (category != null) {
                    return category;
                }
            }
        }

        return MFEMakeupProductCategory.Undefined;
    }

    /** accessor for a copy of the current play options. Modify the object, then setPlayOptions to make changes to native.*/
    public MFEMakeupTutorialPlayOptions getPlayOptions() {
        synchronized (mPlayOptions) {
            // Returns a copy, so edits to it reach native code only through setPlayOptions().
            return mPlayOptions.getClone();
        }
    }

    /** @note set play options to apply to the tutorial on the next update.
     set the play options to a new blank `MFEMakeupTutorialPlayOptions` to use the default play options.
     */
    public void setPlayOptions(MFEMakeupTutorialPlayOptions playOptions) {
        // null restores the defaults, a 2 s step duration and a 1 s repeat delay.
        if (playOptions == null) {
            playOptions = new MFEMakeupTutorialPlayOptions();
        }

        // Validation runs before copying, so a rejected call leaves the previous options in place.
        // A repeat delay of 0 is allowed.
        if (playOptions.stepAnimationDuration <= 0.0) {
            throw new IllegalArgumentException("stepAnimationDuration cannot be <= 0");
        }

        if (playOptions.delayBeforeRepeat < 0.0) {
            throw new IllegalArgumentException("delayBeforeRepeat cannot be < 0");
        }

        synchronized (mPlayOptions) {
            // Copies field by field, so later edits to the argument do not affect this controller.
            mPlayOptions.copyFrom(playOptions);
        }
        tutorialModified();
    }

    /** @note start playing the tutorial.
     @param tutorial the tutorial to play.
     */
    public void start(MFEMakeupTutorial tutorial) {
        // The tutorial is serialized once here, and later edits to the object are ignored until
        // start() is called again. start(null) behaves like stop().
        String tutorialJSON = (tutorial != null) ? gson.toJson(tutorial, MFEMakeupTutorial.class) : null;
        synchronized (mTutorialJSONLock) {
            mTutorialJSON = tutorialJSON;
        }

        synchronized (mStepCategories) {
            mStepCategories.clear();
            if (tutorial != null && tutorial.steps != null) {
                for (MFEMakeupTutorialStep step: tutorial.steps) {
                    // A null step is recorded as null so the later entries stay aligned with their
                    // step indices.
                    final MFEMakeupProductCategory stepCategory = (step != null) ? step.category : null;
                    mStepCategories.add(stepCategory);
                }
            }
        }

        tutorialModified();
    }

    /** @note stop playing the tutorial and clear it.
     */
    public void stop() {
        synchronized (mTutorialJSONLock) {
            mTutorialJSON = null;
        }

        synchronized (mStepCategories) {
            mStepCategories.clear();
        }

        tutorialModified();
    }

    /** @note pause the tutorial.
     */
    public void pause() {
        // Dropped silently while the native state is not initialized.
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniPause();
            }
        }
    }

    /** @note resume the tutorial.
     */
    public void resume() {
        synchronized (mNativeStateLock) {
            if (mNativeState != 0) {
                jniResume();
            }
        }
    }

    /** @return true if the tutorial has no steps, false otherwise.*/
    public boolean isEmpty() {
        // True after stop(), after start(null), or for a tutorial with no steps.
        synchronized (mStepCategories) {
            return mStepCategories.isEmpty();
        }
    }


};
