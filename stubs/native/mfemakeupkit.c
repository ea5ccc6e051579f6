/*
 * Stand-in for the kit's native library "MFEMakeupKit", of which MFEMakeupTutorialController uses
 * the tutorial part. It keeps the state the controller hands it: the tutorial JSON, a copy of the
 * play options and whether the tutorial is paused. It draws no tutorial, so jniGetMakeupLook
 * leaves the look alone.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *tutorial_json;
    jint step;
    jint play_count;
    jfloat step_animation_duration;
    jfloat delay_before_repeat;
    jint overlay_color;
    jfloat makeup_intensity;
    jboolean paused;
} tutorial_state;

static jfieldID native_state_field;

static tutorial_state *state_of(JNIEnv *env, jobject controller) {
    return (tutorial_state *) (intptr_t) (*env)->GetLongField(env, controller, native_state_field);
}

static void clear_tutorial(tutorial_state *state) {
    free(state->tutorial_json);
    state->tutorial_json = NULL;
}

static jlong jni_init(JNIEnv *env, jobject controller) {
    return (jlong) (intptr_t) calloc(1, sizeof(tutorial_state));
}

static void jni_destroy(JNIEnv *env, jobject controller) {
    tutorial_state *state = state_of(env, controller);
    if (state != NULL) {
        clear_tutorial(state);
        free(state);
    }
}

static void jni_clear(JNIEnv *env, jobject controller) {
    tutorial_state *state = state_of(env, controller);
    if (state != NULL) {
        clear_tutorial(state);
    }
}

static void jni_setup(JNIEnv *env, jobject controller, jstring tutorial_json, jobject play_options) {
    tutorial_state *state = state_of(env, controller);
    if (state == NULL || tutorial_json == NULL || play_options == NULL) {
        return;
    }
    const char *json = (*env)->GetStringUTFChars(env, tutorial_json, NULL);
    if (json == NULL) {
        return;
    }
    clear_tutorial(state);
    state->tutorial_json = strdup(json);
    (*env)->ReleaseStringUTFChars(env, tutorial_json, json);

    jclass options = (*env)->GetObjectClass(env, play_options);
    state->step = (*env)->GetIntField(env, play_options, (*env)->GetFieldID(env, options, "step", "I"));
    state->play_count = (*env)->GetIntField(env, play_options, (*env)->GetFieldID(env, options, "playCount", "I"));
    state->step_animation_duration = (*env)->GetFloatField(env, play_options, (*env)->GetFieldID(env, options, "stepAnimationDuration", "F"));
    state->delay_before_repeat = (*env)->GetFloatField(env, play_options, (*env)->GetFieldID(env, options, "delayBeforeRepeat", "F"));
    state->overlay_color = (*env)->GetIntField(env, play_options, (*env)->GetFieldID(env, options, "overlayColor", "I"));
    state->makeup_intensity = (*env)->GetFloatField(env, play_options, (*env)->GetFieldID(env, options, "makeupIntensity", "F"));
}

static void jni_pause(JNIEnv *env, jobject controller) {
    tutorial_state *state = state_of(env, controller);
    if (state != NULL) {
        state->paused = JNI_TRUE;
    }
}

static void jni_resume(JNIEnv *env, jobject controller) {
    tutorial_state *state = state_of(env, controller);
    if (state != NULL) {
        state->paused = JNI_FALSE;
    }
}

static void jni_get_makeup_look(JNIEnv *env, jobject controller, jlong makeup_look) {
}

JNIEXPORT void JNICALL Java_com_selverel_mfemakeupkit_tutorials_MFEMakeupTutorialController_registerNatives(JNIEnv *env, jclass controller) {
    static const JNINativeMethod methods[] = {
        { "jniInit", "()J", (void *) jni_init },
        { "jniDestroy", "()V", (void *) jni_destroy },
        { "jniClear", "()V", (void *) jni_clear },
        { "jniSetup", "(Ljava/lang/String;Lcom/selverel/mfemakeupkit/tutorials/MFEMakeupTutorialPlayOptions;)V", (void *) jni_setup },
        { "jniPause", "()V", (void *) jni_pause },
        { "jniResume", "()V", (void *) jni_resume },
        { "jniGetMakeupLook", "(J)V", (void *) jni_get_makeup_look },
    };
    native_state_field = (*env)->GetFieldID(env, controller, "mNativeState", "J");
    (*env)->RegisterNatives(env, controller, methods, sizeof(methods) / sizeof(methods[0]));
}
