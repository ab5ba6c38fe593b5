/* Stand-in for the MDM SDK's native library: IccConnection's local sockets and GTContainerCrypto's key agreement. */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/*
 * IccConnection: a handle is a pointer to one icc_conn. A server listens on its address with a
 * port the system picks and takes the first peer that connects; a client connects to a port.
 * _send writes the command, each argument and an empty line, one per line.
 */
typedef struct {
    int listen_fd;
    int fd;
    int port;
} icc_conn;

static jlong icc_error(void) {
    return errno > 0 ? -(jlong) errno : -1;
}

/* closes a socket whose setup failed and returns the error of that failure */
static jlong close_on_error(int fd) {
    jlong err = icc_error();
    close(fd);
    return err;
}

/* the handle of a new connection on one socket (listen_fd for a server, fd for a client), or -ENOMEM */
static jlong new_conn(int listen_fd, int fd, int port) {
    icc_conn *conn = calloc(1, sizeof(icc_conn));
    if (!conn) {
        close(listen_fd >= 0 ? listen_fd : fd);
        return -ENOMEM;
    }
    conn->listen_fd = listen_fd;
    conn->fd = fd;
    conn->port = port;
    return (jlong) (intptr_t) conn;
}

static int resolve_address(JNIEnv *env, jstring address, struct sockaddr_in *sa, int port) {
    const char *host = address ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    memset(sa, 0, sizeof(*sa));
    sa->sin_family = AF_INET;
    sa->sin_port = htons((uint16_t) port);
    int ok = inet_pton(AF_INET, (host && host[0]) ? host : "127.0.0.1", &sa->sin_addr) == 1;
    if (host) {
        (*env)->ReleaseStringUTFChars(env, address, host);
    }
    return ok;
}

JNIEXPORT jlong JNICALL Java_com_solmetro_gt_ndkproxy_icc_IccConnection__1createServer(
        JNIEnv *env, jobject self, jstring address, jint receiveSize, jint sendSize) {
    struct sockaddr_in sa;
    if (!resolve_address(env, address, &sa, 0)) {
        return -EINVAL;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        return icc_error();
    }
    socklen_t len = sizeof(sa);
    if (bind(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0 || listen(fd, 1) < 0
            || getsockname(fd, (struct sockaddr *) &sa, &len) < 0) {
        return close_on_error(fd);
    }
    return new_conn(fd, -1, ntohs(sa.sin_port));
}

JNIEXPORT jlong JNICALL Java_com_solmetro_gt_ndkproxy_icc_IccConnection__1createClient(
        JNIEnv *env, jobject self, jint port, jstring address, jint receiveSize, jint sendSize) {
    struct sockaddr_in sa;
    if (!resolve_address(env, address, &sa, port)) {
        return -EINVAL;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        return icc_error();
    }
    if (connect(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0) {
        return close_on_error(fd);
    }
    return new_conn(-1, fd, port);
}

JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_IccConnection__1getPort(
        JNIEnv *env, jobject self, jlong handle) {
    icc_conn *conn = (icc_conn *) (intptr_t) handle;
    return conn ? conn->port : 0;
}

static int write_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = write(fd, data, len);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            return 0;
        }
        data += n;
        len -= (size_t) n;
    }
    return 1;
}

