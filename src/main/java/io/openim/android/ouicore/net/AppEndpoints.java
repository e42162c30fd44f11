/*
 * Picks one reachable server host from the policy's candidates and keeps it as the shared current
 * endpoint that routed HTTP requests are rewritten to. ensure returns the verified host, or starts
 * or joins a single background select run that probes candidates over HTTPS and hands the first
 * valid answer to publish. Reports from requests, sockets and server status codes clear
 * verification, may add a growing cooldown, and call wake to start another selection. State is
 * guarded by LOCK, and separate counters for endpoint, network, account and policy let results
 * from an older network, policy or account be dropped.
 */
package io.openim.android.ouicore.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AppEndpoints {
  /**
   * Guards the selection state below; a snapshot of a generation counter is compared with the
   * current value while holding it, so the check and the change that follows cannot interleave
   * with another update.
   */
  private static final Object LOCK = new Object();
  /**
   * Runs wake tasks, selection runs and probe tasks; a cached pool, so blocked probes do not wait
   * for a free thread.
   */
  private static final ExecutorService WORK = Executors.newCachedThreadPool();
  /**
   * Runs probe DNS lookups so lookupProbeHost can stop waiting at the deadline; with a
   * SynchronousQueue and at most 5 threads, a sixth concurrent lookup is rejected, and that
   * rejection reaches probe as the cause of an UnknownHostException.
   */
  private static final ExecutorService PROBE_DNS =
      new ThreadPoolExecutor(
          0,
          5,
          30,
          TimeUnit.SECONDS,
          new SynchronousQueue<>(),
          runnable -> {
            Thread thread = new Thread(runnable, "endpoint-probe-dns");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * Base probe client with no retries or redirects, so an answer comes only from the exact host
   * asked; 2 s to connect and 6.5 s per call, the same 6.5 s cap probe applies.
   */
  private static final OkHttpClient PROBES =
      new OkHttpClient.Builder()
          .dns(AppDns.INSTANCE)
          .retryOnConnectionFailure(false)
          .followRedirects(false)
          .followSslRedirects(false)
          .connectTimeout(2000, TimeUnit.MILLISECONDS)
          .callTimeout(6500, TimeUnit.MILLISECONDS)
          .build();
  /**
   * Replaced by probeTransportForTest; probe reads it once per call.
   */
  private static volatile OkHttpClient probeClient = PROBES;
  /**
   * How long the preferred candidate gets before select stops waiting for it and a held fallback
   * may be published.
   */
  private static volatile long primaryProbeBudgetMs = 3_000L;
  /**
   * Monotonic milliseconds, so cooldowns, backoff and deadlines do not move with wall-clock
   * changes.
   */
  private static long now() {
    return System.nanoTime() / 1_000_000L;
  }
  /**
   * Host to the monotonic time before which select skips it; filled by markFailed.
   */
  private static final Map<String, Long> cooldown = new HashMap<>();
  /**
   * Consecutive failure count per host, capped at 4 by markFailed and used as the cooldown
   * exponent.
   */
  private static final Map<String, Integer> failures = new HashMap<>();
  /**
   * Probe calls currently executing, so cancelProbes can abort them; accessed under LOCK.
   */
  private static final List<Call> probes = new ArrayList<>();
  /**
   * Copy-on-write, so publish can iterate outside LOCK while addListener appends.
   */
  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  /**
   * Consecutive 502/503/504 count per selected host; a second one in a row marks it unhealthy.
   */
  private static final Map<String, Integer> serverErrors = new HashMap<>();

  /**
   * Refuses to reset while a selection is running, because that run would later publish into the
   * reset state whose generations start again from zero.
   */
  static void resetForTest(Function<String, String> probe, String initial) {
    synchronized (LOCK) {
      if (running != null && !running.isDone())
        throw new IllegalStateException("selection still running");
      running = null;
      cancelProbes();
      selected = initial;
      verified = false;
      socketFailure = null;
      retryAt = 0;
      accountGeneration = 0;
      networkGeneration = 0;
      generation = 0;
      policyGeneration = 0;
      publishedNetworkGeneration = 0;
      policyRevision = AppDiscovery.revision();
      cooldown.clear();
      failures.clear();
      serverErrors.clear();
      listeners.clear();
      testProbe = probe;
      context = null;
      network = null;
      probeClient = PROBES;
      testCandidateOrder = null;
      primaryProbeBudgetMs = 3_000L;
    }
  }

  /**
   * Replaces EndpointPolicy.candidates in select, both for probe order and for choosing the
   * preferred first entry.
   */
  static void candidateOrderForTest(java.util.List<String> order) {
    testCandidateOrder = new ArrayList<>(order);
  }

  /**
   * Acts like a network change but leaves DNS state, cooldowns and running probes alone.
   */
  static void invalidateNetworkForTest() {
    synchronized (LOCK) {
      networkGeneration++;
      socketFailure = null;
      verified = false;
      retryAt = 0;
      serverErrors.clear();
    }
  }

  /** A same-endpoint 502/503/504 is not recoverable socket-death evidence. */
  public static void serverResponse(String endpoint, long endpointGeneration, int status) {
    // Passes the current network generation as the snapshot, so only the endpoint generation and
    // host can reject the report.
    serverResponse(endpoint, endpointGeneration, networkGeneration, status);
  }

  /**
   * A second consecutive 502, 503 or 504 for the current host drops it through markFailed when
   * verified; any other status resets the count. Example: 503, then 200, then 503 leaves the count
   * at 1 and the host untouched.
   */
  static void serverResponse(
      String endpoint, long endpointGeneration, long networkSnapshot, int status) {
    boolean unhealthy;
    synchronized (LOCK) {
      // Answers for a replaced endpoint, an older network or a different host are ignored.
      if (endpointGeneration != generation
          || networkSnapshot != networkGeneration
          || !Objects.equals(selected, endpoint)) return;
      if (status == 502 || status == 503 || status == 504) {
        int count = serverErrors.getOrDefault(endpoint, 0) + 1;
        serverErrors.put(endpoint, count);
        unhealthy = count >= 2;
      } else {
        serverErrors.remove(endpoint);
        unhealthy = false;
      }
      if (!unhealthy) return;
      // An unhealthy host ends any pending socket recovery, so socketRecovered cannot restore it.
      socketFailure = null;
      // When the host is already unverified a selection is pending, so no cooldown is added.
      if (!verified) return;
      markFailed(endpoint);
    }
    wake();
  }

  /**
   * Application context, set once by initialize; while null, publish does not save the chosen
   * host.
   */
  private static Context context;
  /**
   * Current default network, compared by networkChanged and by the onLost callback.
   */
  private static Network network;
  /**
   * Bumped on each network change; probes and requests carry a snapshot and drop their result when
   * it differs.
   */
  private static volatile long networkGeneration;
  /**
   * Bumped when the discovery revision changes; a running select aborts on mismatch.
   */
  private static volatile long policyGeneration;
  /**
   * Network generation of the last publish, so the first publish on a new network notifies
   * listeners even if the host is unchanged.
   */
  private static long publishedNetworkGeneration;
  /**
   * Last AppDiscovery revision applied by reconcilePolicy.
   */
  private static String policyRevision = "";
  private static volatile List<String> testCandidateOrder;
  /**
   * The single shared selection run; concurrent ensure callers wait on the same future.
   */
  private static Future<String> running;

  /**
   * Snapshot taken under LOCK when a live socket to the verified host fails: the generations at
   * that moment plus the host's prior failure count and cooldown, so socketRecovered can undo
   * markFailed exactly.
   */
  private static final class SocketFailure {
    final String host;
    final long endpoint;
    final long network;
    final long account;
    final Integer previousFailures;
    final Long previousCooldown;

    SocketFailure(String host) {
      this.host = host;
      endpoint = generation;
      network = networkGeneration;
      account = accountGeneration;
      // Null means the host had no entry, and socketRecovered then removes the key instead of
      // restoring a value.
      previousFailures = failures.get(host);
      previousCooldown = cooldown.get(host);
    }
  }

  /**
   * True once publish accepted selected for the current network; ensure returns without probing
   * only while this holds.
   */
  private static boolean verified;
  /**
   * Pending socket failure that socketRecovered may undo; cleared by other failure reports and by
   * network, policy or account changes.
   */
  private static SocketFailure socketFailure;
  /**
   * Monotonic time before which no selection starts; raised by an HTTP 429 or by a run that found
   * no host.
   */
  private static long retryAt;
  /**
   * Bumped by endAccount; requests and socket reports carrying an earlier value are rejected.
   */
  private static volatile long accountGeneration;
  /**
   * Bumped only when publish switches to a different host; callers pass it back with their
   * reports.
   */
  private static volatile long generation;
  /**
   * Current host; can be set while unverified, for example from the saved value, and rewrite and
   * resource use it anyway.
   */
  private static volatile String selected;
  /**
   * When set, probe returns its result instead of doing network I/O.
   */
  private static volatile Function<String, String> testProbe;
  /**
   * Only the first call loads the saved host and registers for default-network changes; later
   * calls return from inside the lock. The saved host stays unverified until a probe confirms it.
   */
  public static void initialize(Context app) {
    AppDns.initialize();
    synchronized (LOCK) {
      if (context != null) return;
      context = app.getApplicationContext();
      String saved =
          context.getSharedPreferences("app_endpoints_v1", Context.MODE_PRIVATE).getString("last", null);
      // A saved host the current policy does not allow is ignored.
      if (EndpointPolicy.allowedHost(saved)) selected = saved;
    }
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager != null) {
      // Seeds network so an onAvailable for this same network is a no-op in networkChanged.
      network = manager.getActiveNetwork();
      manager.registerDefaultNetworkCallback(
          new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
              AppEndpoints.networkChanged(available);
            }

            @Override
            public void onLost(Network lost) {
              // Only losing the tracked network counts; a callback for an older network is
              // ignored.
              if (lost.equals(network)) AppEndpoints.networkChanged(null);
            }
          });
    }
    wake();
  }

  static void discoveryChanged() {
    synchronized (LOCK) { reconcilePolicy(); }
    wake();
  }

  /** Must be called while holding LOCK so generation and roster cannot expose an intermediate value. */
  private static void reconcilePolicy() {
    // An unchanged revision leaves all state and running probes untouched.
    String nextRevision = AppDiscovery.revision();
    if (nextRevision.equals(policyRevision)) return;
    policyRevision = nextRevision;
    policyGeneration++;
    socketFailure = null;
    retryAt = 0;
    cancelProbes();
    // Keeps cooldown and failure history only for hosts that are still candidates.
    cooldown.keySet().retainAll(EndpointPolicy.candidates());
    failures.keySet().retainAll(EndpointPolicy.candidates());
    serverErrors.clear();
    // A selected host that the new policy still allows stays verified.
    if (!EndpointPolicy.allowedHost(selected)) verified = false;
  }

  /**
   * Each distinct network resets verification, backoff, cooldowns, server-error counts and DNS
   * state and cancels probes.
   */
  private static void networkChanged(Network next) {
    synchronized (LOCK) {
      if (Objects.equals(network, next)) return;
      network = next;
      networkGeneration++;
      verified = false;
      retryAt = 0;
      socketFailure = null;
      AppDns.networkChanged();
      cooldown.clear();
      serverErrors.clear();
      cancelProbes();
    }
    // With no network no selection starts; wake's retry loop also stops, since it requires a
    // network.
    if (next != null) {
      AppDiscovery.refreshSoon();
      wake();
    }
  }

  /**
   * Only ends pending socket recovery; the selected host stays verified.
   */
  public static void endAccount() {
    synchronized (LOCK) {
      accountGeneration++;
      socketFailure = null;
    }
  }
  /**
   * Listeners run on the publishing thread after a host change or the first publish on a new
   * network.
   */
  public static void addListener(Runnable listener) {
    listeners.add(listener);
  }
  /**
   * Runs ensure in the background; on failure it queues itself again while there is a network,
   * nothing is verified and no backoff is in force, so it stops once a failed run sets retryAt.
   */
  public static void wake() {
    WORK.execute(
        () -> {
          try {
            ensure();
          } catch (IOException ignored) {
            synchronized (LOCK) {
              if (network != null && !verified && now() >= retryAt) wake();
            }
          }
        });
  }

  /**
   * Returns the verified host at once; otherwise joins or starts the one shared select run and
   * waits up to 8.5 s, just over select's 8 s budget. During backoff it fails without probing.
   */
  public static String ensure() throws IOException {
    Future<String> future;
    synchronized (LOCK) {
      reconcilePolicy();
      if (verified && selected != null) return selected;
      if (running == null) {
        if (now() < retryAt)
          throw new IOException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        // Snapshots the generations so the run aborts if the network or policy changes while it
        // probes.
        long expectedNetwork = networkGeneration;
        long expectedPolicy = policyGeneration;
        running = WORK.submit(() -> select(expectedNetwork, expectedPolicy));
      }
      future = running;
    }
    try {
      return future.get(8_500, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      // Every failure, including a timed-out wait, becomes an IOException; the run itself keeps
      // going after the wait times out.
      throw new IOException("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", e);
    } finally {
      synchronized (LOCK) {
        // Clears the shared run only once it has finished, so after a timeout the next ensure
        // joins the same run.
        if (future.isDone() && running == future) running = null;
      }
    }
  }

  /**
   * Probes candidates not in cooldown, in order, and publishes a host that answers validly. The
   * first policy candidate is preferred and gets primaryProbeBudgetMs; while no fallback has
   * answered, each loop pass adds another candidate, up to 5 in flight. A fallback that answers
   * first is held until the preferred probe finishes. Example with A preferred: B answers at 1 s
   * while A is pending; if A answers validly by 3 s, A is published, otherwise B is published once
   * A fails or its 3 s end.
   */
  private static String select(long expectedNetwork, long expectedPolicy) throws IOException {
    List<String> candidates = new ArrayList<>(EndpointPolicy.candidates());
    if (testCandidateOrder != null) candidates = new ArrayList<>(testCandidateOrder);
    final String primary;
    synchronized (LOCK) {
      // Hosts still cooling down are skipped for this run.
      candidates.removeIf(endpoint -> cooldown.getOrDefault(endpoint, 0L) > now());
      List<String> stableFallbacks =
          testCandidateOrder != null
              ? testCandidateOrder
              : EndpointPolicy.candidates();
      // If the preferred host is cooling down there is no primary, and the first valid answer
      // wins.
      String preferred = stableFallbacks.get(0);
      primary = candidates.contains(preferred) ? preferred : null;
    }
    CompletionService<String> completionService = new ExecutorCompletionService<>(WORK);
    List<Future<String>> probeFutures = new ArrayList<>();
    int next = 0;
    int inFlight = 0;
    // The whole run gets 8 s of probing.
    long deadline = now() + 8_000L;
    long preferredDeadline = now() + primaryProbeBudgetMs;
    Future<String> preferredFuture = null;
    String healthyFallback = null;
    // Published or failed terminally; cancel every outstanding exact probe on return.
    try {
      boolean preferredFinished = primary == null;
      while (now() < deadline) {
        synchronized (LOCK) {
          // Checked every pass: a network or policy change, a 429 backoff, or a host verified
          // elsewhere, for example by socketRecovered, ends the run.
          if (expectedNetwork != networkGeneration || expectedPolicy != policyGeneration)
            throw new IOException("network changed");
          if (retryAt > now()) throw new IOException("endpoint backoff");
          if (verified && selected != null) return selected;
        }
        // After the preferred budget, stop waiting for it so a held fallback can be published.
        if (!preferredFinished && now() >= preferredDeadline) {
          if (preferredFuture != null) preferredFuture.cancel(true);
          preferredFinished = true;
        }
        // Starts a candidate when nothing is in flight, which is how the first probe starts; only
        // the preferred host gets the shorter deadline.
        if (inFlight == 0 && next < candidates.size()) {
          String endpoint = candidates.get(next++);
          long endpointDeadline = endpoint.equals(primary) ? Math.min(deadline, preferredDeadline) : deadline;
          Future<String> future =
              completionService.submit(
                  new CandidateProbeTask(endpoint, expectedNetwork, expectedPolicy, endpointDeadline));
          probeFutures.add(future);
          if (endpoint.equals(primary)) preferredFuture = future;
          inFlight++;
        }
        // Nothing in flight and no candidates left: give up before the deadline.
        if (inFlight == 0) break;
        // Waits at most 300 ms so generation checks and the preferred budget are re-evaluated
        // often.
        long wait = Math.min(300, Math.max(1, deadline - now()));
        Future<String> completed = completionService.poll(wait, TimeUnit.MILLISECONDS);
        if (completed != null) {
          inFlight--;
          if (completed == preferredFuture) preferredFinished = true;
          // A cancelled probe counts as no answer; get wraps an exception thrown by a probe in
          // ExecutionException, which ends the run with an IOException.
          String endpoint = completed.isCancelled() ? null : completed.get();
          if (endpoint != null) {
            // The preferred host wins at once; any other host wins only after the preferred probe
            // is done.
            if (endpoint.equals(primary) || preferredFinished) return publish(endpoint, expectedNetwork, expectedPolicy);
            healthyFallback = endpoint;
          }
        }
        if (healthyFallback != null && preferredFinished) return publish(healthyFallback, expectedNetwork, expectedPolicy);
        // Adds one parallel fallback per pass until one answers, keeping at most 5 probes in
        // flight.
        if (healthyFallback == null && inFlight < 5 && next < candidates.size()) {
          String endpoint = candidates.get(next++);
          probeFutures.add(
              completionService.submit(
                  new FallbackProbeTask(endpoint, expectedNetwork, expectedPolicy, deadline)));
          inFlight++;
        }
      }
      // Time ran out or no candidate answered: back off 5 s, unless the network or policy moved,
      // in which case the newer state decides.
      synchronized (LOCK) {
        if (expectedNetwork == networkGeneration && expectedPolicy == policyGeneration) {
          if (verified && selected != null) return selected;
          retryAt = Math.max(retryAt, now() + 5_000L);
        }
      }
      AppDiscovery.refreshSoon();
      throw new IOException("all endpoints unavailable");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      throw new IOException(e);
    } finally {
      // Cancelling futures interrupts probe threads, and cancelProbes aborts the calls they
      // registered.
      for (Future<String> future : probeFutures) future.cancel(true);
      synchronized (LOCK) { cancelProbes(); }
    }
  }

  /**
   * Delegates unchanged to probe; probeFallback does the same for FallbackProbeTask.
   */
  static String probeCandidate(
      String endpoint, long networkSnapshot, long policySnapshot, long deadline) throws Exception {
    return probe(endpoint, networkSnapshot, policySnapshot, deadline);
  }

  static String probeFallback(
      String endpoint, long networkSnapshot, long policySnapshot, long deadline) throws Exception {
    return probe(endpoint, networkSnapshot, policySnapshot, deadline);
  }

  /**
   * Accepts a probed host only if generations still match, no backoff is in force, the policy
   * still allows it and nothing was verified first. It clears that host's failure history, saves
   * it, and notifies listeners outside LOCK when the host changed or this is the first publish on
   * this network.
   */
  private static String publish(String endpoint, long expectedNetwork, long expectedPolicy) throws IOException {
    boolean changed;
    boolean notifyNetwork;
    synchronized (LOCK) {
      if (expectedNetwork != networkGeneration
          || expectedPolicy != policyGeneration
          || retryAt > now())
        throw new IOException("obsolete probe");
      if (!EndpointPolicy.allowedHost(endpoint))
        throw new IOException("obsolete endpoint policy");
      // Another publish already won; its host is kept and listeners are not notified again.
      if (verified && selected != null) return selected;
      changed = !endpoint.equals(selected);
      notifyNetwork = changed || publishedNetworkGeneration != expectedNetwork;
      publishedNetworkGeneration = expectedNetwork;
      selected = endpoint;
      verified = true;
      socketFailure = null;
      // Re-verifying the same host keeps its generation, so reports carrying the current value
      // stay valid.
      if (changed) generation++;
      failures.remove(endpoint);
      cooldown.remove(endpoint);
      if (context != null)
        context
            .getSharedPreferences("app_endpoints_v1", Context.MODE_PRIVATE)
            .edit()
            .putString("last", endpoint)
            .apply();
    }
    if (notifyNetwork) for (Runnable listener : listeners) listener.run();
    return endpoint;
  }

  /**
   * Makes up to two GET requests to the host's probe path within the smaller of 6.5 s and the
   * batch deadline, and returns the host only when EndpointPolicy.validProbe accepts the response;
   * all other outcomes return null. Example: with the batch deadline 2 s away, both attempts share
   * those 2 s.
   */
  private static String probe(
      String endpoint, long expectedNetwork, long expectedPolicy, long batchDeadline) {
    if (testProbe != null) return testProbe.apply(endpoint);
    long effectiveDeadline = Math.min(now() + 6_500L, batchDeadline);
    // Snapshot the configured probe client so every attempt uses the same transport.
    OkHttpClient baseClient = probeClient;
    // Wraps the DNS so a lookup cannot outlast the probe deadline.
    OkHttpClient client =
        baseClient
            .newBuilder()
            .dns(host -> lookupProbeHost(baseClient.dns(), host, effectiveDeadline))
            .build();
    // A second attempt happens only after a transport IOException that was not a cancel,
    // interrupt, stale result or deadline; any response returns from inside the loop.
    for (int attempt = 0; attempt < 2 && now() < effectiveDeadline; attempt++) {
      Call call =
          client.newCall(
              new Request.Builder()
                  .url("https://" + endpoint + "/.well-known/rallevik/probe")
                  .get()
                  .build());
      // The per-call timeout is whatever remains of the deadline, at least 1 ms.
      call.timeout().timeout(Math.max(1, effectiveDeadline - now()), TimeUnit.MILLISECONDS);
      synchronized (LOCK) {
        // Cancellation can race the interrupt; never start a call after this flag is observed.
        if (Thread.currentThread().isInterrupted()
            || expectedNetwork != networkGeneration
            || expectedPolicy != policyGeneration
            || retryAt > now()
            || verified) return null;
        // Registered under the same lock cancelProbes takes, so a later cancelProbes reaches this
        // call.
        probes.add(call);
      }
      Call active = call;
      try (Response response = active.execute()) {
        // A response from a cancelled, interrupted, stale or overdue probe is discarded.
        if (active.isCanceled()
            || Thread.currentThread().isInterrupted()
            || expectedNetwork != networkGeneration
            || expectedPolicy != policyGeneration
            || now() >= effectiveDeadline) return null;
        // Retry-After may be seconds or an HTTP date; the backoff is at least 60 s, and 60 s when
        // neither parses. Example: "120" gives 120 s, a date 30 s ahead gives 60 s.
        if (response.code() == 429) {
          String retryAfterText = response.header("Retry-After", "60");
          long retryAfterSeconds;
          try {
            retryAfterSeconds = Math.max(60, Long.parseLong(retryAfterText));
          } catch (NumberFormatException ignored) {
            long retryAfterAt;
            try {
              retryAfterAt = new SimpleDateFormat(
                      "EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                      .parse(retryAfterText).getTime();
              retryAfterSeconds = Math.max(60, (retryAfterAt - System.currentTimeMillis()) / 1000L);
            } catch (Exception ignoredHttpDate) {
              retryAfterSeconds = 60;
            }
          }
          // The backoff is capped at one day and only ever lengthened; cancelProbes stops sibling
          // probes, which would fail their retryAt check anyway.
          synchronized (LOCK) {
            if (active.isCanceled()
                || expectedNetwork != networkGeneration
                || expectedPolicy != policyGeneration) return null;
            // HTTP 429 is not transport health; back off all recovery without suspecting/demoting.
            retryAt =
                Math.max(retryAt, now() + Math.min(retryAfterSeconds, 86_400L) * 1_000L);
            cancelProbes();
          }
          return null;
        }
        // A response without a body is never a valid probe.
        if (response.body() == null) return null;
        String header = response.header("X-Rallevik-Endpoint");
        // peekBody reads at most 8193 bytes without consuming the body, and only that prefix is
        // checked.
        String body = response.peekBody(8193).string();
        if (EndpointPolicy.validProbe(
            endpoint, response.code(), header, body)) return endpoint;
        return null;
      } catch (IOException ignored) {
        // A transport deadline/cancellation is not a registry-name resolution failure.
        if (active.isCanceled()
            || expectedNetwork != networkGeneration
            || expectedPolicy != policyGeneration
            || Thread.currentThread().isInterrupted()
            || now() >= effectiveDeadline) return null;
        synchronized (LOCK) {
          // Only blame DNS for a probe that still belongs to the current network and policy.
          if (expectedNetwork == networkGeneration
              && expectedPolicy == policyGeneration
              && AppDns.addressFailure(ignored)
              && !(ignored.getCause() instanceof TimeoutException)
              && !(ignored.getCause() instanceof InterruptedException)
              && !(ignored.getCause() instanceof RejectedExecutionException))
            AppDns.failed(endpoint);
        }
        // fall through to the finally-block removal before trying the next bounded attempt
      } finally {
        // Always unregistered, on return or exception, so probes holds only calls still executing.
        synchronized (LOCK) { probes.remove(active); }
      }
    }
    return null;
  }
  /** Keeps probe deadlines responsive when a custom resolver ignores timeouts. */
  private static List<InetAddress> lookupProbeHost(
      Dns upstream, String host, long deadline) throws UnknownHostException {
    // Every failure, a deadline already past, a timeout, rejection by the full PROBE_DNS pool or
    // an upstream error, becomes an UnknownHostException with the original cause, which probe
    // inspects.
    Future<List<InetAddress>> result = null;
    try {
      long timeout = deadline - now();
      if (timeout <= 0) throw new TimeoutException();
      result = PROBE_DNS.submit(() -> upstream.lookup(host));
      return result.get(timeout, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // Preserve the interrupt for the calling probe.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      UnknownHostException error = new UnknownHostException("Endpoint lookup unavailable");
      error.initCause(e);
      throw error;
    } finally {
      // Interrupts a lookup still running after the caller gave up waiting.
      if (result != null && !result.isDone()) result.cancel(true);
    }
  }

  /**
   * Caller must hold LOCK; probes is a plain list.
   */
  private static void cancelProbes() {
    for (Call call : probes) call.cancel();
    probes.clear();
  }
  /**
   * Explicit failure report for the current host: it goes into cooldown, discovery is refreshed
   * and a new selection starts. Reports for a replaced generation or another host are ignored.
   */
  public static void failed(String endpoint, long observedGeneration) {
    synchronized (LOCK) {
      if (observedGeneration != generation || !Objects.equals(selected, endpoint)) return;
      socketFailure = null;
      if (!verified) return;
      markFailed(endpoint);
    }
    AppDiscovery.refreshSoon();
    wake();
  }
  /**
   * Caller holds LOCK. Cooldown doubles per consecutive failure from 60 s: count 1 gives 60 s, 2
   * gives 120 s, 3 gives 240 s, and 4 would be 480 s but is capped at 300 s.
   */
  private static void markFailed(String endpoint) {
    serverErrors.remove(endpoint);
    int count = Math.min(4, failures.getOrDefault(endpoint, 0) + 1);
    failures.put(endpoint, count);
    cooldown.put(endpoint, now() + Math.min(300_000L, 60_000L << (count - 1)));
    verified = false;
  }
  /**
   * A dropped socket to the verified host is treated as a failure, but the SocketFailure snapshot
   * lets socketRecovered undo the cooldown if the socket comes back. All three generations and the
   * host must match.
   */
  public static void socketFailed(
      String endpoint, long observedGeneration, long networkSnapshot, long accountSnapshot) {
    synchronized (LOCK) {
      if (observedGeneration != generation
          || networkSnapshot != networkGeneration
          || accountSnapshot != accountGeneration
          || !Objects.equals(selected, endpoint)
          || !verified) return;
      socketFailure = new SocketFailure(endpoint);
      markFailed(endpoint);
    }
    RecoveryTrace.record("endpoint_probe_started", "socket", 0);
    AppDiscovery.refreshSoon();
    wake();
  }

  /** A later exact probe cannot revive an endpoint after account/network teardown. */
  public static void socketRecovered(String endpoint, long networkSnapshot, long accountSnapshot) {
    // Succeeds only for the same host with endpoint, network and account generations unchanged
    // since socketFailed and no backoff; it restores the earlier failure count and cooldown, marks
    // the host verified, and a running select then returns it.
    synchronized (LOCK) {
      SocketFailure active = socketFailure;
      if (active == null
          || active.endpoint != generation
          || active.network != networkGeneration
          || active.account != accountGeneration
          || networkSnapshot != networkGeneration
          || accountSnapshot != accountGeneration
          || !Objects.equals(endpoint, selected)
          || !Objects.equals(endpoint, active.host)
          || retryAt > now()) return;
      socketFailure = null;
      if (active.previousFailures == null) failures.remove(endpoint);
      else failures.put(endpoint, active.previousFailures);
      if (active.previousCooldown == null) cooldown.remove(endpoint);
      else cooldown.put(endpoint, active.previousCooldown);
      verified = true;
      cancelProbes();
    }
    RecoveryTrace.record("endpoint_probe_cancelled", "socket_recovered", 0);
  }
  /**
   * Like failed but without cooldown, so the next select may pick the same host again; HTTP calls
   * it while holding LOCK, which Java monitors allow.
   */
  static void suspect(String endpoint, long observedGeneration, long networkSnapshot) {
    synchronized (LOCK) {
      if (observedGeneration != generation || networkSnapshot != networkGeneration || !Objects.equals(selected, endpoint))
        return;
      socketFailure = null;
      if (!verified) return;
      verified = false;
    }
    AppDiscovery.refreshSoon();
    wake();
  }
  /**
   * Uses selected even when it is not verified; it never calls ensure.
   */
  public static String rewrite(String value) {
    return EndpointPolicy.rewrite(value, selected, false);
  }

  /**
   * Falls back to the first policy candidate when selected is not allowed, so resource URLs get a
   * host without waiting for selection.
   */
  public static String resource(String value) {
    String resourceEndpoint =
        EndpointPolicy.allowedHost(selected)
            ? selected
            : EndpointPolicy.candidates()
                .get(0);
    return EndpointPolicy.rewrite(value, resourceEndpoint, true);
  }
  /**
   * Routes matching requests to the selected host, blocking on ensure when needed. The account
   * snapshot is taken before ensure so a logout during the wait fails the request, and the
   * endpoint and network snapshots charge status codes and IO failures only to the host that
   * served them.
   */
  public static final Interceptor HTTP =
      chain -> {
        Request request = chain.request();
        // Unrouted URLs pass through unchanged.
        if (!EndpointPolicy.routed(request.url().toString(), false))
          return chain.proceed(request);
        long accountSnapshot = accountGeneration;
        String endpoint = ensure();
        long endpointGeneration = generation;
        long networkSnapshot = networkGeneration;
        if (accountSnapshot != accountGeneration) throw new ObsoleteAccountRequest();
        Request rewritten =
            request
                .newBuilder()
                .url(
                    EndpointPolicy.rewrite(
                        request.url().toString(), endpoint, false)).build();
        RtcRequestEvidence evidence =
            rewritten.tag(RtcRequestEvidence.class);
        // Records the chosen host on evidence tagged to the request.
        if (evidence != null) evidence.route(endpoint);
        try {
          Response response = chain.proceed(rewritten);
          // A response arriving after endAccount is closed and dropped.
          if (accountSnapshot != accountGeneration) {
            response.close();
            throw new ObsoleteAccountRequest();
          }
          // Feeds the status into the 502/503/504 counter.
          serverResponse(
              endpoint, endpointGeneration, networkSnapshot, response.code());
          return response;
        } catch (IOException exception) {
          synchronized (LOCK) {
            // A cancelled call or stale generation is not blamed on the host; otherwise address
            // failures go to AppDns and the host loses verification.
            if (!chain.call().isCanceled()
                && accountSnapshot == accountGeneration
                && endpointGeneration == generation
                && networkSnapshot == networkGeneration) {
              if (AppDns.addressFailure(exception)) AppDns.failed(endpoint);
              suspect(endpoint, endpointGeneration, networkSnapshot);
            }
          }
          throw exception;
        }
      };

  private AppEndpoints() {}

  public static long accountGeneration() {
    return accountGeneration;
  }

  /**
   * Callers pass this value back into failed, socketFailed and serverResponse.
   */
  public static long generation() {
    return generation;
  }

  public static String host() {
    return selected;
  }

  public static long networkGeneration() {
    return networkGeneration;
  }

  static void primaryProbeBudgetForTest(long budgetMs) {
    primaryProbeBudgetMs = budgetMs;
  }
  static void probeTransportForTest(OkHttpClient client) {
    probeClient = client;
  }
}
