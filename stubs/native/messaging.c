/* Stand-in: in-process XMPP server and SIP SIMPLE messaging/presence behind XmppJni_swigJNI and SipMain_swigJNI's Simple* calls. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>
#include <string.h>
#include <strings.h>

/*
 * Every account that the app connects is a client of one in-process server. The server keeps the
 * users (bare JID and password, fixed at the first connect), the roster of each user with its
 * subscription state, the pending subscription requests, the published presence, messages for
 * users that are offline and the group chat rooms. What the server sends to a client is delivered
 * by calling the XmppManager callbacks (On*) on the Java object given to setGlobalReference.
 *
 * State changes happen under one lock. The callbacks a change causes are collected while the lock
 * is held and made after it is released, on the calling thread.
 */

/* subscription codes as the Java side numbers them (EXmppSubscription*) */
#define SUB_TO 1
#define SUB_FROM 2
#define SUB_PEND_OUT 4
#define SUB_PEND_IN 8

#define XMPP_STATUS_OFFLINE 5
#define XMPP_CONN_AUTH_FAILED 16
#define XMPP_CONN_USER_DISCONNECTED 17

typedef struct {
	char *acc;      /* account id (nickname) used by the app */
	char *jid;      /* bare jid */
	char *res;      /* resource */
	int connected;
} xclient;

typedef struct {
	char *jid;
	char *password;
	int status;     /* published presence status, XMPP_STATUS_OFFLINE when not available */
	char *note;
} xuser;

typedef struct {
	char *owner;    /* bare jid whose roster holds the item */
	char *jid;
	char *name;
	int sub;        /* SUB_* flags */
} xitem;

typedef struct {
	char *to;
	char *from;
} xpending;

typedef struct {
	char *to;
	char *from;
	char *body;
	char *id;
} xoffline;

typedef struct {
	char *room;     /* bare room jid */
	char *acc;      /* member account */
	char *nick;
} xmember;

#define DEFINE_LIST(T) static T *T##_v = NULL; static int T##_n = 0, T##_cap = 0; \
	static T *T##_add(void) { if (T##_n == T##_cap) { T##_cap = T##_cap ? T##_cap * 2 : 16; T##_v = realloc(T##_v, T##_cap * sizeof(T)); } memset(&T##_v[T##_n], 0, sizeof(T)); return &T##_v[T##_n++]; } \
	static __attribute__((unused)) void T##_del(int i) { T##_v[i] = T##_v[--T##_n]; }

DEFINE_LIST(xclient)
DEFINE_LIST(xuser)
DEFINE_LIST(xitem)
DEFINE_LIST(xpending)
DEFINE_LIST(xoffline)
DEFINE_LIST(xmember)

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_xmpp = NULL;
static long g_next_id = 0;

static char *dup_s(const char *s) { return s ? strdup(s) : NULL; }
static int eq(const char *a, const char *b) { return a && b && strcmp(a, b) == 0; }

/* "user@host/res" -> "user@host" */
static char *bare(const char *jid) {
	char *b = dup_s(jid ? jid : "");
	char *slash = strchr(b, '/');
	if (slash) *slash = 0;
	return b;
}

/* ---------------------------------------------------------------- pending callbacks */

enum {
	CB_CONNECT, CB_DISCONNECT, CB_ROSTER, CB_ROSTER_PRESENCE, CB_ITEM_SUBSCRIBED, CB_ITEM_UNSUBSCRIBED,
	CB_ITEM_REMOVED, CB_ITEM_ADDED, CB_ITEM_UPDATED, CB_MESSAGE, CB_MESSAGE_ERROR, CB_SUBSCRIPTION_REQUEST,
	CB_TYPING, CB_LEARN_GC, CB_ROOM_CREATED, CB_INVITE, CB_PARTICIPANT, CB_GROUP_MESSAGE, CB_COUNT
};

static const char *CB_NAME[CB_COUNT] = {
	"OnConnect", "OnDisconnect", "OnRoster", "OnRosterPresence", "OnItemSubscribed", "OnItemUnsubscribed",
	"OnItemRemoved", "OnItemAdded", "OnItemUpdated", "OnMessage", "OnMessageError", "OnSubscriptionRequest",
	"OnTyping", "OnLearnGroupChatSupport", "OnChatRoomCreated", "OnInvite", "OnParticipantStatusChange", "OnGroupMessage"
};

/* s = string arguments, i = int arguments, in the order of each signature */
static const char *CB_SIG[CB_COUNT] = {
	"(Ljava/lang/String;)V",
	"(Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)V",
	"(Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
	"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
};

typedef struct {
	int kind;
	int ns, ni;
	char *s[6];
	int i[3];
} xevent;

typedef struct {
	xevent *v;
	int n, cap;
} xqueue;

static void q_push(xqueue *q, int kind, int ns, const char **s, int ni, const int *iv) {
	if (q->n == q->cap) {
		q->cap = q->cap ? q->cap * 2 : 8;
		q->v = realloc(q->v, q->cap * sizeof(xevent));
	}
	xevent *e = &q->v[q->n++];
	memset(e, 0, sizeof(*e));
	e->kind = kind;
	e->ns = ns;
	e->ni = ni;
	for (int k = 0; k < ns; k++) e->s[k] = dup_s(s[k]);
	for (int k = 0; k < ni; k++) e->i[k] = iv[k];
}

