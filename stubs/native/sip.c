/* Stand-in: the SIP/media stack behind SipMain_swigJNI, CallManager_swigJNI and the other jni classes of the phone part. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <sys/time.h>

#include "jni_strings.h"

/*
 * The stack keeps the accounts it is given and the calls it places or receives. Everything the
 * far side would do arrives later, from the stack's own thread, through the Java objects given to
 * the *_setGlobalReference calls, as a real stack's callbacks would: an account with a registrar
 * registers, a call rings and is answered, a held call reports local hold, a hung-up call
 * disconnects. A call to an address of another account on this stack is delivered to that
 * account as an incoming call, and the two legs follow each other; any other address is answered
 * by the stand-in's far end. At each initialisation the stack asks the app for its settings
 * (RegistrationManager.ResetPreferences); the media options it is given, each transfer's target
 * and each DTMF tone sent on a call are written to the Android log, tag SipStack, as a native stack
 * logs to logcat.
 *
 * State changes happen under one lock; the Java callbacks are made after it is released.
 */

#define MAX_ACC 16
#define MAX_CALLS 4

/* invite session states, numbered as the Java side's ECallStates */
#define ST_CALLING 1
#define ST_INCOMING 2
#define ST_EARLY 3
#define ST_CONFIRMED 5
#define ST_DISCONNECTED (-1)

/* media states of OnCallMediaState */
#define MEDIA_ACTIVE 1
#define MEDIA_LOCAL_HOLD 2
#define MEDIA_REMOTE_HOLD 3
#define MEDIA_DOUBLE_HOLD 5

#define RING_DELAY_MS 100
#define ANSWER_DELAY_MS 300

typedef struct {
	int used;
	char *nick;
	char *from;      /* "Display" <sip:user@domain> */
	char *registrar; /* empty: outbound only, never registers */
	int expires;
	int enabled;
	int registered;
} account_t;

typedef struct {
	int used;
	int gen;         /* bumps on every reuse of the slot, so stale events are dropped */
	int acc;
	int state;
	int incoming;
	int peer;        /* other leg on this stack, or -1 for the stand-in's far end */
	int local_hold;
	int remote_hold;
	int conf;
	char *remote;
	char sip_call_id[64];
	long long connected_ms;
} call_t;

enum { EV_REGISTERED, EV_NOT_REGISTERED, EV_CALL_STATE, EV_MEDIA, EV_INCOMING, EV_TRANSFER };

typedef struct ev {
	long long due;
	int kind;
	int id;          /* account or call */
	int gen;
	int a, b;
	char *text;
	struct ev *next;
} ev_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static pthread_t stack_thread;
static int thread_started;
static ev_t *queue;

static account_t accounts[MAX_ACC];
static call_t calls[MAX_CALLS];
static int stack_initialized;
static int mic_muted;
static int speakerphone;
static int next_sip_call_id = 1;

static jobject call_mgr, reg_mgr, mwi_mgr, sopi_client, watcher_client, video_mgr, video_view;

/* recorder */
static char *rec_file;
static int rec_active, rec_paused;

/* call statistics of the call last given to initCallStat */
static int stat_call = -1;
static int tx_level[2];

