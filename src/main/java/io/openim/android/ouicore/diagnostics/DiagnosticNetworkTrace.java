/*
 * Per-call OkHttp event listener that remembers the last connection phase reached (dns, tcp, tls,
 * api) and the resolved and dialed addresses, so DiagnosticHttpObserver can add them to its
 * markers. create registers a trace only for calls whose path has a scope, storing it in a weak
 * map keyed by call, and release removes it when the interceptor finishes.
 */
package io.openim.android.ouicore.diagnostics;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;

public final class DiagnosticNetworkTrace extends EventListener {
  /**
   * Weak keys let a call that is never released be reclaimed.
   */
  private static final Map<Call, DiagnosticNetworkTrace> ACTIVE =
      Collections.synchronizedMap(new WeakHashMap<>());
  private final Map<String, Object> fields = new HashMap<>();

  public static EventListener create(Call call) {
    AuditReadTrace audit = call.request().tag(AuditReadTrace.class);
    // A call tagged with an AuditReadTrace uses that listener instead and gets no trace.
    if (audit != null) return audit;
    if (DiagnosticHttpObserver.scope(call.request().url().encodedPath()) == null)
      return EventListener.NONE;
    DiagnosticNetworkTrace trace = new DiagnosticNetworkTrace();
    ACTIVE.put(call, trace);
    return trace;
  }

  static Map<String, Object> snapshot(Call call) {
    DiagnosticNetworkTrace trace = ACTIVE.get(call);
    if (trace == null) return Collections.emptyMap();
    // Copied under the trace's lock because the listener callbacks write to fields.
    synchronized (trace) {
      return new HashMap<>(trace.fields);
    }
  }

  static void release(Call call) {
    ACTIVE.remove(call);
  }

  @Override
  public synchronized void dnsStart(Call call, String domainName) {
    fields.put("stage", "dns");
  }

  @Override
  public synchronized void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    List<String> ips = new ArrayList<>();
    // Keeps at most four addresses and cuts any IPv6 scope suffix, so fe80::1%wlan0 becomes
    // fe80::1.
    for (InetAddress address : inetAddressList) {
      if (ips.size() == 4) break;
      ips.add(address.getHostAddress().split("%", 2)[0]);
    }
    fields.put("resolvedIPs", ips);
  }

  @Override
  public synchronized void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    fields.put("stage", "tcp");
    if (inetSocketAddress.getAddress() != null)
      fields.put("dialIP", inetSocketAddress.getAddress().getHostAddress().split("%", 2)[0]);
  }

  @Override
  public synchronized void secureConnectStart(Call call) {
    fields.put("stage", "tls");
  }

  @Override
  public synchronized void connectionAcquired(Call call, Connection connection) {
    fields.put("stage", "api");
  }
}