#define Q(q, kind, ...) do { const char *_s[] = { __VA_ARGS__ }; q_push(q, kind, (int)(sizeof(_s) / sizeof(_s[0])), _s, 0, NULL); } while (0)
#define QI(q, kind, ints, ...) do { const char *_s[] = { __VA_ARGS__ }; const int _i[] = ints; \
	q_push(q, kind, (int)(sizeof(_s) / sizeof(_s[0])), _s, (int)(sizeof(_i) / sizeof(_i[0])), _i); } while (0)
#define INTS(...) { __VA_ARGS__ }

static jstring js(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

/* prints and clears the exception a Java callback threw */
static void java_check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Makes the queued calls; the string/int order of each signature is fixed per kind. */
static void q_flush(JNIEnv *env, xqueue *q) {
	jobject target = g_xmpp;
	for (int k = 0; k < q->n; k++) {
		xevent *e = &q->v[k];
		if (target) {
			jclass cls = (*env)->GetObjectClass(env, target);
			jmethodID m = (*env)->GetMethodID(env, cls, CB_NAME[e->kind], CB_SIG[e->kind]);
			if (m) {
				jstring a[6] = { 0 };
				for (int j = 0; j < e->ns; j++) a[j] = js(env, e->s[j]);
				switch (e->kind) {
				case CB_CONNECT: (*env)->CallVoidMethod(env, target, m, a[0]); break;
				case CB_DISCONNECT: (*env)->CallVoidMethod(env, target, m, a[0], e->i[0]); break;
				case CB_ROSTER: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3], a[4], e->i[0]); break;
				case CB_ROSTER_PRESENCE: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3], e->i[0], e->i[1], e->i[2]); break;
				case CB_ITEM_ADDED:
				case CB_ITEM_UPDATED:
				case CB_PARTICIPANT: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3], e->i[0]); break;
				case CB_MESSAGE: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3], a[4]); break;
				case CB_MESSAGE_ERROR:
				case CB_SUBSCRIPTION_REQUEST: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2]); break;
				case CB_TYPING: (*env)->CallVoidMethod(env, target, m, a[0], a[1], e->i[0]); break;
				case CB_INVITE: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3]); break;
				case CB_GROUP_MESSAGE: (*env)->CallVoidMethod(env, target, m, a[0], a[1], a[2], a[3], a[4], a[5]); break;
				default: (*env)->CallVoidMethod(env, target, m, a[0], a[1]); break;
				}
				java_check(env);
				for (int j = 0; j < e->ns; j++) if (a[j]) (*env)->DeleteLocalRef(env, a[j]);
			} else {
				(*env)->ExceptionClear(env);
			}
			(*env)->DeleteLocalRef(env, cls);
		}
		for (int j = 0; j < e->ns; j++) free(e->s[j]);
	}
	free(q->v);
	q->v = NULL;
	q->n = q->cap = 0;
}

/* ---------------------------------------------------------------- server state */

static xclient *client_by_acc(const char *acc) {
	for (int k = 0; k < xclient_n; k++) if (eq(xclient_v[k].acc, acc)) return &xclient_v[k];
	return NULL;
}

static xuser *user_get(const char *jid, int create) {
	for (int k = 0; k < xuser_n; k++) if (eq(xuser_v[k].jid, jid)) return &xuser_v[k];
	if (!create) return NULL;
	xuser *u = xuser_add();
	u->jid = dup_s(jid);
	u->status = XMPP_STATUS_OFFLINE;
	return u;
}

static int item_index(const char *owner, const char *jid) {
	for (int k = 0; k < xitem_n; k++) if (eq(xitem_v[k].owner, owner) && eq(xitem_v[k].jid, jid)) return k;
	return -1;
}

static xitem *item_get(const char *owner, const char *jid, int create, int *created) {
	int k = item_index(owner, jid);
	if (created) *created = 0;
	if (k >= 0) return &xitem_v[k];
	if (!create) return NULL;
	xitem *it = xitem_add();
	it->owner = dup_s(owner);
	it->jid = dup_s(jid);
	it->name = dup_s("");
	if (created) *created = 1;
	return it;
}

/* the EXmppSubscription* number of an item */
static int sub_code(int sub) {
	int to = sub & SUB_TO, from = sub & SUB_FROM, out = sub & SUB_PEND_OUT, in = sub & SUB_PEND_IN;
	if (to && from) return 8;
	if (to) return in ? 5 : 4;
	if (from) return out ? 7 : 6;
	if (out && in) return 3;
	if (out) return 1;
	if (in) return 2;
	return 0;
}

static const char *full_jid(xclient *c, char *buf, size_t len) {
	if (c->res && c->res[0]) snprintf(buf, len, "%s/%s", c->jid, c->res);
	else snprintf(buf, len, "%s", c->jid);
	return buf;
}

/* roster push of one item to every connected client of its owner */
static void push_item(xqueue *q, xitem *it, int added) {
	for (int k = 0; k < xclient_n; k++) {
		xclient *c = &xclient_v[k];
		if (c->connected && eq(c->jid, it->owner)) {
			QI(q, added ? CB_ITEM_ADDED : CB_ITEM_UPDATED, INTS(sub_code(it->sub)), c->acc, it->jid, it->name, "");
		}
	}
}

/* the presence of jid as seen by a client that is subscribed to it */
static void presence_to_client(xqueue *q, xclient *watcher, const char *jid) {
	xuser *u = user_get(jid, 0);
	const char *res = "";
	int status = XMPP_STATUS_OFFLINE;
	const char *note = "";
	if (u) {
		for (int k = 0; k < xclient_n; k++) {
			if (xclient_v[k].connected && eq(xclient_v[k].jid, jid)) {
				res = xclient_v[k].res ? xclient_v[k].res : "";
				status = u->status;
				note = u->note ? u->note : "";
				break;
			}
		}
	}
	QI(q, CB_ROSTER_PRESENCE, INTS(status, 0, 0), watcher->acc, jid, res, note);
}