static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void set_ref(JNIEnv *env, jobject *ref, jobject obj) {
	if (jvm == NULL)
		(*env)->GetJavaVM(env, &jvm);
	if (*ref != NULL)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* user@domain of a SIP address in any of its written forms */
static void aor_of(const char *in, char *out, size_t n) {
	const char *p = strstr(in, "sip:");
	p = p ? p + 4 : in;
	size_t i = 0;
	while (*p && !strchr(">;? ", *p) && i + 1 < n)
		out[i++] = *p++;
	out[i] = 0;
}

static int find_account(const char *nick) {
	for (int i = 0; i < MAX_ACC; i++)
		if (accounts[i].used && strcmp(accounts[i].nick, nick) == 0)
			return i;
	return -1;
}

static int account_for_aor(const char *uri) {
	char want[256], have[256];
	aor_of(uri, want, sizeof want);
	for (int i = 0; i < MAX_ACC; i++) {
		if (!accounts[i].used || !accounts[i].registered)
			continue;
		aor_of(accounts[i].from, have, sizeof have);
		if (strcasecmp(want, have) == 0)
			return i;
	}
	return -1;
}

/* ---- event queue, run by the stack thread ---- */

static void *stack_main(void *arg);

static void post(int kind, int id, int a, int b, const char *text, int delay_ms) {
	ev_t *e = calloc(1, sizeof *e);
	e->due = now_ms() + delay_ms;
	e->kind = kind;
	e->id = id;
	e->gen = (kind == EV_REGISTERED || kind == EV_NOT_REGISTERED) ? 0 : calls[id].gen;
	e->a = a;
	e->b = b;
	e->text = strdup(text ? text : "");
	ev_t **pp = &queue;
	while (*pp && (*pp)->due <= e->due)
		pp = &(*pp)->next;
	e->next = *pp;
	*pp = e;
	if (!thread_started) {
		thread_started = 1;
		pthread_attr_t attr;
		pthread_attr_init(&attr);
		pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
		pthread_create(&stack_thread, &attr, stack_main, NULL);
	}
	pthread_cond_signal(&wake);
}

static void call_state(int c, int state, int code, const char *text, int delay) {
	post(EV_CALL_STATE, c, state, code, text, delay);
}

static void media(int c, int status, int delay) {
	post(EV_MEDIA, c, status, 0, NULL, delay);
}

static int media_status(call_t *c) {
	if (c->local_hold && c->remote_hold)
		return MEDIA_DOUBLE_HOLD;
	if (c->local_hold)
		return MEDIA_LOCAL_HOLD;
	if (c->remote_hold)
		return MEDIA_REMOTE_HOLD;
	return MEDIA_ACTIVE;
}

static int new_call(int acc, const char *remote, int incoming, int peer) {
	for (int i = 0; i < MAX_CALLS; i++) {
		if (!calls[i].used) {
			call_t *c = &calls[i];
			int gen = c->gen + 1;
			free(c->remote);
			memset(c, 0, sizeof *c);
			c->used = 1;
			c->gen = gen;
			c->acc = acc;
			c->incoming = incoming;
			c->peer = peer;
			c->remote = strdup(remote);
			snprintf(c->sip_call_id, sizeof c->sip_call_id, "%d-%lld@stand-in", next_sip_call_id++, now_ms());
			return i;
		}
	}
	return -1;
}

/* ends the call and its peer leg */
static void end_call(int id, int code, const char *text) {
	call_t *c = &calls[id];
	if (!c->used || c->state == ST_DISCONNECTED)
		return;
	c->state = ST_DISCONNECTED;
	call_state(id, ST_DISCONNECTED, code, text, 0);
	if (c->peer >= 0 && calls[c->peer].used && calls[c->peer].peer == id) {
		/* the caller gave up before the callee answered: CANCEL, and the callee's leg ends with 487 */
		int cancelled = calls[c->peer].incoming && calls[c->peer].state != ST_CONFIRMED;
		end_call(c->peer, code == 486 ? 486 : cancelled ? 487 : 200,
				code == 486 ? "Busy Here" : cancelled ? "Request Terminated" : "Normal call clearing");
	}
}

static void connect_call(int id) {
	call_t *c = &calls[id];
	c->state = ST_CONFIRMED;
	c->connected_ms = now_ms();
	call_state(id, ST_CONFIRMED, 200, "OK", 0);
	media(id, media_status(c), 0);
}

/* what the stack is given, written to the Android log (tag SipStack) as a native stack logs */
static void log_line(JNIEnv *env, const char *fmt, ...) {
	char buf[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
	if (i) {
		jstring tag = (*env)->NewStringUTF(env, "SipStack"), msg = (*env)->NewStringUTF(env, buf);
		(*env)->CallStaticIntMethod(env, log, i, tag, msg);
		(*env)->DeleteLocalRef(env, tag);
		(*env)->DeleteLocalRef(env, msg);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	if (log)
		(*env)->DeleteLocalRef(env, log);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (m == NULL)
		(*env)->ExceptionClear(env);
	return m;
}

/* delivers one event; runs on the stack thread without the lock */
static void deliver(JNIEnv *env, int kind, jobject target, int id, int a, int b, const char *text,
		const char *nick, const char *remote, const char *sip_call_id, int acc, int expires) {
	jstring jnick = (*env)->NewStringUTF(env, nick);
	jstring jremote = (*env)->NewStringUTF(env, remote);
	jstring jtext = (*env)->NewStringUTF(env, text);
	jstring jcid = (*env)->NewStringUTF(env, sip_call_id);
	jmethodID m;
	switch (kind) {
	case EV_REGISTERED:
		if ((m = method(env, target, "OnRegistered", "(ILjava/lang/String;I)V")))
			(*env)->CallVoidMethod(env, target, m, id, jnick, expires);
		break;
	case EV_NOT_REGISTERED:
		if ((m = method(env, target, "OnNotRegistered", "(ILjava/lang/String;ILjava/lang/String;)V")))
			(*env)->CallVoidMethod(env, target, m, id, jnick, a, jtext);
		break;
	case EV_CALL_STATE:
		if ((m = method(env, target, "OnCallState",
				"(IILjava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V")))
			(*env)->CallVoidMethod(env, target, m, a, id, jnick, jremote, b, jtext, jcid);
		break;
	case EV_MEDIA: {
		jstring codec = (*env)->NewStringUTF(env, "PCMU8000");
		if ((m = method(env, target, "OnCallMediaState", "(IIILjava/lang/String;Ljava/lang/String;I)V")))
			(*env)->CallVoidMethod(env, target, m, a, 0, id, jnick, codec, 0);
		(*env)->DeleteLocalRef(env, codec);
		break;
	}
	case EV_INCOMING:
		if ((m = method(env, target, "OnIncoming",
				"(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V")))
			(*env)->CallVoidMethod(env, target, m, id, jremote, acc, jnick, jcid);
		break;
	case EV_TRANSFER:
		if ((m = method(env, target, "OnTransferStatus", "(II)V")))
			(*env)->CallVoidMethod(env, target, m, id, a);
		break;
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, jnick);
	(*env)->DeleteLocalRef(env, jremote);
	(*env)->DeleteLocalRef(env, jtext);
	(*env)->DeleteLocalRef(env, jcid);
}

static void *stack_main(void *arg) {
	JNIEnv *env;
	(void)arg;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	pthread_mutex_lock(&lock);
	for (;;) {
		if (queue == NULL) {
			pthread_cond_wait(&wake, &lock);
			continue;
		}
		long long t = now_ms();
		if (queue->due > t) {
			struct timespec ts;
			ts.tv_sec = queue->due / 1000;
			ts.tv_nsec = (queue->due % 1000) * 1000000;
			pthread_cond_timedwait(&wake, &lock, &ts);
			continue;
		}
		ev_t *e = queue;
		queue = e->next;

		jobject target = NULL;
		char nick[256] = "", remote[512] = "", cid[64] = "";
		int acc = -1, expires = 0, valid = 0;
		if (e->kind == EV_REGISTERED || e->kind == EV_NOT_REGISTERED) {
			account_t *a = &accounts[e->id];
			if (a->used) {
				snprintf(nick, sizeof nick, "%s", a->nick);
				expires = a->expires;
				target = reg_mgr;
				if (e->kind == EV_REGISTERED) {
					/* an account disabled meanwhile does not register */
					valid = a->enabled;
					a->registered = valid;
				} else {
					valid = 1;
					a->registered = 0;
				}
			}
		} else {
			call_t *c = &calls[e->id];
			if (c->used && c->gen == e->gen) {
				valid = 1;
				target = call_mgr;
				acc = c->acc;
				snprintf(nick, sizeof nick, "%s", accounts[c->acc].used ? accounts[c->acc].nick : "");
				snprintf(remote, sizeof remote, "%s", c->remote);
				snprintf(cid, sizeof cid, "%s", c->sip_call_id);
				if (e->kind == EV_CALL_STATE && e->a == ST_DISCONNECTED) {
					c->used = 0;
					if (stat_call == e->id)
						stat_call = -1;
				} else if (e->kind == EV_CALL_STATE && c->state != ST_DISCONNECTED) {
					if (e->a == ST_CONFIRMED && c->state != ST_CONFIRMED)
						c->connected_ms = now_ms();
					c->state = e->a;
				}
			}
		}
		if (target != NULL)
			target = (*env)->NewLocalRef(env, target);
		pthread_mutex_unlock(&lock);

		if (valid && target != NULL)
			deliver(env, e->kind, target, e->id, e->a, e->b, e->text, nick, remote, cid, acc, expires);
		if (target != NULL)
			(*env)->DeleteLocalRef(env, target);
		free(e->text);
		free(e);
		pthread_mutex_lock(&lock);
	}
	return NULL;
}

/* ---- SipMain_swigJNI ---- */

#define SM(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_SipMain_1swigJNI_##name

SM(void, NotifySpeakerphoneOn)(JNIEnv *env, jclass cls, jboolean on) { speakerphone = on; }
SM(jint, onTimerExpiry)(JNIEnv *env, jclass cls, jint id) { return 0; }
SM(jboolean, setStunServer)(JNIEnv *env, jclass cls, jstring a, jstring b) { return JNI_TRUE; }
SM(void, setUserAgent)(JNIEnv *env, jclass cls, jstring ua) {}
SM(void, setSipTimers)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h) {}
SM(jboolean, enableCodecs)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k) { return JNI_TRUE; }
SM(void, enableVideoCodecs)(JNIEnv *env, jclass cls, jint a, jint b) {}
SM(jboolean, setDnsServers)(JNIEnv *env, jclass cls, jstring a, jstring b, jstring c, jstring d) { return JNI_TRUE; }
SM(void, setIgnoreTlsCertVerify)(JNIEnv *env, jclass cls, jboolean b) {}
SM(jint, setMediaOptions)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jboolean d, jint e, jint f, jint g, jint h, jint i, jint j, jfloat k, jfloat l, jint m, jboolean n, jboolean o, jint p, jint q) {
	log_line(env, "media options: first RTP port %d, echo cancellation mode %d", c, g);
	return 0;
}
SM(void, setCPUPerformance)(JNIEnv *env, jclass cls, jint p) {}
SM(jint, setMinBufferSizePlay)(JNIEnv *env, jclass cls, jint s) { return 0; }
SM(jint, setMinBufferSizeRec)(JNIEnv *env, jclass cls, jint s) { return 0; }
SM(jint, setMicrophoneGain)(JNIEnv *env, jclass cls, jfloat g) { return 0; }
SM(void, setDestinationIpAffinity)(JNIEnv *env, jclass cls, jboolean b) {}
SM(jint, setSpeakerGain)(JNIEnv *env, jclass cls, jfloat g) { return 0; }
SM(void, setTscfMediaParams)(JNIEnv *env, jclass cls, jint a, jint b, jboolean c) {}
SM(jint, setAutoRecording)(JNIEnv *env, jclass cls, jint mode) { return 0; }
SM(void, setServerProbationPeriod)(JNIEnv *env, jclass cls, jint p) {}
SM(jboolean, setPrack)(JNIEnv *env, jclass cls, jint v) { return JNI_TRUE; }
SM(jboolean, setRport)(JNIEnv *env, jclass cls, jint v) { return JNI_TRUE; }
SM(jint, setPeakMeterMode)(JNIEnv *env, jclass cls, jint v) { return 0; }
SM(jboolean, setTsmTransport)(JNIEnv *env, jclass cls, jint a, jboolean b, jboolean c) { return JNI_TRUE; }
SM(jboolean, setTsmServer)(JNIEnv *env, jclass cls, jstring s) { return JNI_TRUE; }
SM(jboolean, setHashInUri)(JNIEnv *env, jclass cls, jint v) { return JNI_TRUE; }
SM(void, setQosSipDscpValue)(JNIEnv *env, jclass cls, jint v) {}
SM(void, setQosRtpDscpValue)(JNIEnv *env, jclass cls, jint v) {}
SM(jstring, getTscfLibVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
SM(jint, checkCpuFeatures)(JNIEnv *env, jclass cls) { return 0; }
SM(jint, createSipHeaderInfo)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jstring d, jstring e, jint f) { return 0; }
SM(jint, SetECParams)(JNIEnv *env, jclass cls, jint a, jint b) { return 0; }
SM(void, setVqMonOptions)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d) {}
SM(jint, setTransport)(JNIEnv *env, jclass cls, jint a, jint b) { return 0; }
SM(jint, setIMEncryptMode)(JNIEnv *env, jclass cls, jint a, jstring b, jstring c, jstring d, jstring e) { return 0; }
SM(jint, ProcessFetchedContent)(JNIEnv *env, jclass cls, jstring a, jint b, jint c, jstring d, jint e, jstring f, jint g) { return 0; }
SM(jint, Subscribe)(JNIEnv *env, jclass cls, jstring uri) { return 0; }
SM(jint, SubscribePresenceList)(JNIEnv *env, jclass cls, jstring a, jstring b, jint c) { return 0; }
SM(jint, UnsubscribePresenceList)(JNIEnv *env, jclass cls) { return 0; }
SM(jint, startPresenceWatcherSubs)(JNIEnv *env, jclass cls, jstring a, jstring b) { return 0; }
SM(jint, stopPresenceWatcherSubs)(JNIEnv *env, jclass cls) { return 0; }
SM(jboolean, regEventSubscribeStart)(JNIEnv *env, jclass cls, jstring nick) { return JNI_TRUE; }
SM(jboolean, regEventSubscribeStop)(JNIEnv *env, jclass cls, jstring nick) { return JNI_TRUE; }

