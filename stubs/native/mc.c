/*
 * Stand-in for the receiving part of the player's native libraries (libuitvsock, libitvdrmmc), which
 * no registry serves: UDP/multicast reception, TS loss statistics, local addresses, DNS and an HTTP
 * speed probe. Compiled into the stand-in libraries by build/native.sh.
 */
#include "mc.h"

#include <arpa/inet.h>
#include <errno.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

long long mc_now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

void mc_fixed(char *out, size_t n, double v) {
    long long micro = (long long) (v * 1000000.0 + 0.5);
    snprintf(out, n, "%lld.%06lld", micro / 1000000, micro % 1000000);
}

/* ---- TS statistics ---- */

void ts_stats_clear(ts_stats *s) {
    memset(s->cc, -1, sizeof(s->cc));
    s->packets = s->lost = 0;
    s->win_packets = s->win_lost = 0;
    s->win_start_ms = 0;
    s->current_rate = s->max_rate = 0;
    s->pat_version = -1;
    s->pat_changed = 0;
}

static void ts_pat(ts_stats *s, const unsigned char *p, int afc) {
    int off = 4;
    if (afc & 2) {
        off += 1 + p[4];
    }
    if (off >= TS_PACKET) {
        return;
    }
    off += 1 + p[off];                        /* pointer field */
    if (off + 6 > TS_PACKET || p[off] != 0) {  /* table_id 0: program association */
        return;
    }
    int version = (p[off + 5] >> 1) & 0x1f;
    if (s->pat_version >= 0 && version != s->pat_version) {
        s->pat_changed = 1;
    }
    s->pat_version = version;
}

long long ts_stats_feed(ts_stats *s, const unsigned char *data, int len, long long now) {
    long long lost = 0;
    if (s->win_start_ms == 0) {
        s->win_start_ms = now;
    }
    for (int i = 0; i + TS_PACKET <= len;) {
        const unsigned char *p = data + i;
        if (p[0] != 0x47) {
            i++;
            continue;
        }
        i += TS_PACKET;
        int pid = ((p[1] & 0x1f) << 8) | p[2];
        if (pid == 0x1fff) {
            continue;
        }
        int afc = (p[3] >> 4) & 3;
        int cc = p[3] & 0x0f;
        int discontinuity = (afc & 2) && p[4] > 0 && (p[5] & 0x80);
        if (afc & 1) {
            int last = s->cc[pid];
            if (last >= 0 && !discontinuity && cc != last) {
                int missing = (cc - ((last + 1) & 0x0f)) & 0x0f;
                lost += missing;
            }
            s->cc[pid] = (signed char) cc;
            if (pid == 0 && (p[1] & 0x40)) {
                ts_pat(s, p, afc);
            }
        }
        s->packets++;
        s->win_packets++;
    }
    s->lost += lost;
    s->win_lost += lost;
    if (now - s->win_start_ms >= 1000) {
        long long all = s->win_packets + s->win_lost;
        s->current_rate = all > 0 ? (float) s->win_lost / (float) all : 0;
        if (s->current_rate > s->max_rate) {
            s->max_rate = s->current_rate;
        }
        s->win_packets = s->win_lost = 0;
        s->win_start_ms = now;
    }
    return lost;
}

float ts_stats_avg(const ts_stats *s) {
    long long all = s->packets + s->lost;
    return all > 0 ? (float) s->lost / (float) all : 0;
}

/* ---- sockets ---- */

int mc_parse_udp_url(const char *url, char *ip, size_t iplen, int *port) {
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    if (*p == '@') {
        p++;
    }
    const char *colon;
    if (*p == '[') {
        const char *end = strchr(p, ']');
        if (!end) {
            return -1;
        }
        snprintf(ip, iplen, "%.*s", (int) (end - p - 1), p + 1);
        colon = strchr(end, ':');
    } else {
        colon = strrchr(p, ':');
        if (colon) {
            snprintf(ip, iplen, "%.*s", (int) (colon - p), p);
        } else {
            snprintf(ip, iplen, "%s", "");
        }
    }
    *port = colon ? atoi(colon + 1) : atoi(p);
    if (ip[0] == 0) {
        snprintf(ip, iplen, "%s", "0.0.0.0");
    }
    return *port > 0 ? 0 : -1;
}

