/*
 * Stand-in for the receiving part of the player's native libraries (libuitvsock, libitvdrmmc), which
 * no registry serves: UDP/multicast reception into a ring buffer, MPEG-TS continuity-counter loss
 * statistics and HTTP/DNS helpers, shared by the JNI files of this folder.
 */
#ifndef STANDIN_MC_H
#define STANDIN_MC_H

#include <pthread.h>
#include <stddef.h>

#define TS_PACKET 188

long long mc_now_ms(void);

/* Loss statistics of an MPEG-TS stream, from the continuity counters of its packets. */
typedef struct ts_stats {
    signed char cc[8192];
    long long packets;       /* packets seen since the last clear */
    long long lost;          /* packets missing by the counters since the last clear */
    long long win_packets;   /* the current one-second window */
    long long win_lost;
    long long win_start_ms;
    float current_rate;      /* loss rate of the last finished window, 0..1 */
    float max_rate;          /* highest window rate since the last clear */
    int pat_version;         /* version of the last PAT seen, -1 before the first */
    int pat_changed;         /* 1 once the PAT version changed */
} ts_stats;

void ts_stats_clear(ts_stats *s);
/* Counts the whole packets of data; returns the packets found missing in it. */
long long ts_stats_feed(ts_stats *s, const unsigned char *data, int len, long long now);
float ts_stats_avg(const ts_stats *s);

/* "udp://[@]ip:port" or "udp://[@][v6]:port" into ip and port; 0 when it parses. */
int mc_parse_udp_url(const char *url, char *ip, size_t iplen, int *port);
/* A UDP socket bound to port and joined to ip when it is a multicast group (on ifname when given);
 * -1 with *err set to errno when that fails. */
int mc_open_socket(const char *ip, int port, const char *ifname, int *err);

typedef void (*mc_data_cb)(void *ctx, const unsigned char *data, int len);
typedef void (*mc_end_cb)(void *ctx);

/* One receiving session: a thread reads datagrams into a ring (or hands them to a callback). */
typedef struct mc_receiver {
    pthread_mutex_t lock;
    pthread_t thread;
    int running;
    volatile int stop;
    int fd;
    unsigned char *ring;
    size_t ring_size, head, tail, used;
    mc_data_cb cb;
    mc_end_cb end_cb;   /* run on the receiving thread as it ends */
    void *cb_ctx;
    ts_stats stats;
    long long play_ms;        /* when the session started */
    int delay_ms;             /* first datagram after play_ms, -1 before it */
    long long total_bytes;
    long long speed_window_ms;
    long long speed_window_bytes;
    int speed_bps;            /* bits per second of the last finished window */
    int error_type;           /* 0 none, 2 socket error */
    int error_no;             /* its errno */
} mc_receiver;

void mc_init(mc_receiver *r, size_t ring_size);
/* Starts receiving ip:port; returns 1 when the socket is up and the thread runs. Without cb the
 * packets go to the ring. */
int mc_start(mc_receiver *r, const char *ip, int port, const char *ifname, mc_data_cb cb, mc_end_cb end_cb, void *ctx);
void mc_stop(mc_receiver *r);
/* Moves the whole TS packets waiting in the ring (at most cap bytes) to dst; returns the bytes moved. */
int mc_take(mc_receiver *r, unsigned char *dst, int cap);
/* The session's figures as the JSON object getMCInfo answers. */
void mc_info(mc_receiver *r, char *out, size_t n, int fcc_enabled);
void mc_clear_loss(mc_receiver *r);
/* "0.123456" for a rate, whatever the C locale. */
void mc_fixed(char *out, size_t n, double v);

/* Local addresses: the first non-loopback IPv4 (which = 1), the first global IPv6 (2), or all
 * non-loopback IPv4 joined by ',' (3); "" when none. */
void net_local_ip(int which, char *out, size_t n);
/* The first address the name resolves to, "" when it does not. */
void net_domain_ip(const char *host, char *out, size_t n);
/* HTTP GET of host:port path for up to 3 s; bytes per second: the slowest and fastest 200 ms sample
 * and the average. Returns 0, or -1 when the server could not be reached. */
int net_speed(const char *host, const char *path, int port, int *min_bps, int *max_bps, int *avg_bps);

#endif