/* no NAT discovery: the stand-in knows no public address */
SM(jstring, getPublicIPAddress)(JNIEnv *env, jclass cls, jint call) { return (*env)->NewStringUTF(env, ""); }

SM(jboolean, CallManager_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &call_mgr, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}
SM(jboolean, RegistrationManager_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &reg_mgr, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}
SM(jboolean, MwiManager_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &mwi_mgr, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}
SM(jboolean, SopiAddrBookSubsClient_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &sopi_client, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}
SM(jboolean, PresenceWatcherSubsClient_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &watcher_client, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}

/* as a stack does at each (re)initialisation, it asks the app for its media, NAT and SIP settings */
SM(jint, initStack)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (jvm == NULL)
		(*env)->GetJavaVM(env, &jvm);
	stack_initialized = 1;
	jobject target = reg_mgr ? (*env)->NewLocalRef(env, reg_mgr) : NULL;
	pthread_mutex_unlock(&lock);
	if (target != NULL) {
		jmethodID m = method(env, target, "ResetPreferences", "()V");
		if (m)
			(*env)->CallVoidMethod(env, target, m);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, target);
	}
	return 0;
}

SM(jboolean, destroyStack)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_CALLS; i++)
		calls[i].used = 0;
	for (int i = 0; i < MAX_ACC; i++) {
		if (accounts[i].used) {
			free(accounts[i].nick);
			free(accounts[i].from);
			free(accounts[i].registrar);
		}
		accounts[i].used = 0;
	}
	stack_initialized = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

