/*
 * Stand-in for the native proxy program libproxyv2 that com.xyz.module.playproxy.ProxyProcessExecutor
 * runs (a UDP tunnel client on the device). This one takes the same flags,
 *     libproxyv2 -r REMOTE_HOST:REMOTE_PORT -l LOCAL_HOST:LOCAL_PORT [-nocomp]
 * listens on LOCAL, and relays each TCP connection to REMOTE as it is, with no tunnel and no
 * encryption. Once it listens it writes the "<date> <time> key derivation done" line that UdpProxy
 * waits for on stderr. It runs until it is killed.
 */
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static int split(const char *arg, char *host, size_t size, char **port) {
    const char *colon = strrchr(arg, ':');
    if (!colon || (size_t) (colon - arg) >= size) return -1;
    memcpy(host, arg, colon - arg);
    host[colon - arg] = 0;
    *port = (char *) colon + 1;
    return 0;
}

static int open_socket(const char *host, const char *port, int listening) {
    struct addrinfo hints = {0}, *res;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = listening ? AI_PASSIVE : 0;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0) {
        int one = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        int ok = listening ? bind(fd, res->ai_addr, res->ai_addrlen) == 0 && listen(fd, 16) == 0
                           : connect(fd, res->ai_addr, res->ai_addrlen) == 0;
        if (!ok) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Copies both ways until either side closes. */
static void relay(int a, int b) {
    struct pollfd fds[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    char buf[16384];
    for (;;) {
        if (poll(fds, 2, -1) < 0) return;
        for (int i = 0; i < 2; i++) {
            if (!(fds[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t n = read(fds[i].fd, buf, sizeof buf);
            if (n <= 0) return;
            for (ssize_t off = 0; off < n;) {
                ssize_t w = write(fds[1 - i].fd, buf + off, n - off);
                if (w <= 0) return;
                off += w;
            }
        }
    }
}

int main(int argc, char **argv) {
    char remote_host[256] = "", local_host[256] = "";
    char *remote_port = NULL, *local_port = NULL;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "-r") && i + 1 < argc) split(argv[++i], remote_host, sizeof remote_host, &remote_port);
        else if (!strcmp(argv[i], "-l") && i + 1 < argc) split(argv[++i], local_host, sizeof local_host, &local_port);
    }
    if (!remote_port || !local_port) {
        fprintf(stderr, "usage: %s -r host:port -l host:port [-nocomp]\n", argv[0]);
        return 2;
    }
    int server = open_socket(local_host, local_port, 1);
    if (server < 0) {
        perror("listen");
        return 1;
    }
    signal(SIGCHLD, SIG_IGN);
    signal(SIGPIPE, SIG_IGN);
    char stamp[32];
    time_t now = time(NULL);
    strftime(stamp, sizeof stamp, "%Y/%m/%d %H:%M:%S", localtime(&now));
    fprintf(stderr, "%s listening on %s:%s, remote %s:%s\n%s key derivation done\n",
            stamp, local_host, local_port, remote_host, remote_port, stamp);
    fflush(stderr);
    for (;;) {
        int client = accept(server, NULL, NULL);
        if (client < 0) continue;
        if (fork() == 0) {
            close(server);
            int upstream = open_socket(remote_host, remote_port, 0);
            if (upstream >= 0) relay(client, upstream);
            _exit(0);
        }
        close(client);
    }
}
