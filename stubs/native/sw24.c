/*
 * Stand-in for the vendor streaming client libsw24 (not available), bound by
 * Streaming.java through JNA direct mapping.  It decodes nothing: for a camera
 * URL it only tries a TCP connect to the URL's host:port, for a device id it
 * refuses ids starting with "offline"; then it hands a synthetic I420 frame and
 * PCM16 audio to the callbacks every 100 ms until the handle is unbound.
 * Talk data is kept per handle; sw24_stub_talk_bytes() reads it back; sw24_stub_open() counts open handles.
 */
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>

/* RenderStatus.java */
enum { VIDEO_CODEC = 0, AUDIO_CODEC = 1, CONNECTING = 2, CONNECTED = 4,
       OPEN_DEVICE_ERROR = 12, OPEN_TIMEOUT_ERROR = 13, OPEN_HOST_ERROR = 14, OPEN_PATH_ERROR = 15 };

#define W 64
#define H 36
#define RATE 8000
#define TICK_MS 100

typedef struct {   /* Streaming.sw24__render_listener_t */
    void (*render_audio)(void *data, int count);
    void (*render_video)(int width, int height, void *y, int stridey, void *u, int strideu, void *v, int stridev);
    void (*render_notify)(int code);
    void (*render_image)(int width, int height, void *data, int linesize);
} sw24__render_listener_t;

typedef struct stream {
    struct stream *next;
    int handle;
    sw24__render_listener_t cb;
    char *archive, *device;
    volatile int unbound, connected, use_audio, use_video;
    struct timespec started;
    unsigned char y[W * H], u[W * H / 4], v[W * H / 4], rgb[W * H * 3];   /* the app may keep a frame after the callback */
    unsigned char *talk;
    int talk_len, talk_cap;
} stream;

static stream *streams;
static int last_talk_handle;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void (*logger)(const char *);   /* kept, not called: the app logs it with Log.wtf */

static stream *get(int handle) {
    pthread_mutex_lock(&lock);
    stream *s = streams;
    while (s && s->handle != handle) s = s->next;
    if (!s) {
        s = calloc(1, sizeof *s);
        s->handle = handle;
        s->next = streams;
        streams = s;
    }
    pthread_mutex_unlock(&lock);
    return s;
}

static void notify(stream *s, int code) { if (s->cb.render_notify) s->cb.render_notify(code); }

static void set_str(char **dst, const char *src) {
    free(*dst);
    *dst = src ? strdup(src) : NULL;
}

/* scheme://[user:pass@]host[:port][/path] -> TCP connect; returns a RenderStatus code, CONNECTED on success */
static int probe(const char *url) {
    const char *p = strstr(url, "://"), *at, *end;
    char host[256], port[16];
    if (!p) return OPEN_PATH_ERROR;
    p += 3;
    end = p + strcspn(p, "/");
    for (at = end; at > p && at[-1] != '@'; at--);
    const char *colon = memchr(at, ':', end - at);
    const char *hend = colon ? colon : end;
    if (hend == at || hend - at >= (long)sizeof host) return OPEN_PATH_ERROR;
    snprintf(host, sizeof host, "%.*s", (int)(hend - at), at);
    if (colon && end - colon - 1 > 0 && end - colon - 1 < (long)sizeof port)
        snprintf(port, sizeof port, "%.*s", (int)(end - colon - 1), colon + 1);
    else
        strcpy(port, strncmp(url, "rtsp:", 5) && strncmp(url, "rtsp-tcp:", 9) ? "80" : "554");

    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai)) return OPEN_HOST_ERROR;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0), rc = OPEN_HOST_ERROR;
    fcntl(fd, F_SETFL, O_NONBLOCK);
    if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        rc = CONNECTED;
    } else if (errno == EINPROGRESS) {
        struct pollfd pfd = { fd, POLLOUT, 0 };
        int err = 0;
        socklen_t len = sizeof err;
        if (poll(&pfd, 1, 3000) <= 0) rc = OPEN_TIMEOUT_ERROR;
        else if (!getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) && !err) rc = CONNECTED;
    }
    close(fd);
    freeaddrinfo(ai);
    return rc;
}

void sw24__set_logger(void (*cb)(const char *)) { logger = cb; }

void sw24__kit__initialize__with__callback(int handle, sw24__render_listener_t *cb, const char *key, const char *status_url) {
    stream *s = get(handle);
    if (cb) s->cb = *cb;
    s->unbound = 0;
}

void sw24__kit__set__archive(int handle, const char *path) {
    stream *s = get(handle);
    set_str(&s->archive, path);
    set_str(&s->device, NULL);
}