static void start_registration(int i) {
	account_t *a = &accounts[i];
	a->enabled = 1;
	if (a->registrar[0])
		post(EV_REGISTERED, i, 0, 0, NULL, 50);
}

SM(jint, addAccount)(JNIEnv *env, jclass cls, jstring nick, jint primary, jstring from, jstring registrar,
		jstring proxy, jstring auth, jstring password, jint reg_interval, jint reg_refresh, jint j10, jint j11,
		jint j12, jint j13, jint j14, jint j15, jint j16, jint j17, jint j18, jint j19, jint j20, jint j21,
		jboolean j22, jboolean j23, jboolean j24, jint j25, jint j26, jboolean j27, jboolean j28, jstring j29,
		jboolean j30, jboolean j31, jboolean j32) {
	char *n = dup_j(env, nick);
	pthread_mutex_lock(&lock);
	int i = find_account(n), status = 0;
	if (!stack_initialized) {
		status = 171002; /* stack not initialized: the Java side reinitializes */
	} else if (i >= 0) {
		status = 70009; /* already added */
	} else {
		for (i = 0; i < MAX_ACC && accounts[i].used; i++)
			;
		if (i == MAX_ACC) {
			status = 70010;
		} else {
			account_t *a = &accounts[i];
			memset(a, 0, sizeof *a);
			a->used = 1;
			a->nick = n;
			n = NULL;
			a->from = dup_j(env, from);
			a->registrar = dup_j(env, registrar);
			a->expires = reg_interval;
			start_registration(i);
		}
	}
	pthread_mutex_unlock(&lock);
	free(n);
	return status;
}

