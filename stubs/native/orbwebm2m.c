/*
 * Stand-in for the vendor P2P tunnel library liborbwebm2m (not available),
 * loaded by com.zenvivio.m2m.TunnelAPIs.  Only the client calls that
 * liborbwebiot.P2PManager makes work: a session id starting with "offline"
 * fails to connect, any other connects at once; a port mapping listens on
 * 127.0.0.1:<localPort> and accepts (then closes) connections, as a tunnel
 * whose far end is reachable; the tunnel type and peer address are answered
 * for the connections held, the failure value for any other id.  Host-side
 * calls fail.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_MAPS 64

static struct map { int used, fd, port; char server[128]; pthread_t thread; } maps[MAX_MAPS];
static char conns[MAX_MAPS][128];   /* the server ids of the client connections held */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sessions;

static int held(JNIEnv *env, jstring server) {   /* index of that connection, -1 when none */
    int i;
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    pthread_mutex_lock(&lock);
    for (i = MAX_MAPS - 1; i >= 0 && (!*s || strcmp(conns[i], s)); i--);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, server, s);
    return i;
}

static void *accept_loop(void *arg) {
    int c, fd = (int)(long)arg;
    while ((c = accept(fd, NULL, NULL)) >= 0) close(c);
    return NULL;
}

static void unmap(struct map *m) {   /* lock held */
    shutdown(m->fd, SHUT_RDWR);
    pthread_join(m->thread, NULL);
    close(m->fd);
    m->used = 0;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnClient(JNIEnv *env, jobject self, jint timeout, jstring sid, jstring rdz) {
    char out[200];
    int i;
    const char *s = (*env)->GetStringUTFChars(env, sid, NULL);
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_MAPS && conns[i][0]; i++);
    if (strncmp(s, "offline", 7) == 0 || i == MAX_MAPS) snprintf(out, sizeof out, "-1");
    else {
        snprintf(conns[i], sizeof conns[i], "%.100s_%d", s, ++sessions);
        snprintf(out, sizeof out, "0,%s", conns[i]);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, sid, s);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_addClientPortMapping(JNIEnv *env, jobject self, jstring server, jint localPort, jint remotePort) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(localPort), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    int i, one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 16)) { close(fd); return -1; }
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_MAPS && maps[i].used; i++);
    if (i == MAX_MAPS || pthread_create(&maps[i].thread, NULL, accept_loop, (void *)(long)fd)) {
        pthread_mutex_unlock(&lock);
        close(fd);
        return -1;
    }
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    snprintf(maps[i].server, sizeof maps[i].server, "%s", s);
    (*env)->ReleaseStringUTFChars(env, server, s);
    maps[i].fd = fd;
    maps[i].port = localPort;
    maps[i].used = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_delClientPortMapping(JNIEnv *env, jobject self, jstring server, jint localPort) {
    int rc = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_MAPS; i++)
        if (maps[i].used && maps[i].port == localPort) { unmap(&maps[i]); rc = 0; }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnClient(JNIEnv *env, jobject self, jstring server) {
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_MAPS; i++)
        if (maps[i].used && strcmp(maps[i].server, s) == 0) unmap(&maps[i]);
    for (int i = 0; i < MAX_MAPS; i++)
        if (strcmp(conns[i], s) == 0) conns[i][0] = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, server, s);
    return 0;
}

/* a held connection is a direct one (type 1) to a peer on this machine; an unknown id fails */
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelConnType(JNIEnv *env, jobject self, jstring server) {
    return held(env, server) < 0 ? -1 : 1;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelPeerAddress(JNIEnv *env, jobject self, jstring server) {
    return held(env, server) < 0 ? NULL : (*env)->NewStringUTF(env, "127.0.0.1");
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_getM2MVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_setConfigType(JNIEnv *env, jobject self, jint type) { return 0; }

/* host side: fails */
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnHost(JNIEnv *env, jobject self, jint timeout, jstring id, jstring rdz) { return -1; }
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnHost(JNIEnv *env, jobject self, jstring id) { return -1; }