void sw24__kit__set__stream__device(int handle, const char *device, int index) {
    stream *s = get(handle);
    set_str(&s->device, device);
    set_str(&s->archive, NULL);
}

/* Plays until unbound, on the calling thread. */
void sw24__kit__bind__stream(int handle) {
    stream *s = get(handle);
    short pcm[RATE * TICK_MS / 1000];
    int rc, n = 0;

    notify(s, CONNECTING);
    if (s->archive) rc = probe(s->archive);
    else rc = s->device && strncmp(s->device, "offline", 7) ? CONNECTED : OPEN_DEVICE_ERROR;
    if (s->unbound) return;
    if (rc != CONNECTED) {
        notify(s, rc);
        return;
    }
    notify(s, VIDEO_CODEC);
    notify(s, AUDIO_CODEC);
    clock_gettime(CLOCK_MONOTONIC, &s->started);
    s->connected = 1;
    notify(s, CONNECTED);
    memset(s->u, 128, sizeof s->u);
    memset(s->v, 128, sizeof s->v);
    while (!s->unbound) {
        if (s->use_video && s->cb.render_video) {
            for (int i = 0; i < W * H; i++) s->y[i] = (unsigned char)(i % W * 4 + n);
            s->cb.render_video(W, H, s->y, W, s->u, W / 2, s->v, W / 2);
        }
        if (s->use_audio && s->cb.render_audio) {
            for (int i = 0; i < (int)(sizeof pcm / sizeof *pcm); i++) pcm[i] = (i / 9) & 1 ? 3000 : -3000;
            s->cb.render_audio(pcm, sizeof pcm);
        }
        n += 8;
        usleep(TICK_MS * 1000);
    }
    s->connected = 0;
}

void sw24__kit__unbind__stream(int handle) { get(handle)->unbound = 1; }

/* An RGB24 picture of the current (synthetic) frame, delivered at once. */
void sw24__kit__capture__stream__image(int handle) {
    stream *s = get(handle);
    if (!s->connected || !s->cb.render_image) return;
    for (int i = 0; i < W * H * 3; i++) s->rgb[i] = (unsigned char)(i / 3 % W * 4);
    s->cb.render_image(W, H, s->rgb, W * 3);
}

void sw24__kit__talk__to__device(int handle, const unsigned char *data, int count) {
    stream *s = get(handle);
    pthread_mutex_lock(&lock);
    if (s->talk_len + count > s->talk_cap) {
        s->talk_cap = (s->talk_len + count) * 2;
        s->talk = realloc(s->talk, s->talk_cap);
    }
    memcpy(s->talk + s->talk_len, data, count);
    s->talk_len += count;
    last_talk_handle = handle;
    pthread_mutex_unlock(&lock);
}

/* Talk data is kept as it comes: nothing is pending. */
void sw24__kit__flush__talk__buffer(int handle) {}

/* For tests: copies up to max talk bytes of handle (0: the handle that talked last), returns the total kept. */
int sw24_stub_talk_bytes(int handle, unsigned char *buf, int max) {
    stream *s = get(handle ? handle : last_talk_handle);
    pthread_mutex_lock(&lock);
    int len = s->talk_len;
    if (buf) memcpy(buf, s->talk, len < max ? len : max);
    pthread_mutex_unlock(&lock);
    return len;
}

/* For tests: how many handles are open (initialized, not unbound) on a URL or device id containing source. */
int sw24_stub_open(const char *source) {
    int n = 0;
    pthread_mutex_lock(&lock);
    for (stream *s = streams; s; s = s->next)
        if (!s->unbound && ((s->archive && strstr(s->archive, source)) || (s->device && strstr(s->device, source)))) n++;
    pthread_mutex_unlock(&lock);
    return n;
}

void sw24__kit__set__use__stream__audio(int handle, int enabled) { get(handle)->use_audio = enabled; }
void sw24__kit__set__use__stream__video(int handle, int enabled) { get(handle)->use_video = enabled; }
int sw24__kit__use__stream__audio(int handle) { return get(handle)->use_audio; }
int sw24__kit__use__stream__video(int handle) { return get(handle)->use_video; }
int sw24__kit__get__stream__channels(int handle) { return 1; }
int sw24__kit__get__stream__frequency(int handle) { return RATE; }
float sw24__kit__get__stream__duration(int handle) { return 0; }   /* live */

float sw24__kit__get__stream__current__time(int handle) {
    stream *s = get(handle);
    struct timespec now;
    if (!s->connected) return 0;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - s->started.tv_sec) + (now.tv_nsec - s->started.tv_nsec) / 1e9f;
}

void sw24__kit__seek__stream(int handle, float time) {}
void sw24__kit__start__record(int handle) {}
void sw24__kit__stop__record(int handle, const char *path) {}