SM(jint, checkRegistration)(JNIEnv *env, jclass cls, jstring nick) {
	char *n = dup_j(env, nick);
	pthread_mutex_lock(&lock);
	int i = find_account(n);
	int r = i < 0 ? -1 : accounts[i].registered ? 200 : 0;
	pthread_mutex_unlock(&lock);
	free(n);
	return r;
}

SM(jint, enableAccount)(JNIEnv *env, jclass cls, jstring nick) {
	char *n = dup_j(env, nick);
	pthread_mutex_lock(&lock);
	int i = find_account(n);
	if (i >= 0 && !accounts[i].registered)
		start_registration(i);
	pthread_mutex_unlock(&lock);
	free(n);
	return i < 0 ? -1 : 0;
}

static void unregister(int i) {
	account_t *a = &accounts[i];
	a->enabled = 0;
	if (a->registered)
		post(EV_NOT_REGISTERED, i, 200, 0, "OK", 20);
}

SM(jint, disableAccount)(JNIEnv *env, jclass cls, jstring nick) {
	char *n = dup_j(env, nick);
	pthread_mutex_lock(&lock);
	int i = find_account(n);
	if (i >= 0)
		unregister(i);
	pthread_mutex_unlock(&lock);
	free(n);
	return i < 0 ? -1 : 0;
}

SM(jint, disableAll)(JNIEnv *env, jclass cls, jboolean unreg, jboolean network) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_ACC; i++) {
		if (!accounts[i].used)
			continue;
		if (unreg && network)
			unregister(i);
		else
			accounts[i].enabled = accounts[i].registered = 0;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

SM(jint, deleteAccount)(JNIEnv *env, jclass cls, jstring nick) {
	char *n = dup_j(env, nick);
	pthread_mutex_lock(&lock);
	int i = find_account(n);
	if (i >= 0) {
		for (int c = 0; c < MAX_CALLS; c++)
			if (calls[c].used && calls[c].acc == i)
				end_call(c, 200, "Account removed");
		free(accounts[i].nick);
		free(accounts[i].from);
		free(accounts[i].registrar);
		accounts[i].used = 0;
	}
	pthread_mutex_unlock(&lock);
	free(n);
	return i;
}

/* ---- CallManager_swigJNI ---- */

#define CM(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_CallManager_1swigJNI_##name

static int valid_call(int id) {
	return id >= 0 && id < MAX_CALLS && calls[id].used && calls[id].state != ST_DISCONNECTED;
}

static jint make_call(JNIEnv *env, jstring juri, jstring jnick) {
	char *uri = dup_j(env, juri), *n = dup_j(env, jnick);
	pthread_mutex_lock(&lock);
	int id = -1;
	int acc = find_account(n);
	if (acc >= 0 && accounts[acc].enabled) {
		int target = account_for_aor(uri);
		id = new_call(acc, uri, 0, -1);
		if (id >= 0) {
			calls[id].state = ST_CALLING;
			call_state(id, ST_CALLING, 0, "", 0);
			if (target >= 0) {
				int in = new_call(target, accounts[acc].from, 1, id);
				if (in < 0) {
					end_call(id, 486, "Busy Here");
				} else {
					calls[id].peer = in;
					calls[in].state = ST_INCOMING;
					post(EV_INCOMING, in, 0, 0, NULL, RING_DELAY_MS);
				}
			} else {
				/* the far end rings, then answers */
				call_state(id, ST_EARLY, 180, "Ringing", RING_DELAY_MS);
				call_state(id, ST_CONFIRMED, 200, "OK", ANSWER_DELAY_MS);
				media(id, MEDIA_ACTIVE, ANSWER_DELAY_MS);
			}
		}
	}
	pthread_mutex_unlock(&lock);
	free(uri);
	free(n);
	return id;
}

CM(jint, makeCall)(JNIEnv *env, jclass cls, jstring uri, jstring nick, jboolean video) { return make_call(env, uri, nick); }
CM(jint, makeCallAsAVP)(JNIEnv *env, jclass cls, jstring uri, jstring nick, jboolean video) { return make_call(env, uri, nick); }

CM(jboolean, sendRinging)(JNIEnv *env, jclass cls, jint id) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].incoming && calls[id].state == ST_INCOMING;
	if (ok) {
		calls[id].state = ST_EARLY;
		call_state(id, ST_EARLY, 180, "Ringing", 0);
		int p = calls[id].peer;
		if (p >= 0 && valid_call(p)) {
			calls[p].state = ST_EARLY;
			call_state(p, ST_EARLY, 180, "Ringing", 0);
		}
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jboolean, answer)(JNIEnv *env, jclass cls, jint id, jboolean video, jboolean audio) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].incoming && calls[id].state != ST_CONFIRMED;
	if (ok) {
		connect_call(id);
		int p = calls[id].peer;
		if (p >= 0 && valid_call(p))
			connect_call(p);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jint, CallManager_1hangup)(JNIEnv *env, jclass cls, jint id) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id);
	if (ok)
		end_call(id, 200, "Normal call clearing");
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jboolean, hangupAll)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_CALLS; i++)
		if (valid_call(i))
			end_call(i, 200, "Normal call clearing");
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

