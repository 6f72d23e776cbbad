/*
 * Stand-in for the native speech engine (libBrinetecProxy.so) behind brinetec.tts.SynthesisProxy:
 * the real engine can't be had. It implements the proxy's native methods only. A voice folder's
 * libttsivonavoice.so holds, on its first line, the voice's details "name<TAB>lll-CCC<TAB>detail",
 * and speech is a square tone per character, made from the text, volume and duration stretch.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 256
#define SAMPLE_RATE 16000
#define ENCODING_PCM_16BIT 2

typedef struct
{
	char details[256];	// details of the loaded voice, empty with none
	int volume;		// set:volume, 0..100
	int stretch;		// set:dur_stretch, 1 (fast) .. 99 (slow)
	volatile int stopped;
} Engine;

static Engine *engines[MAX_ENGINES];

// The proxy's int field "data" holds the engine's slot plus one, 0 for none
static jfieldID dataField(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "data", "I");
}

static Engine *engine(JNIEnv *env, jobject self)
{
	int slot = (*env)->GetIntField(env, self, dataField(env, self));
	return slot > 0 ? engines[slot - 1] : NULL;
}

JNIEXPORT jboolean JNICALL Java_brinetec_tts_SynthesisProxy_init(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_create(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_ENGINES; ++i)
	{
		if (engines[i] == NULL)
		{
			engines[i] = calloc(1, sizeof(Engine));
			engines[i]->volume = 100;
			engines[i]->stretch = 60;
			(*env)->SetIntField(env, self, dataField(env, self), i + 1);
			return 0;
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_destroy(JNIEnv *env, jobject self)
{
	jfieldID field = dataField(env, self);
	int slot = (*env)->GetIntField(env, self, field);

	if (slot > 0)
	{
		free(engines[slot - 1]);
		engines[slot - 1] = NULL;
		(*env)->SetIntField(env, self, field, 0);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_loadVoice(JNIEnv *env, jobject self, jstring voice, jstring license)
{
	Engine *e = engine(env, self);
	const char *dir = (*env)->GetStringUTFChars(env, voice, NULL);
	char path[4096];
	FILE *f;

	snprintf(path, sizeof(path), "%s/libttsivonavoice.so", dir);
	(*env)->ReleaseStringUTFChars(env, voice, dir);

	e->details[0] = 0;
	f = fopen(path, "r");

	if (f == NULL)
		return -1;

	if (fgets(e->details, sizeof(e->details), f) == NULL)
		e->details[0] = 0;

	fclose(f);
	e->details[strcspn(e->details, "\r\n")] = 0;
	return e->details[0] ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_brinetec_tts_SynthesisProxy_getVoiceDetails(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, engine(env, self)->details);
}

JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_setVoiceParam(JNIEnv *env, jobject self, jstring name, jint value)
{
	Engine *e = engine(env, self);
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int result = 0;

	if (strcmp(s, "set:volume") == 0)
		e->volume = value;

	else if (strcmp(s, "set:dur_stretch") == 0)
		e->stretch = value;

	else
		result = -1;

	(*env)->ReleaseStringUTFChars(env, name, s);
	return result;
}

JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_stop(JNIEnv *env, jobject self)
{
	engine(env, self)->stopped = 1;
	return 0;
}

// Hands the text to the callback as 16-bit mono PCM: start, audioAvailable in pieces, done
JNIEXPORT jint JNICALL Java_brinetec_tts_SynthesisProxy_synthesizeText(JNIEnv *env, jobject self, jstring text, jobject cb)
{
	Engine *e = engine(env, self);
	jclass cls = (*env)->GetObjectClass(env, cb);
	jmethodID audioAvailable = (*env)->GetMethodID(env, cls, "audioAvailable", "([BII)I");
	const jchar *chars;
	jsize length = (*env)->GetStringLength(env, text);
	int max, used = 0, perChar = 20 * (e->stretch + 10), amplitude = 32767 * e->volume / 100;
	jbyteArray array;
	jbyte *buffer;

	if (e->details[0] == 0)
		return -1;

	e->stopped = 0;
	max = (*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, cls, "getMaxBufferSize", "()I")) & ~1;
	(*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, cls, "start", "(III)I"), SAMPLE_RATE, ENCODING_PCM_16BIT, 1);

	array = (*env)->NewByteArray(env, max);
	buffer = malloc(max);
	chars = (*env)->GetStringChars(env, text, NULL);

	for (jsize i = 0; i < length && !e->stopped; ++i)
	{
		// Spaces are silence; other characters a tone of their own pitch
		int half = chars[i] == ' ' ? 0 : SAMPLE_RATE / (2 * (200 + chars[i] % 32 * 20));

		for (int k = 0; k < perChar && !e->stopped; ++k)
		{
			short sample = half == 0 ? 0 : (k / half) % 2 ? amplitude : -amplitude;

			buffer[used++] = sample & 0xff;
			buffer[used++] = (sample >> 8) & 0xff;

			if (used == max || (k == perChar - 1 && i == length - 1))
			{
				(*env)->SetByteArrayRegion(env, array, 0, used, buffer);
				(*env)->CallIntMethod(env, cb, audioAvailable, array, 0, used);
				used = 0;
			}
		}
	}

	(*env)->ReleaseStringChars(env, text, chars);
	free(buffer);

	if (!e->stopped)
		(*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, cls, "done", "()I"));

	return 0;
}