/* sends jid's presence to every connected client whose roster item for jid has a "to" subscription */
static void broadcast_presence(xqueue *q, const char *jid) {
	for (int k = 0; k < xitem_n; k++) {
		xitem *it = &xitem_v[k];
		if (eq(it->jid, jid) && (it->sub & SUB_TO)) {
			for (int c = 0; c < xclient_n; c++) {
				if (xclient_v[c].connected && eq(xclient_v[c].jid, it->owner)) presence_to_client(q, &xclient_v[c], jid);
			}
		}
	}
}

static int is_connected_jid(const char *jid) {
	for (int k = 0; k < xclient_n; k++) if (xclient_v[k].connected && eq(xclient_v[k].jid, jid)) return 1;
	return 0;
}

/* replaces the global reference *ref with one to obj (none for NULL) */
static jboolean set_global_ref(JNIEnv *env, jobject *ref, jobject obj) {
	pthread_mutex_lock(&g_lock);
	if (*ref) (*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

static char *cstr(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = dup_s(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

/* Takes the lock and returns the account's client when it is connected, else NULL. */
static xclient *lock_connected(const char *acc) {
	pthread_mutex_lock(&g_lock);
	xclient *c = client_by_acc(acc);
	return c && c->connected ? c : NULL;
}

/* Releases the lock, then makes the calls queued while it was held. */
static void unlock_flush(JNIEnv *env, xqueue *q) {
	pthread_mutex_unlock(&g_lock);
	q_flush(env, q);
}

/* drops the pending subscription request of from to to */
static void pending_remove(const char *to, const char *from) {
	for (int k = 0; k < xpending_n;) {
		if (eq(xpending_v[k].to, to) && eq(xpending_v[k].from, from)) {
			free(xpending_v[k].to); free(xpending_v[k].from);
			xpending_del(k);
		} else {
			k++;
		}
	}
}

/* ---------------------------------------------------------------- XMPP entry points */

#define XFN(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_XmppJni_1swigJNI_##name

XFN(jboolean, setGlobalReference)(JNIEnv *env, jclass cls, jobject obj) {
	return set_global_ref(env, &g_xmpp, obj);
}

XFN(jint, XmppInit)(JNIEnv *env, jclass cls) {
	return 0;
}

XFN(jint, XmppConnect)(JNIEnv *env, jclass cls, jstring jacc, jstring jjid, jstring jpw, jstring jhost, jint port,
		jstring jdomain, jstring jres) {
	char *acc = cstr(env, jacc), *jid_full = cstr(env, jjid), *pw = cstr(env, jpw), *domain = cstr(env, jdomain), *res = cstr(env, jres);
	char *jid = bare(jid_full);
	xqueue q = { 0 };
	int rc = 0;
	pthread_mutex_lock(&g_lock);
	xuser *u = user_get(jid, 1);
	if (u->password == NULL) u->password = dup_s(pw ? pw : "");
	if (!eq(u->password, pw ? pw : "")) {
		QI(&q, CB_DISCONNECT, INTS(XMPP_CONN_AUTH_FAILED), acc);
		rc = -1;
	} else {
		xclient *c = client_by_acc(acc);
		if (!c) {
			c = xclient_add();
			c->acc = dup_s(acc);
		}
		free(c->jid);
		free(c->res);
		c->jid = dup_s(jid);
		c->res = dup_s(res ? res : "");
		c->connected = 1;
		u->status = XMPP_STATUS_OFFLINE; /* no presence until the client publishes it */
		Q(&q, CB_CONNECT, acc);
		if (domain && domain[0]) {
			char server[512];
			snprintf(server, sizeof(server), "conference.%s", domain);
			Q(&q, CB_LEARN_GC, domain, server);
		}
		/* roster, then the presence of the contacts this user is subscribed to */
		for (int k = 0; k < xitem_n; k++) {
			xitem *it = &xitem_v[k];
			if (eq(it->owner, jid)) QI(&q, CB_ROSTER, INTS(sub_code(it->sub)), acc, it->jid, it->name, "", "");
		}
		for (int k = 0; k < xitem_n; k++) {
			xitem *it = &xitem_v[k];
			if (eq(it->owner, jid) && (it->sub & SUB_TO)) presence_to_client(&q, c, it->jid);
		}
		for (int k = 0; k < xpending_n; k++) {
			if (eq(xpending_v[k].to, jid)) Q(&q, CB_SUBSCRIPTION_REQUEST, acc, xpending_v[k].from, "");
		}
		for (int k = 0; k < xoffline_n;) {
			xoffline *m = &xoffline_v[k];
			if (eq(m->to, jid)) {
				Q(&q, CB_MESSAGE, acc, m->from, m->body, NULL, m->id);
				free(m->to); free(m->from); free(m->body); free(m->id);
				xoffline_del(k);
			} else {
				k++;
			}
		}
	}
	unlock_flush(env, &q);
	free(acc); free(jid_full); free(pw); free(domain); free(res); free(jid);
	return rc;
}

static void leave_room_locked(xqueue *q, const char *acc, const char *room);

XFN(jint, XmppDisconnect)(JNIEnv *env, jclass cls, jstring jacc) {
	char *acc = cstr(env, jacc);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c) {
		c->connected = 0;
		char *jid = dup_s(c->jid);
		for (int k = xmember_n - 1; k >= 0; k--) {
			if (k < xmember_n && eq(xmember_v[k].acc, acc)) {
				char *room = dup_s(xmember_v[k].room);
				leave_room_locked(&q, acc, room);
				free(room);
			}
		}
		if (!is_connected_jid(jid)) {
			xuser *u = user_get(jid, 0);
			if (u) u->status = XMPP_STATUS_OFFLINE;
			broadcast_presence(&q, jid);
		}
		QI(&q, CB_DISCONNECT, INTS(XMPP_CONN_USER_DISCONNECTED), acc);
		free(jid);
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc);
	return rc;
}

XFN(jint, XmppIsConnected)(JNIEnv *env, jclass cls, jstring jacc) {
	char *acc = cstr(env, jacc);
	int rc = lock_connected(acc) ? 0 : -1;
	pthread_mutex_unlock(&g_lock);
	free(acc);
	return rc;
}

XFN(jint, XmppPing)(JNIEnv *env, jclass cls, jstring jacc) {
	return Java_com_lanvino_common_suainterface_jni_XmppJni_1swigJNI_XmppIsConnected(env, cls, jacc);
}

/* Adds or renames a roster item of the account's user. */
static int roster_set(JNIEnv *env, jstring jacc, jstring juri, jstring jname) {
	char *acc = cstr(env, jacc), *uri = cstr(env, juri), *name = cstr(env, jname);
	char *jid = bare(uri);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c && jid[0]) {
		int created;
		xitem *it = item_get(c->jid, jid, 1, &created);
		if (name) {
			free(it->name);
			it->name = dup_s(name);
		}
		push_item(&q, it, created);
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(name); free(jid);
	return rc;
}

XFN(jint, XmppAdd)(JNIEnv *env, jclass cls, jstring jacc, jstring juri) {
	return roster_set(env, jacc, juri, NULL);
}

XFN(jint, XmppAddWithName)(JNIEnv *env, jclass cls, jstring jacc, jstring juri, jstring jname) {
	return roster_set(env, jacc, juri, jname);
}

/* The account's user asks to see the presence of uri. */
XFN(jint, XmppSubscribe)(JNIEnv *env, jclass cls, jstring jacc, jstring juri, jstring jnick) {
	char *acc = cstr(env, jacc), *uri = cstr(env, juri);
	char *jid = bare(uri);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c && jid[0]) {
		int created;
		xitem *it = item_get(c->jid, jid, 1, &created);
		xitem *back = item_get(jid, c->jid, 0, NULL);
		if (back && (back->sub & SUB_FROM)) {
			/* already approved: the subscription is in place at once */
			it->sub |= SUB_TO;
			it->sub &= ~SUB_PEND_OUT;
			push_item(&q, it, created);
			presence_to_client(&q, c, jid);
		} else if (!(it->sub & SUB_TO)) {
			it->sub |= SUB_PEND_OUT;
			push_item(&q, it, created);
			int known = 0;
			for (int k = 0; k < xpending_n; k++) if (eq(xpending_v[k].to, jid) && eq(xpending_v[k].from, c->jid)) known = 1;
			if (!known) {
				xpending *p = xpending_add();
				p->to = dup_s(jid);
				p->from = dup_s(c->jid);
			}
			if (back) {
				back->sub |= SUB_PEND_IN;
				push_item(&q, back, 0);
			}
			for (int k = 0; k < xclient_n; k++) {
				if (xclient_v[k].connected && eq(xclient_v[k].jid, jid)) Q(&q, CB_SUBSCRIPTION_REQUEST, xclient_v[k].acc, c->jid, "");
			}
		}
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(jid);
	return rc;
}

/* The account's user answers the subscription request of uri. */
XFN(jint, XmppSubscriptionAck)(JNIEnv *env, jclass cls, jstring jacc, jstring juri, jint accept) {
	char *acc = cstr(env, jacc), *uri = cstr(env, juri);
	char *req = bare(uri);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c && req[0]) {
		pending_remove(c->jid, req);
		xitem *theirs = item_get(req, c->jid, 0, NULL);
		int created = 0;
		xitem *mine = accept ? item_get(c->jid, req, 1, &created) : item_get(c->jid, req, 0, NULL);
		if (mine) {
			mine->sub &= ~SUB_PEND_IN;
			if (accept) mine->sub |= SUB_FROM;
			push_item(&q, mine, created);
		}
		if (theirs) {
			theirs->sub &= ~SUB_PEND_OUT;
			if (accept) theirs->sub |= SUB_TO;
			for (int k = 0; k < xclient_n; k++) {
				xclient *w = &xclient_v[k];
				if (w->connected && eq(w->jid, req)) {
					Q(&q, accept ? CB_ITEM_SUBSCRIBED : CB_ITEM_UNSUBSCRIBED, w->acc, c->jid);
				}
			}
			push_item(&q, theirs, 0);
			if (accept) {
				for (int k = 0; k < xclient_n; k++) {
					if (xclient_v[k].connected && eq(xclient_v[k].jid, req)) presence_to_client(&q, &xclient_v[k], c->jid);
				}
			}
		}
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(req);
	return rc;
}

/* Ends a subscription: "to" (the user stops watching uri) and/or "from" (uri stops watching the user). */
static int end_subscription(JNIEnv *env, jstring jacc, jstring juri, int flags, int remove_item) {
	char *acc = cstr(env, jacc), *uri = cstr(env, juri);
	char *jid = bare(uri);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c && jid[0]) {
		int k = item_index(c->jid, jid);
		xitem *back = item_get(jid, c->jid, 0, NULL);
		if (back) {
			int had_to = back->sub & SUB_TO;
			if (flags & SUB_TO) back->sub &= ~(SUB_FROM | SUB_PEND_IN);
			if (flags & SUB_FROM) back->sub &= ~(SUB_TO | SUB_PEND_OUT);
			push_item(&q, back, 0);
			if (had_to && !(back->sub & SUB_TO)) {
				/* the other side no longer sees this user's presence: it goes offline for them */
				for (int w = 0; w < xclient_n; w++) {
					if (xclient_v[w].connected && eq(xclient_v[w].jid, jid)) {
						QI(&q, CB_ROSTER_PRESENCE, INTS(XMPP_STATUS_OFFLINE, 0, 0), xclient_v[w].acc, c->jid, "", "");
					}
				}
			}
		}
		if (flags & SUB_TO) pending_remove(jid, c->jid);
		if (k >= 0) {
			xitem *it = &xitem_v[k];
			if (flags & SUB_TO) it->sub &= ~(SUB_TO | SUB_PEND_OUT);
			if (flags & SUB_FROM) it->sub &= ~(SUB_FROM | SUB_PEND_IN);
			if (remove_item) {
				for (int w = 0; w < xclient_n; w++) {
					if (xclient_v[w].connected && eq(xclient_v[w].jid, c->jid)) Q(&q, CB_ITEM_REMOVED, xclient_v[w].acc, jid);
				}
				free(it->owner); free(it->jid); free(it->name);
				xitem_del(k);
			} else {
				push_item(&q, it, 0);
			}
		}
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(jid);
	return rc;
}

XFN(jint, XmppUnsubscribe)(JNIEnv *env, jclass cls, jstring jacc, jstring juri) {
	return end_subscription(env, jacc, juri, SUB_TO, 0);
}

XFN(jint, XmppCancel)(JNIEnv *env, jclass cls, jstring jacc, jstring juri) {
	return end_subscription(env, jacc, juri, SUB_FROM, 0);
}

XFN(jint, XmppRemove)(JNIEnv *env, jclass cls, jstring jacc, jstring juri) {
	return end_subscription(env, jacc, juri, SUB_TO | SUB_FROM, 1);
}

XFN(jint, XmppPublish)(JNIEnv *env, jclass cls, jstring jacc, jint status, jint activity, jint callNum, jstring jnote) {
	char *acc = cstr(env, jacc), *note = cstr(env, jnote);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c) {
		xuser *u = user_get(c->jid, 1);
		u->status = status;
		free(u->note);
		u->note = dup_s(note ? note : "");
		broadcast_presence(&q, c->jid);
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(note);
	return rc;
}

static xmember *member_of(const char *room, const char *acc) {
	for (int k = 0; k < xmember_n; k++) if (eq(xmember_v[k].room, room) && eq(xmember_v[k].acc, acc)) return &xmember_v[k];
	return NULL;
}

XFN(jstring, XmppSendMessage)(JNIEnv *env, jclass cls, jstring jacc, jstring juri, jstring jmsg) {
	char *acc = cstr(env, jacc), *uri = cstr(env, juri), *msg = cstr(env, jmsg);
	char *to = bare(uri);
	char id[64];
	xqueue q = { 0 };
	xclient *c = lock_connected(acc);
	snprintf(id, sizeof(id), "stub-%ld", ++g_next_id);
	if (c) {
		xmember *self = member_of(to, acc);
		if (self) {
			/* group chat: every other member gets it, named by the sender's room nick */
			for (int k = 0; k < xmember_n; k++) {
				xmember *m = &xmember_v[k];
				if (eq(m->room, to) && !eq(m->acc, acc)) Q(&q, CB_GROUP_MESSAGE, m->acc, self->nick, msg, NULL, to, id);
			}
		} else {
			char from[512];
			full_jid(c, from, sizeof(from));
			int delivered = 0;
			for (int k = 0; k < xclient_n; k++) {
				if (xclient_v[k].connected && eq(xclient_v[k].jid, to)) {
					Q(&q, CB_MESSAGE, xclient_v[k].acc, from, msg, NULL, id);
					delivered = 1;
				}
			}
			if (!delivered) {
				if (user_get(to, 0)) {
					xoffline *o = xoffline_add();
					o->to = dup_s(to);
					o->from = dup_s(from);
					o->body = dup_s(msg ? msg : "");
					o->id = dup_s(id);
				} else {
					/* no such user on this server */
					Q(&q, CB_MESSAGE_ERROR, acc, to, id);
				}
			}
		}
	} else {
		Q(&q, CB_MESSAGE_ERROR, acc, to, id);
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(msg); free(to);
	return (*env)->NewStringUTF(env, id);
}

XFN(jint, XmppSendTyping)(JNIEnv *env, jclass cls, jstring jacc, jstring jto, jint status) {
	char *acc = cstr(env, jacc), *uri = cstr(env, jto);
	char *to = bare(uri);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c) {
		char from[512];
		full_jid(c, from, sizeof(from));
		for (int k = 0; k < xclient_n; k++) {
			if (xclient_v[k].connected && eq(xclient_v[k].jid, to)) QI(&q, CB_TYPING, INTS(status), xclient_v[k].acc, from);
		}
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(uri); free(to);
	return rc;
}

/* Makes the client a member of the room under nick; the other members are told, and the client is
 * told of each member already there. */
static void join_room_locked(xqueue *q, xclient *c, const char *room, const char *nick) {
	xmember *m = xmember_add();
	m->room = dup_s(room);
	m->acc = dup_s(c->acc);
	m->nick = dup_s(nick);
	for (int k = 0; k < xmember_n; k++) {
		if (eq(xmember_v[k].room, room) && !eq(xmember_v[k].acc, c->acc)) {
			xclient *o = client_by_acc(xmember_v[k].acc);
			QI(q, CB_PARTICIPANT, INTS(1), xmember_v[k].acc, room, c->jid, nick);
			QI(q, CB_PARTICIPANT, INTS(1), c->acc, room, o ? o->jid : xmember_v[k].acc, xmember_v[k].nick);
		}
	}
}

/* Joins "room@server/nick", creating the room when nobody is in it. */
XFN(jint, XmppSendGCCreationReq)(JNIEnv *env, jclass cls, jstring jroomnick, jstring jacc) {
	char *roomnick = cstr(env, jroomnick), *acc = cstr(env, jacc);
	char *room = bare(roomnick);
	char *slash = roomnick ? strchr(roomnick, '/') : NULL;
	const char *nick = slash ? slash + 1 : "";
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c && room[0] && !member_of(room, acc)) {
		int exists = 0;
		for (int k = 0; k < xmember_n; k++) if (eq(xmember_v[k].room, room)) exists = 1;
		if (!exists) {
			char local[512];
			snprintf(local, sizeof(local), "%s", room);
			char *at = strchr(local, '@');
			const char *server = "";
			if (at) {
				*at = 0;
				server = at + 1;
			}
			Q(&q, CB_ROOM_CREATED, local, server);
		}
		join_room_locked(&q, c, room, nick);
		rc = 0;
	}
	unlock_flush(env, &q);
	free(roomnick); free(acc); free(room);
	return rc;
}

XFN(jint, XmppSendGCInvite)(JNIEnv *env, jclass cls, jstring jacc, jstring jroom, jstring jinvitee, jstring jreason) {
	char *acc = cstr(env, jacc), *room = cstr(env, jroom), *inv = cstr(env, jinvitee), *reason = cstr(env, jreason);
	char *invitee = bare(inv);
	xqueue q = { 0 };
	int rc = -1;
	xclient *c = lock_connected(acc);
	if (c) {
		for (int k = 0; k < xclient_n; k++) {
			xclient *i = &xclient_v[k];
			if (i->connected && eq(i->jid, invitee)) {
				Q(&q, CB_INVITE, i->acc, room, c->jid, reason);
				/* the app takes an invited account as in the room once the invite arrives, so it
				 * joins, named by its user name as the app names its own joins */
				if (!member_of(room, i->acc)) {
					char nick[512];
					snprintf(nick, sizeof(nick), "%s", i->jid);
					char *at = strchr(nick, '@');
					if (at) *at = 0;
					join_room_locked(&q, i, room, nick);
				}
			}
		}
		rc = 0;
	}
	unlock_flush(env, &q);
	free(acc); free(room); free(inv); free(reason); free(invitee);
	return rc;
}

static void leave_room_locked(xqueue *q, const char *acc, const char *room) {
	for (int k = 0; k < xmember_n; k++) {
		if (eq(xmember_v[k].room, room) && eq(xmember_v[k].acc, acc)) {
			char *nick = xmember_v[k].nick;
			xclient *c = client_by_acc(acc);
			for (int o = 0; o < xmember_n; o++) {
				if (o != k && eq(xmember_v[o].room, room)) QI(q, CB_PARTICIPANT, INTS(0), xmember_v[o].acc, room, c ? c->jid : acc, nick);
			}
			free(xmember_v[k].room); free(xmember_v[k].acc); free(nick);
			xmember_del(k);
			return;
		}
	}
}

XFN(jint, XmppSendGCLeaveReq)(JNIEnv *env, jclass cls, jstring jroom, jstring jacc) {
	char *roomarg = cstr(env, jroom), *acc = cstr(env, jacc);
	char *room = bare(roomarg);
	xqueue q = { 0 };
	pthread_mutex_lock(&g_lock);
	int rc = member_of(room, acc) ? 0 : -1;
	leave_room_locked(&q, acc, room);
	unlock_flush(env, &q);
	free(roomarg); free(acc); free(room);
	return rc;
}

/* ================================================================ SIP SIMPLE
 *
 * Pager messages, typing and presence between the SIP accounts of this process. The address of an
 * account (user@domain) is read from the app's own accounts, through the controller that the
 * SimpleManager was given: a message to the address of another SIP account of the app arrives
 * there, a message to any other address is answered 404.
 */
static jobject g_simple = NULL;

static int java_ok(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return 1;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	if (!o) return NULL;
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (!m) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	va_list ap;
	va_start(ap, sig);
	jobject r = (*env)->CallObjectMethodV(env, o, m, ap);
	va_end(ap);
	return java_ok(env) ? r : NULL;
}

static char *java_str(JNIEnv *env, jobject s) {
	if (!s) return NULL;
	char *r = cstr(env, (jstring) s);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

/* the IAccountsCtrlActions of the SimpleManager's controller */
static jobject sip_accounts(JNIEnv *env) {
	jobject simple = g_simple;
	if (!simple) return NULL;
	jclass cls = (*env)->GetObjectClass(env, simple);
	jfieldID f = NULL;
	while (cls && !f) {
		f = (*env)->GetFieldID(env, cls, "mController", "Lcom/lanvino/common/controller/IController;");
		if (!f) {
			(*env)->ExceptionClear(env);
			jclass super = (*env)->GetSuperclass(env, cls);
			(*env)->DeleteLocalRef(env, cls);
			cls = super;
		}
	}
	if (!f) return NULL;
	(*env)->DeleteLocalRef(env, cls);
	jobject ctrl = (*env)->GetObjectField(env, simple, f);
	jobject base = call_obj(env, ctrl, "getAccountsCtrl", "()Lcom/lanvino/common/uicf/IRealCtrlBase;");
	jobject events = call_obj(env, base, "getEvents", "()Ljava/lang/Object;");
	if (ctrl) (*env)->DeleteLocalRef(env, ctrl);
	if (base) (*env)->DeleteLocalRef(env, base);
	return events;
}

/* "user@domain" of an account */
static char *account_aor(JNIEnv *env, jobject account) {
	char *user = java_str(env, call_obj(env, account, "getUserName", "()Ljava/lang/String;"));
	char *domain = java_str(env, call_obj(env, account, "getDomain", "()Ljava/lang/String;"));
	char *aor = NULL;
	if (user && domain) {
		aor = malloc(strlen(user) + strlen(domain) + 2);
		sprintf(aor, "%s@%s", user, domain);
	}
	free(user);
	free(domain);
	return aor;
}

/* the address of the account with this nickname */
static char *aor_of(JNIEnv *env, const char *nick) {
	jobject accounts = sip_accounts(env);
	if (!accounts || !nick) return NULL;
	jstring jnick = js(env, nick);
	jobject account = call_obj(env, accounts, "getAccount", "(Ljava/lang/String;)Lcom/lanvino/common/controller/accounts/Account;", jnick);
	char *aor = account ? account_aor(env, account) : NULL;
	if (account) (*env)->DeleteLocalRef(env, account);
	(*env)->DeleteLocalRef(env, jnick);
	(*env)->DeleteLocalRef(env, accounts);
	return aor;
}

/* the nickname of the SIP account with this address */
static char *nick_of(JNIEnv *env, const char *aor) {
	jobject accounts = sip_accounts(env);
	if (!accounts || !aor) return NULL;
	char *nick = NULL;
	jobject list = call_obj(env, accounts, "getAccounts", "()Ljava/util/List;");
	if (list) {
		jclass lc = (*env)->FindClass(env, "java/util/List");
		jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
		jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
		int n = (*env)->CallIntMethod(env, list, size);
		for (int k = 0; java_ok(env) && k < n && !nick; k++) {
			jobject account = (*env)->CallObjectMethod(env, list, get, k);
			if (!java_ok(env) || !account) continue;
			jobject type = call_obj(env, account, "getType", "()Lcom/lanvino/common/controller/settings/branding/EAccountType;");
			char *tname = java_str(env, call_obj(env, type, "name", "()Ljava/lang/String;"));
			char *a = account_aor(env, account);
			if (eq(tname, "Sip") && a && strcasecmp(a, aor) == 0) {
				nick = java_str(env, call_obj(env, account, "getNickname", "()Ljava/lang/String;"));
			}
			free(tname);
			free(a);
			if (type) (*env)->DeleteLocalRef(env, type);
			(*env)->DeleteLocalRef(env, account);
		}
		(*env)->DeleteLocalRef(env, lc);
		(*env)->DeleteLocalRef(env, list);
	}
	(*env)->DeleteLocalRef(env, accounts);
	return nick;
}

#define PJSUA_BUDDY_STATUS_ONLINE 1
#define PJSUA_BUDDY_STATUS_OFFLINE 2

typedef struct {
	char *aor;
	int state;
	int activity;
	int user_input;
	char *note;
} spresence;

typedef struct {
	int id;
	char *aor;
} ssub;

DEFINE_LIST(spresence)
DEFINE_LIST(ssub)

static int g_next_sub = 0;
static int g_next_call = 0;

/* "sip:bob@host;x=y" or "<sip:bob@host>" -> "bob@host" */
static char *sip_aor(const char *uri) {
	const char *p = uri ? uri : "";
	const char *s = strstr(p, "sip:");
	if (s) p = s + 4;
	char *r = dup_s(p);
	char *cut = strpbrk(r, ";>");
	if (cut) *cut = 0;
	return r;
}


static jmethodID simple_method(JNIEnv *env, const char *name, const char *sig) {
	if (!g_simple) return NULL;
	jclass cls = (*env)->GetObjectClass(env, g_simple);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (!m) (*env)->ExceptionClear(env);
	return m;
}

static void simple_pager_status(JNIEnv *env, const char *nick, int call, const char *to, int status, const char *reason, const char *page) {
	jmethodID m = simple_method(env, "OnPagerStatus2", "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
	if (m) {
		(*env)->CallVoidMethod(env, g_simple, m, 0, js(env, nick), call, js(env, to), status, js(env, reason), js(env, page));
		java_check(env);
	}
}

static void simple_buddy_state(JNIEnv *env, const char *uri, spresence *p) {
	jmethodID m = simple_method(env, "OnBuddyState", "(Ljava/lang/String;IILjava/lang/String;I)I");
	if (m) {
		int state = p ? p->state : PJSUA_BUDDY_STATUS_OFFLINE;
		(*env)->CallIntMethod(env, g_simple, m, js(env, uri), state, p ? p->activity : 0, js(env, p && p->note ? p->note : ""),
				p ? p->user_input : 0);
		java_check(env);
	}
}

static spresence *presence_of(const char *aor) {
	for (int k = 0; k < spresence_n; k++) if (eq(spresence_v[k].aor, aor)) return &spresence_v[k];
	return NULL;
}

static int next_call(void) {
	pthread_mutex_lock(&g_lock);
	int call = ++g_next_call;
	pthread_mutex_unlock(&g_lock);
	return call;
}

/* the From ("<sip:from>") and To ("sip:to") of a request between two addresses; both buffers hold len */
static void pager_uris(char *fromUri, char *toUri, size_t len, const char *from, const char *to) {
	snprintf(fromUri, len, "<sip:%s>", from);
	snprintf(toUri, len, "sip:%s", to);
}

#define SFN(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_SipMain_1swigJNI_##name

SFN(jboolean, SimpleManager_1setGlobalReference)(JNIEnv *env, jclass cls, jobject obj) {
	return set_global_ref(env, &g_simple, obj);
}

/* Returns 1 when the message is sent; its result comes back through OnPagerStatus2, outside any call (-1) as a
 * MESSAGE sent outside a call is reported by a SIP stack. */
SFN(jint, SimpleSendMessage)(JNIEnv *env, jclass cls, jstring jacc, jstring jaddress, jstring jtext, jstring jmsgid, jint type,
		jboolean encrypt) {
	char *acc = cstr(env, jacc), *address = cstr(env, jaddress), *text = cstr(env, jtext), *msgid = cstr(env, jmsgid);
	char *to = sip_aor(address);
	char *from_c = aor_of(env, acc), *target_c = nick_of(env, to);
	int call = next_call();
	if (from_c && target_c) {
		jmethodID m = simple_method(env, "OnPager2",
				"(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		if (m) {
			char fromUri[512], toUri[512];
			pager_uris(fromUri, toUri, sizeof(fromUri), from_c, to);
			(*env)->CallVoidMethod(env, g_simple, m, 0, js(env, target_c), call, js(env, fromUri), js(env, toUri), js(env, fromUri), NULL,
					js(env, "text/plain"), js(env, text ? text : ""), js(env, type == 0 ? "SMS" : "IM"), js(env, msgid));
			java_check(env);
		}
		simple_pager_status(env, acc, -1, address, 200, "OK", msgid);
	} else {
		simple_pager_status(env, acc, -1, address, 404, "Not Found", msgid);
	}
	free(acc); free(address); free(text); free(msgid); free(to); free(from_c); free(target_c);
	return 1;
}

SFN(jint, SimpleSendTyping)(JNIEnv *env, jclass cls, jstring jacc, jstring jaddress, jint typing) {
	char *acc = cstr(env, jacc), *address = cstr(env, jaddress);
	char *to = sip_aor(address);
	char *from = aor_of(env, acc), *target = nick_of(env, to);
	int call = next_call();
	int rc = -1;
	if (from && target) {
		jmethodID m = simple_method(env, "OnTyping2",
				"(ILjava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		if (m) {
			char fromUri[512], toUri[512];
			pager_uris(fromUri, toUri, sizeof(fromUri), from, to);
			(*env)->CallVoidMethod(env, g_simple, m, 0, js(env, target), call, js(env, fromUri), js(env, toUri), NULL, typing);
			java_check(env);
		}
		rc = 0;
	}
	free(acc); free(address); free(to); free(from); free(target);
	return rc;
}

/* Watches the presence of uri; its current state is reported at once, later ones when published. */
SFN(jint, SimpleSubscribe)(JNIEnv *env, jclass cls, jstring juri, jint contactId) {
	char *uri = cstr(env, juri);
	char *aor = sip_aor(uri);
	pthread_mutex_lock(&g_lock);
	ssub *s = ssub_add();
	s->id = ++g_next_sub;
	s->aor = dup_s(aor);
	int id = s->id;
	spresence copy = { 0 }, *p = presence_of(aor);
	if (p) {
		copy = *p;
		copy.note = dup_s(p->note);
	}
	pthread_mutex_unlock(&g_lock);
	simple_buddy_state(env, uri, p ? &copy : NULL);
	free(copy.note); free(uri); free(aor);
	return id;
}

SFN(jint, SimpleUnSubscribe)(JNIEnv *env, jclass cls, jint subId) {
	int rc = -1;
	pthread_mutex_lock(&g_lock);
	for (int k = 0; k < ssub_n; k++) {
		if (ssub_v[k].id == subId) {
			free(ssub_v[k].aor);
			ssub_del(k);
			rc = 0;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}

/* Publishes the account's presence to everyone watching its address; user-input goes only with the operator's
 * user agent, as only the operator's presence document carries it. */
SFN(jint, SimplePublishMyPresence)(JNIEnv *env, jclass cls, jstring jacc, jint state, jint activity, jint other, jstring jnote,
		jstring jagent, jstring jdnd, jint userInput) {
	char *acc = cstr(env, jacc), *note = cstr(env, jnote);
	char *aor = aor_of(env, acc);
	pthread_mutex_lock(&g_lock);
	int rc = aor ? 0 : -1;
	char **watchers = NULL;
	int nw = 0;
	spresence copy = { 0 };
	if (aor) {
		spresence *p = presence_of(aor);
		if (!p) {
			p = spresence_add();
			p->aor = dup_s(aor);
		}
		p->state = state;
		p->activity = activity;
		p->user_input = jagent ? userInput : -1;
		free(p->note);
		p->note = dup_s(note ? note : "");
		copy = *p;
		copy.note = dup_s(p->note);
		watchers = calloc(ssub_n + 1, sizeof(char *));
		for (int k = 0; k < ssub_n; k++) if (eq(ssub_v[k].aor, aor)) watchers[nw++] = dup_s(ssub_v[k].aor);
	}
	pthread_mutex_unlock(&g_lock);
	for (int k = 0; k < nw; k++) {
		char uri[512];
		snprintf(uri, sizeof(uri), "sip:%s", watchers[k]);
		simple_buddy_state(env, uri, &copy);
		free(watchers[k]);
	}
	free(watchers); free(copy.note); free(acc); free(note); free(aor);
	return rc;
}