CM(jboolean, hangupBusy)(JNIEnv *env, jclass cls, jint id) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id);
	if (ok)
		end_call(id, 486, "Busy Here");
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jboolean, rejectCall)(JNIEnv *env, jclass cls, jint id, jint code, jstring text) {
	char *t = dup_j(env, text);
	pthread_mutex_lock(&lock);
	int ok = valid_call(id);
	if (ok)
		end_call(id, code, t);
	pthread_mutex_unlock(&lock);
	free(t);
	return ok;
}

/* 0 answer, 1 voicemail, 2 cell phone, 3 reject: the caller is redirected or turned away */
CM(jboolean, callDisposition)(JNIEnv *env, jclass cls, jint id, jint disposition, jstring payload) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].incoming;
	if (ok) {
		if (disposition == 0)
			connect_call(id);
		else if (disposition == 3)
			end_call(id, 603, "Decline");
		else
			end_call(id, 302, "Moved Temporarily");
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

static void report_media(int id) {
	media(id, media_status(&calls[id]), 0);
}

CM(jboolean, hold)(JNIEnv *env, jclass cls, jint id, jint remote_only) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].state == ST_CONFIRMED && !calls[id].local_hold;
	if (ok) {
		calls[id].local_hold = 1;
		report_media(id);
		int p = calls[id].peer;
		if (p >= 0 && valid_call(p)) {
			calls[p].remote_hold = 1;
			report_media(p);
		}
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jboolean, resume)(JNIEnv *env, jclass cls, jint id) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].local_hold;
	if (ok) {
		calls[id].local_hold = 0;
		report_media(id);
		int p = calls[id].peer;
		if (p >= 0 && valid_call(p)) {
			calls[p].remote_hold = 0;
			report_media(p);
		}
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

/* the transferred call is handed over and ends */
static int transfer_call(int id) {
	if (!valid_call(id) || calls[id].state != ST_CONFIRMED)
		return 0;
	post(EV_TRANSFER, id, 100, 0, NULL, 0);
	post(EV_TRANSFER, id, 200, 0, NULL, 50);
	calls[id].state = ST_DISCONNECTED;
	call_state(id, ST_DISCONNECTED, 200, "Call transferred", 60);
	return 1;
}

CM(jboolean, transfer)(JNIEnv *env, jclass cls, jint id, jstring uri) {
	char *u = dup_j(env, uri);
	log_line(env, "transfer to %s", u);
	free(u);
	pthread_mutex_lock(&lock);
	int ok = transfer_call(id);
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jboolean, transferReplaces)(JNIEnv *env, jclass cls, jint id, jint other) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(other) && transfer_call(id);
	if (ok)
		end_call(other, 200, "Call transferred");
	pthread_mutex_unlock(&lock);
	return ok;
}

CM(jint, connectConference)(JNIEnv *env, jclass cls, jint a, jint b) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(a) && valid_call(b);
	if (ok)
		calls[a].conf = calls[b].conf = 1;
	pthread_mutex_unlock(&lock);
	return ok ? 0 : -1;
}