int mc_open_socket(const char *ip, int port, const char *ifname, int *err) {
    struct addrinfo hints, *ai = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICHOST;
    if (getaddrinfo(ip, NULL, &hints, &ai) != 0 || ai == NULL) {
        *err = EINVAL;
        return -1;
    }
    int family = ai->ai_family;
    int fd = socket(family, SOCK_DGRAM, 0);
    if (fd < 0) {
        *err = errno;
        freeaddrinfo(ai);
        return -1;
    }
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    int rcvbuf = 4 * 1024 * 1024;
    setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof(rcvbuf));
    unsigned ifindex = ifname && *ifname ? if_nametoindex(ifname) : 0;
    int ok = 0;
    if (family == AF_INET) {
        struct sockaddr_in a = *(struct sockaddr_in *) ai->ai_addr;
        int multicast = IN_MULTICAST(ntohl(a.sin_addr.s_addr));
        a.sin_port = htons(port);
        /* A group or a local unicast address is bound as it is; any other address falls back to
         * every local address. */
        ok = bind(fd, (struct sockaddr *) &a, sizeof(a)) == 0;
        if (!ok && !multicast) {
            a.sin_addr.s_addr = htonl(INADDR_ANY);
            ok = bind(fd, (struct sockaddr *) &a, sizeof(a)) == 0;
        }
        if (ok && multicast) {
            struct ip_mreqn mreq;
            memset(&mreq, 0, sizeof(mreq));
            mreq.imr_multiaddr = ((struct sockaddr_in *) ai->ai_addr)->sin_addr;
            mreq.imr_ifindex = (int) ifindex;
            ok = setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof(mreq)) == 0;
        }
    } else {
        struct sockaddr_in6 a = *(struct sockaddr_in6 *) ai->ai_addr;
        int multicast = IN6_IS_ADDR_MULTICAST(&a.sin6_addr);
        a.sin6_port = htons(port);
        ok = bind(fd, (struct sockaddr *) &a, sizeof(a)) == 0;
        if (!ok && !multicast) {
            a.sin6_addr = in6addr_any;
            ok = bind(fd, (struct sockaddr *) &a, sizeof(a)) == 0;
        }
        if (ok && multicast) {
            struct ipv6_mreq mreq;
            mreq.ipv6mr_multiaddr = ((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr;
            mreq.ipv6mr_interface = ifindex;
            ok = setsockopt(fd, IPPROTO_IPV6, IPV6_JOIN_GROUP, &mreq, sizeof(mreq)) == 0;
        }
    }
    freeaddrinfo(ai);
    if (!ok) {
        *err = errno;
        close(fd);
        return -1;
    }
    struct timeval tv = {0, 100 * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    return fd;
}

/* ---- receiver ---- */

void mc_init(mc_receiver *r, size_t ring_size) {
    memset(r, 0, sizeof(*r));
    pthread_mutex_init(&r->lock, NULL);
    r->ring_size = ring_size;
    r->ring = malloc(ring_size);
    r->fd = -1;
    r->delay_ms = -1;
    ts_stats_clear(&r->stats);
}

static void ring_put(mc_receiver *r, const unsigned char *data, int len) {
    if ((size_t) len > r->ring_size) {
        return;
    }
    /* A full ring drops its oldest bytes, in whole packets. */
    while (r->used + len > r->ring_size) {
        r->tail = (r->tail + TS_PACKET) % r->ring_size;
        r->used -= TS_PACKET;
    }
    size_t first = r->ring_size - r->head < (size_t) len ? r->ring_size - r->head : (size_t) len;
    memcpy(r->ring + r->head, data, first);
    memcpy(r->ring, data + first, len - first);
    r->head = (r->head + len) % r->ring_size;
    r->used += len;
}

static void *mc_thread(void *arg) {
    mc_receiver *r = arg;
    unsigned char buf[65536];
    while (!r->stop) {
        ssize_t n = recv(r->fd, buf, sizeof(buf), 0);
        long long now = mc_now_ms();
        if (n < 0) {
            if (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) {
                continue;
            }
            pthread_mutex_lock(&r->lock);
            r->error_type = 2;
            r->error_no = errno;
            pthread_mutex_unlock(&r->lock);
            break;
        }
        if (n == 0) {
            continue;
        }
        /* Only whole packets count; a datagram is a run of them. */
        int len = (int) (n - n % TS_PACKET);
        pthread_mutex_lock(&r->lock);
        if (r->delay_ms < 0) {
            r->delay_ms = (int) (now - r->play_ms);
        }
        r->total_bytes += n;
        if (r->speed_window_ms == 0) {
            r->speed_window_ms = now;
        }
        r->speed_window_bytes += n;
        if (now - r->speed_window_ms >= 1000) {
            r->speed_bps = (int) (r->speed_window_bytes * 8000 / (now - r->speed_window_ms));
            r->speed_window_bytes = 0;
            r->speed_window_ms = now;
        }
        ts_stats_feed(&r->stats, buf, len, now);
        if (r->cb == NULL) {
            ring_put(r, buf, len);
        }
        pthread_mutex_unlock(&r->lock);
        if (r->cb != NULL && len > 0) {
            r->cb(r->cb_ctx, buf, len);
        }
    }
    if (r->end_cb != NULL) {
        r->end_cb(r->cb_ctx);
    }
    return NULL;
}

int mc_start(mc_receiver *r, const char *ip, int port, const char *ifname, mc_data_cb cb, mc_end_cb end_cb, void *ctx) {
    mc_stop(r);
    pthread_mutex_lock(&r->lock);
    r->head = r->tail = r->used = 0;
    r->total_bytes = 0;
    r->speed_window_ms = r->speed_window_bytes = 0;
    r->speed_bps = 0;
    r->delay_ms = -1;
    r->error_type = r->error_no = 0;
    r->play_ms = mc_now_ms();
    r->cb = cb;
    r->end_cb = end_cb;
    r->cb_ctx = ctx;
    ts_stats_clear(&r->stats);
    pthread_mutex_unlock(&r->lock);
    int err = 0;
    r->fd = mc_open_socket(ip, port, ifname, &err);
    if (r->fd < 0) {
        r->error_type = 2;
        r->error_no = err;
        return 0;
    }
    r->stop = 0;
    if (pthread_create(&r->thread, NULL, mc_thread, r) != 0) {
        close(r->fd);
        r->fd = -1;
        return 0;
    }
    r->running = 1;
    return 1;
}

void mc_stop(mc_receiver *r) {
    if (r->running) {
        r->stop = 1;
        pthread_join(r->thread, NULL);
        r->running = 0;
    }
    if (r->fd >= 0) {
        close(r->fd);
        r->fd = -1;
    }
    pthread_mutex_lock(&r->lock);
    r->head = r->tail = r->used = 0;
    pthread_mutex_unlock(&r->lock);
}

int mc_take(mc_receiver *r, unsigned char *dst, int cap) {
    pthread_mutex_lock(&r->lock);
    size_t n = r->used < (size_t) cap ? r->used : (size_t) cap;
    n -= n % TS_PACKET;
    size_t first = r->ring_size - r->tail < n ? r->ring_size - r->tail : n;
    memcpy(dst, r->ring + r->tail, first);
    memcpy(dst + first, r->ring, n - first);
    r->tail = (r->tail + n) % r->ring_size;
    r->used -= n;
    pthread_mutex_unlock(&r->lock);
    return (int) n;
}

void mc_info(mc_receiver *r, char *out, size_t n, int fcc_enabled) {
    char cur[32], max[32], avg[32];
    pthread_mutex_lock(&r->lock);
    mc_fixed(cur, sizeof(cur), r->stats.current_rate);
    mc_fixed(max, sizeof(max), r->stats.max_rate);
    mc_fixed(avg, sizeof(avg), ts_stats_avg(&r->stats));
    snprintf(out, n,
             "{\"DownloadSpeed\":%d,\"CurrentLostRate\":%s,\"MaxLostRate\":%s,\"AvgLostRate\":%s,"
             "\"MCDelayTime\":%d,\"LiveServerTime\":0,\"ErrorType\":%d,\"ErrorNo\":%d,\"FCCEnabled\":%d,"
             "\"PATChanged\":%d,\"PMTChanged\":0}",
             r->speed_bps, cur, max, avg, r->delay_ms, r->error_type, r->error_no, fcc_enabled,
             r->stats.pat_changed);
    pthread_mutex_unlock(&r->lock);
}

void mc_clear_loss(mc_receiver *r) {
    pthread_mutex_lock(&r->lock);
    signed char cc[8192];
    memcpy(cc, r->stats.cc, sizeof(cc));
    int pat = r->stats.pat_version;
    ts_stats_clear(&r->stats);
    /* The counters carry on, so the next packet is not taken for a loss. */
    memcpy(r->stats.cc, cc, sizeof(cc));
    r->stats.pat_version = pat;
    pthread_mutex_unlock(&r->lock);
}

/* ---- addresses, names, speed ---- */

void net_local_ip(int which, char *out, size_t n) {
    struct ifaddrs *list = NULL, *i;
    out[0] = 0;
    if (getifaddrs(&list) != 0) {
        return;
    }
    for (i = list; i != NULL; i = i->ifa_next) {
        if (i->ifa_addr == NULL || (i->ifa_flags & IFF_LOOPBACK) || !(i->ifa_flags & IFF_UP)) {
            continue;
        }
        char text[INET6_ADDRSTRLEN] = "";
        if (i->ifa_addr->sa_family == AF_INET && which != 2) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) i->ifa_addr)->sin_addr, text, sizeof(text));
        } else if (i->ifa_addr->sa_family == AF_INET6 && which == 2) {
            struct in6_addr *a = &((struct sockaddr_in6 *) i->ifa_addr)->sin6_addr;
            if (IN6_IS_ADDR_LINKLOCAL(a)) {
                continue;
            }
            inet_ntop(AF_INET6, a, text, sizeof(text));
        } else {
            continue;
        }
        if (which == 3) {
            size_t len = strlen(out);
            snprintf(out + len, n - len, "%s%s", len ? "," : "", text);
        } else {
            snprintf(out, n, "%s", text);
            break;
        }
    }
    freeifaddrs(list);
}