static int write_line(JNIEnv *env, int fd, jstring text) {
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    int ok = (s == NULL || write_all(fd, s, strlen(s))) && write_all(fd, "\n", 1);
    if (s) {
        (*env)->ReleaseStringUTFChars(env, text, s);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_solmetro_gt_ndkproxy_icc_IccConnection__1send(
        JNIEnv *env, jobject self, jlong handle, jstring message, jobjectArray arguments) {
    icc_conn *conn = (icc_conn *) (intptr_t) handle;
    if (!conn) {
        return JNI_FALSE;
    }
    if (conn->fd < 0 && conn->listen_fd >= 0) {
        /* A server sends only once its peer has connected; it does not wait for one. */
        struct pollfd pfd = { conn->listen_fd, POLLIN, 0 };
        if (poll(&pfd, 1, 0) <= 0) {
            return JNI_FALSE;
        }
        conn->fd = accept(conn->listen_fd, NULL, NULL);
        if (conn->fd < 0) {
            return JNI_FALSE;
        }
    }
    if (!write_line(env, conn->fd, message)) {
        return JNI_FALSE;
    }
    jsize count = arguments ? (*env)->GetArrayLength(env, arguments) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, arguments, i);
        int ok = write_line(env, conn->fd, arg);
        if (arg) {
            (*env)->DeleteLocalRef(env, arg);
        }
        if (!ok) {
            return JNI_FALSE;
        }
    }
    return write_all(conn->fd, "\n", 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_IccConnection__1close(
        JNIEnv *env, jobject self, jlong handle) {
    icc_conn *conn = (icc_conn *) (intptr_t) handle;
    if (!conn) {
        return;
    }
    if (conn->fd >= 0) {
        close(conn->fd);
    }
    if (conn->listen_fd >= 0) {
        close(conn->listen_fd);
    }
    free(conn);
}

/*
 * GTContainerCrypto: Diffie-Hellman over the prime 2^61 - 1 with generator 37. The private and
 * public keys and the derived key are 8 bytes, big-endian. The derived key seeds a keystream
 * (splitmix64 of key, iv and block number) that is XORed with the data, so decrypt equals encrypt.
 */
static const uint64_t DH_P = 0x1FFFFFFFFFFFFFFFULL;
static const uint64_t DH_G = 37;

static uint64_t mulmod(uint64_t a, uint64_t b) {
    unsigned __int128 r = (unsigned __int128) a * b;
    uint64_t lo = (uint64_t) (r & DH_P);
    uint64_t hi = (uint64_t) (r >> 61);
    uint64_t s = lo + hi;
    while (s >= DH_P) {
        s -= DH_P;
    }
    return s;
}

static uint64_t powmod(uint64_t base, uint64_t exp) {
    uint64_t result = 1;
    base %= DH_P;
    while (exp) {
        if (exp & 1) {
            result = mulmod(result, base);
        }
        base = mulmod(base, base);
        exp >>= 1;
    }
    return result;
}

static void put64(uint64_t v, jbyte out[8]) {
    for (int i = 7; i >= 0; i--) {
        out[i] = (jbyte) (v & 0xFF);
        v >>= 8;
    }
}

static uint64_t get64(JNIEnv *env, jbyteArray array) {
    uint64_t v = 0;
    jsize len = array ? (*env)->GetArrayLength(env, array) : 0;
    jbyte *b = len ? (*env)->GetByteArrayElements(env, array, NULL) : NULL;
    for (jsize i = 0; i < len && i < 8; i++) {
        v = (v << 8) | (uint8_t) b[i];
    }
    if (b) {
        (*env)->ReleaseByteArrayElements(env, array, b, JNI_ABORT);
    }
    return v;
}

static void set_key_field(JNIEnv *env, jobject self, const char *name, uint64_t value) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "[B");
    if (!field) {
        return;
    }
    jbyte bytes[8];
    put64(value, bytes);
    jbyteArray array = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, array, 0, 8, bytes);
    (*env)->SetObjectField(env, self, field, array);
}

static uint64_t random_exponent(void) {
    uint64_t v = 0;
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd >= 0) {
        if (read(fd, &v, sizeof(v)) != (ssize_t) sizeof(v)) {
            v = 0;
        }
        close(fd);
    }
    v %= DH_P - 2;
    return v + 2;
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_initWithP521(JNIEnv *env, jobject self) {
    uint64_t priv = random_exponent();
    set_key_field(env, self, "_privateKey", priv);
    set_key_field(env, self, "_publicKey", powmod(DH_G, priv));
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_setRemotePublic521(
        JNIEnv *env, jobject self, jbyteArray remoteKey, jbyteArray privateKey) {
    set_key_field(env, self, "_derivedKey", powmod(get64(env, remoteKey), get64(env, privateKey)));
}

static uint64_t splitmix64(uint64_t x) {
    x += 0x9E3779B97F4A7C15ULL;
    x = (x ^ (x >> 30)) * 0xBF58476D1CE4E5B9ULL;
    x = (x ^ (x >> 27)) * 0x94D049BB133111EBULL;
    return x ^ (x >> 31);
}

static jbyteArray xor_keystream(JNIEnv *env, jobject self, jbyteArray data, jbyteArray iv) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "_derivedKey", "[B");
    jbyteArray keyArray = field ? (jbyteArray) (*env)->GetObjectField(env, self, field) : NULL;
    if (!keyArray || !data) {
        return NULL;
    }
    uint64_t seed = splitmix64(get64(env, keyArray)) ^ get64(env, iv);
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *buf = malloc(len > 0 ? (size_t) len : 1);
    for (jsize i = 0; i < len; i++) {
        uint64_t block = splitmix64(seed + (uint64_t) (i / 8));
        buf[i] = (jbyte) (in[i] ^ (jbyte) (block >> (8 * (i % 8))));
    }
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_encryptDataUsingDerivedKey(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray iv) {
    return xor_keystream(env, self, data, iv);
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_decryptDataUsingDerivedKey(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray iv) {
    return xor_keystream(env, self, data, iv);
}