CM(jint, disconnectFromConference)(JNIEnv *env, jclass cls, jint a, jint b) {
	pthread_mutex_lock(&lock);
	if (valid_call(a))
		calls[a].conf = 0;
	if (valid_call(b))
		calls[b].conf = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

CM(void, confConnect)(JNIEnv *env, jclass cls, jint a, jint b) {}
CM(void, confDisconnect)(JNIEnv *env, jclass cls, jint a, jint b) {}

CM(void, setMicMute)(JNIEnv *env, jclass cls, jboolean m) { mic_muted = m; }
CM(jboolean, isMicMute)(JNIEnv *env, jclass cls) { return mic_muted; }
CM(void, toggleMicMute)(JNIEnv *env, jclass cls) { mic_muted = !mic_muted; }

/* a tone given for a connected call is written to the log: call, digit, method */
static int dtmf_ok(JNIEnv *env, int id, jstring d, const char *how) {
	int ok = valid_call(id) && calls[id].state == ST_CONFIRMED && d != NULL;
	if (ok) {
		char *s = dup_j(env, d);
		log_line(env, "dtmf on call %d: %s by %s", id, s, how);
		free(s);
	}
	return ok;
}
CM(jboolean, sendDtmf2833)(JNIEnv *env, jclass cls, jint id, jstring d) { return dtmf_ok(env, id, d, "RFC 2833"); }
CM(jboolean, sendDtmfInfo)(JNIEnv *env, jclass cls, jint id, jstring d) { return dtmf_ok(env, id, d, "SIP INFO"); }
CM(jboolean, send_1DtmfInband)(JNIEnv *env, jclass cls, jint id, jstring d) { return dtmf_ok(env, id, d, "inband"); }

CM(jboolean, isAudioMediaActiveForCall)(JNIEnv *env, jclass cls, jint id) {
	return valid_call(id) && calls[id].state == ST_CONFIRMED && !calls[id].local_hold && !calls[id].remote_hold;
}

/* statistics: 50 packets a second each way while the call is connected and not held, none lost */
CM(jboolean, initCallStat)(JNIEnv *env, jclass cls, jint id) {
	pthread_mutex_lock(&lock);
	int ok = valid_call(id) && calls[id].state == ST_CONFIRMED;
	stat_call = ok ? id : -1;
	pthread_mutex_unlock(&lock);
	return ok;
}
CM(jboolean, initVideoStat)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }

CM(jintArray, getCallStatParams)(JNIEnv *env, jclass cls, jboolean video) {
	jint v[8] = { 0 };
	pthread_mutex_lock(&lock);
	if (!video && stat_call >= 0 && valid_call(stat_call)) {
		long long ms = now_ms() - calls[stat_call].connected_ms;
		v[0] = v[4] = (jint)(ms > 0 ? ms / 20 : 0);
	}
	pthread_mutex_unlock(&lock);
	jintArray a = (*env)->NewIntArray(env, 8);
	(*env)->SetIntArrayRegion(env, a, 0, 8, v);
	return a;
}

CM(jstring, getCallStats)(JNIEnv *env, jclass cls, jint id) {
	char buf[256] = "";
	pthread_mutex_lock(&lock);
	if (valid_call(id) && calls[id].state == ST_CONFIRMED)
		snprintf(buf, sizeof buf, "codec PCMU8000, connected %lld s", (now_ms() - calls[id].connected_ms) / 1000);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, buf);
}

CM(jboolean, getRxProcessed)(JNIEnv *env, jclass cls) {
	return stat_call >= 0 && valid_call(stat_call) && !calls[stat_call].local_hold && !calls[stat_call].remote_hold;
}
CM(jboolean, getVideoRxProcessed)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
CM(jstring, getVqmonFinalReprot)(JNIEnv *env, jclass cls, jint id) { return (*env)->NewStringUTF(env, ""); }

/* no audio device: levels are silence */
CM(jint, getMicrophoneLevelDb)(JNIEnv *env, jclass cls) { return mic_muted ? -96 : -60; }
CM(jint, getMicrophoneMaxLevelDb)(JNIEnv *env, jclass cls) { return 0; }
CM(jint, getSpeakerLevelDb)(JNIEnv *env, jclass cls) { return -60; }
CM(jint, getSpeakerMaxLevelDb)(JNIEnv *env, jclass cls) { return 0; }
CM(jint, getCurrentTxLevel)(JNIEnv *env, jclass cls, jint slot) { return tx_level[slot & 1]; }
CM(jboolean, setTxLevel)(JNIEnv *env, jclass cls, jint slot, jint level) { tx_level[slot & 1] = level; return JNI_TRUE; }

CM(void, changeVolume)(JNIEnv *env, jclass cls, jfloat v) {}
CM(void, callFailedStart)(JNIEnv *env, jclass cls) {}
CM(void, callFailedStop)(JNIEnv *env, jclass cls) {}
CM(void, setDevice)(JNIEnv *env, jclass cls) {}
CM(void, setNoDevice)(JNIEnv *env, jclass cls) {}
CM(void, setNullDevice)(JNIEnv *env, jclass cls) {}
CM(jboolean, setCodecMode)(JNIEnv *env, jclass cls, jint id, jint mode) { return valid_call(id); }
CM(jboolean, recoverCall)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jboolean e) { return valid_call(a); }