void net_domain_ip(const char *host, char *out, size_t n) {
    struct addrinfo hints, *ai = NULL;
    out[0] = 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, NULL, &hints, &ai) != 0 || ai == NULL) {
        return;
    }
    if (ai->ai_family == AF_INET) {
        inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, out, n);
    } else if (ai->ai_family == AF_INET6) {
        inet_ntop(AF_INET6, &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr, out, n);
    }
    freeaddrinfo(ai);
}

int net_speed(const char *host, const char *path, int port, int *min_bps, int *max_bps, int *avg_bps) {
    struct addrinfo hints, *ai = NULL;
    char service[16];
    *min_bps = *max_bps = *avg_bps = 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &ai) != 0 || ai == NULL) {
        return -1;
    }
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    struct timeval tv = {3, 0};
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    }
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    char request[2048];
    int len = snprintf(request, sizeof(request),
                       "GET %s HTTP/1.0\r\nHost: %s:%d\r\nUser-Agent: uitvsock\r\nConnection: close\r\n\r\n",
                       path, host, port);
    if (send(fd, request, len, 0) != len) {
        close(fd);
        return -1;
    }
    unsigned char buf[16384];
    long long start = mc_now_ms(), sample_start = start, sample_bytes = 0, total = 0;
    int samples = 0;
    while (mc_now_ms() - start < 3000) {
        ssize_t n = recv(fd, buf, sizeof(buf), 0);
        if (n <= 0) {
            break;
        }
        total += n;
        sample_bytes += n;
        long long now = mc_now_ms();
        if (now - sample_start >= 200) {
            int bps = (int) (sample_bytes * 1000 / (now - sample_start));
            if (samples == 0 || bps < *min_bps) {
                *min_bps = bps;
            }
            if (bps > *max_bps) {
                *max_bps = bps;
            }
            samples++;
            sample_bytes = 0;
            sample_start = now;
        }
    }
    long long elapsed = mc_now_ms() - start;
    close(fd);
    *avg_bps = (int) (total * 1000 / (elapsed > 0 ? elapsed : 1));
    if (samples == 0) {
        *min_bps = *max_bps = *avg_bps;
    }
    return 0;
}
