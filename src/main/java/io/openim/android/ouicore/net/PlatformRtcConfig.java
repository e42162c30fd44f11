/*
 * Checks a decoded map of TURN relay credentials and builds one immutable config for a single
 * host. parse first picks the allowed hosts: discovery hosts, the pinned list for the selected
 * host, or HOSTS. It then checks the version, platform, timestamps and iceServers, builds one
 * instance per matching host, and returns the preferred one. Any malformed input throws
 * IllegalArgumentException. A null value returns null only when neither discovery nor a pinned
 * list applies.
 */
package io.openim.android.ouicore.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlatformRtcConfig {
  public static final List<String> HOSTS =
      Collections.unmodifiableList(
          Arrays.asList(
              "turn.relay-one.example",
              "turn.relay-two.example",
              "turn.relay-three.example",
              "turn.relay-four.example",
              "turn.relay-five.example",
              "turn.relay-six.example",
              "turn.relay-seven.example",
              "turn.relay-eight.example",
              "turn.relay-nine.example"));
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, the longest allowed span from issuedAt to expiresAt.
   */
  private static final long MAX_TTL_MILLIS = 24L * 60L * 60L * 1000L;
  /**
   * Largest integer a double holds exactly (2^53 - 1); integer rejects anything above it.
   */
  private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
  public final long issuedAt;
  public final long expiresAt;
  public final long refreshAfter;
  public final String host;
  public final String username;
  public final String credential;
  public final List<String> urls;

  private PlatformRtcConfig(
      long issuedAt,
      long expiresAt,
      long refreshAfter,
      String host,
      String username,
      String credential,
      List<String> urls) {
    this.issuedAt = issuedAt;
    this.expiresAt = expiresAt;
    this.refreshAfter = refreshAfter;
    this.host = host;
    this.username = username;
    this.credential = credential;
    // Copies the list, so later changes to the caller's list do not reach this config.
    this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
  }

  /**
   * Keeps a 30-second margin, the same as parse's expiry check: with expiresAt = now + 30,000 this
   * returns false.
   */
  public boolean usableAt(long nowMillis) {
    return expiresAt > nowMillis + 30_000L;
  }

  public static PlatformRtcConfig parse(Object value, String selectedHost, long nowMillis) {
    boolean discoveryActive = AppDiscovery.active();
    List<String> pinned = selectedHost == null ? null : EndpointPolicy.TURN_PAIRS.get(selectedHost);
    // When true, the rules tighten: null input is rejected, an ios platform is also accepted,
    // every allowed host must appear, and the first host is preferred.
    boolean official = discoveryActive || pinned != null;
    List<String> hosts = discoveryActive ? AppDiscovery.turnHosts(selectedHost)
        : pinned != null ? pinned : HOSTS;
    if (value == null && official) {
      throw invalid();
    }
    if (value == null) {
      return null;
    }
    if (!(value instanceof Map)) {
      throw invalid();
    }
    Map<?, ?> root = (Map<?, ?>) value;
    if (hosts == null
        || integer(root.get("version")) != 1L
        || (official
            ? !("ios".equals(root.get("platform")) || "android".equals(root.get("platform")))
            : !"android".equals(root.get("platform"))))
      throw invalid();
    long issued = integer(root.get("issuedAt"));
    long expiresAt = integer(root.get("expiresAt"));
    long refreshAfter = integer(root.get("refreshAfter"));
    // Example with now = 1,000,000: issued may be at most 1,300,000 (five minutes ahead),
    // expiresAt must exceed 1,030,000, and refreshAfter must lie strictly between issued and
    // expiresAt.
    if (issued <= 0
        || issued > nowMillis + 5 * 60_000L
        || expiresAt <= nowMillis + 30_000L
        || refreshAfter <= issued
        || refreshAfter >= expiresAt
        || expiresAt - issued > MAX_TTL_MILLIS) {
      throw invalid();
    }
    Object rawServers = root.get("iceServers");
    if (!(rawServers instanceof List)) {
      throw invalid();
    }
    List<?> servers = (List<?>) rawServers;
    if (servers.isEmpty() || servers.size() > 5) {
      throw invalid();
    }

    Map<String, PlatformRtcConfig> parsed = new LinkedHashMap<>();
    for (Object item : servers) {
      if (!(item instanceof Map)) {
        throw invalid();
      }
      Map<?, ?> server = (Map<?, ?>) item;
      Object rawUrls = server.get("urls");
      if (!(rawUrls instanceof List) || ((List<?>) rawUrls).size() != 3) {
        throw invalid();
      }
      String username = secret(server.get("username"));
      String credential = secret(server.get("credential"));
      // Each server must advertise exactly the three URLs of one known host.
      String officialHost = null;
      // Set comparison ignores URL order. Because the size was already checked to be 3, a list
      // with a repeated URL makes a smaller set and matches no host.
      Set<Object> supplied = new HashSet<>((List<?>) rawUrls);
      for (String candidate : hosts) {
        if (supplied.equals(new HashSet<>(urls(candidate)))) {
          officialHost = candidate;
          break;
        }
      }
      // A second server for the same host is rejected rather than overwriting the first.
      if (officialHost == null || parsed.containsKey(officialHost)) {
        throw invalid();
      }
      parsed.put(
          officialHost,
          new PlatformRtcConfig(
              issued,
              expiresAt,
              refreshAfter,
              officialHost,
              username,
              credential,
              urls(officialHost)));
    }
    // In this mode the parsed hosts must equal the allowed set exactly, with none missing and none
    // extra.
    if (official && !parsed.keySet().equals(new HashSet<>(hosts))) {
      throw invalid();
    }
    String preferredHost = official
        ? hosts.get(0)
        : selectedHost == null ? "" : selectedHost.replaceFirst("^www\\.", "turn.");
    // Falls back to the first server in input order, since LinkedHashMap keeps insertion order.
    // parsed is never empty here because servers had at least one entry.
    return parsed.containsKey(preferredHost) ? parsed.get(preferredHost) : parsed.values().iterator().next();
  }

  private static List<String> urls(String host) {
    return Arrays.asList(
        "turn:" + host + ":3478?transport=udp",
        "turn:" + host + ":3478?transport=tcp",
        "turns:" + host + ":443?transport=tcp");
  }

  private static long integer(Object value) {
    if (!(value instanceof Number))
      throw invalid();
    Number number = (Number) value;
    double d = number.doubleValue();
    // Example: 1.5 fails the rint check, 3.0 passes and returns 3. Negative values pass here, so
    // callers check ranges.
    if (!Double.isFinite(d) || d != Math.rint(d) || d > MAX_SAFE_INTEGER)
      throw invalid();
    return number.longValue();
  }

  private static String secret(Object value) {
    // Accepts 1 to 2048 characters and rejects any control character, space or DEL anywhere in the
    // string.
    if (!(value instanceof String) || ((String) value).isEmpty()
        || ((String) value).length() > 2048
        || ((String) value).matches("(?s).*[\\x00-\\x20\\x7f].*")) {
      throw invalid();
    }
    return (String) value;
  }

  private static IllegalArgumentException invalid() {
    // Every check throws the same message, so the exception does not say which rule failed.
    return new IllegalArgumentException("Invalid platform RTC configuration");
  }
}