CM(jboolean, initOnHoldPlayer)(JNIEnv *env, jclass cls, jstring file, jboolean announce) { return JNI_TRUE; }
CM(jboolean, startOnHoldPlayer)(JNIEnv *env, jclass cls, jint id) { return valid_call(id); }
CM(jboolean, stopOnHoldPlayer)(JNIEnv *env, jclass cls, jint id) { return JNI_TRUE; }
CM(jboolean, terminateOnHoldPlayer)(JNIEnv *env, jclass cls, jint id) { return JNI_TRUE; }
CM(void, initOnHoldTones)(JNIEnv *env, jclass cls) {}
CM(jboolean, startCallOnHoldTones)(JNIEnv *env, jclass cls, jint id, jint a, jint b, jint c, jint d) { return valid_call(id); }
CM(jboolean, stopOnHoldTones)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
CM(void, terminateOnHoldTones)(JNIEnv *env, jclass cls) {}

/* recorder: keeps the target file; starting creates it */
CM(void, setRecordingFileName)(JNIEnv *env, jclass cls, jstring name) {
	char *n = dup_j(env, name);
	pthread_mutex_lock(&lock);
	free(rec_file);
	rec_file = n;
	pthread_mutex_unlock(&lock);
}
CM(void, startRecording)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	FILE *f = rec_file && rec_file[0] ? fopen(rec_file, "ab") : NULL;
	if (f) {
		fclose(f);
		rec_active = 1;
		rec_paused = 0;
	}
	pthread_mutex_unlock(&lock);
}
CM(void, stopRecording)(JNIEnv *env, jclass cls) { rec_active = rec_paused = 0; }
CM(void, pauseRecording)(JNIEnv *env, jclass cls) { if (rec_active) rec_paused = 1; }
CM(void, resumeRecording)(JNIEnv *env, jclass cls) { rec_paused = 0; }
CM(jboolean, isRecordingActive)(JNIEnv *env, jclass cls) { return rec_active; }
CM(jboolean, isRecordingPaused)(JNIEnv *env, jclass cls) { return rec_paused; }

/* ---- RegistrationManager ---- */

JNIEXPORT jint JNICALL Java_com_lanvino_common_suainterface_RegistrationManager_srvLookup(JNIEnv *env, jobject self) { return 0; }

/* ---- video: no video engine, streams never start ---- */

#define VM(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_VideoManager_1swigJNI_##name

VM(jboolean, VideoManager_1setGlobalReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &video_mgr, o); pthread_mutex_unlock(&lock); return JNI_TRUE;
}
VM(void, setClassReference)(JNIEnv *env, jclass cls, jobject o) {
	pthread_mutex_lock(&lock); set_ref(env, &video_view, o); pthread_mutex_unlock(&lock);
}
VM(jboolean, activateVideoStream)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }
VM(jboolean, deactivateVideoStream)(JNIEnv *env, jclass cls, jint id) { return JNI_TRUE; }
VM(void, SetGl20Supported)(JNIEnv *env, jclass cls, jint v) {}
VM(jboolean, setVideoLocalOrientation)(JNIEnv *env, jclass cls, jint id, jint o) { return JNI_FALSE; }
VM(jboolean, pauseVideoStream)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }
VM(jboolean, resumeVideoStream)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }
VM(jboolean, isVideoStreamTxStarted)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }
VM(void, setVideoOptions)(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d, jint e, jint f) {}
VM(void, setVideoCaptureParams)(JNIEnv *env, jclass cls, jint w, jint h, jint d) {}
VM(void, setVideoEnable)(JNIEnv *env, jclass cls, jboolean e) {}
VM(void, set_1UserQualityLevel)(JNIEnv *env, jclass cls, jint l) {}
VM(void, set_1NetworkType)(JNIEnv *env, jclass cls, jint t) {}
VM(jint, getEncodeQualityLevel)(JNIEnv *env, jclass cls) { return 0; }
VM(void, setLandscape)(JNIEnv *env, jclass cls, jboolean l) {}
VM(void, setSlowDevice)(JNIEnv *env, jclass cls, jboolean s) {}
VM(void, setNexus6)(JNIEnv *env, jclass cls) {}
VM(jboolean, swapVideoCamera)(JNIEnv *env, jclass cls, jint id) { return JNI_FALSE; }
VM(void, hangupVideoCall)(JNIEnv *env, jclass cls, jint id) {}
VM(jboolean, isSwapVideoCameraSupported)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

#define VC(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_vc_1interface_1swigJNI_##name
VC(void, setFramePtr)(JNIEnv *env, jclass cls, jobject buf, jint len) {}
VC(void, setRgbFramePtr)(JNIEnv *env, jclass cls, jobject buf, jint len) {}
VC(void, unsetRgbFramePtr)(JNIEnv *env, jclass cls) {}

#define CR(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_video_recorder_CameraRecorder_##name
CR(void, onVideoFrameArrived)(JNIEnv *env, jobject self, jbyteArray data, jint len) {}
CR(void, registerVidThread)(JNIEnv *env, jobject self) {}
CR(void, setCameraRecorderClassReference)(JNIEnv *env, jclass cls) {}
CR(void, setUseFrontCameraByDefault)(JNIEnv *env, jclass cls, jboolean f) {}
CR(void, surfaceAvailable)(JNIEnv *env, jclass cls, jboolean a) {}
