/*
 * Callable for the parallel probes select starts after the first candidate; it carries the network
 * and policy generations and the shared deadline and returns the host or null.
 */
package io.openim.android.ouicore.net;

final class FallbackProbeTask implements java.util.concurrent.Callable<String> {
  final String endpoint;
  final long network;
  final long policy;
  final long deadline;

  FallbackProbeTask(String endpoint, long network, long policy, long deadline) {
    this.endpoint = endpoint;
    this.network = network;
    this.policy = policy;
    this.deadline = deadline;
  }

  @Override
  public String call() throws Exception {
    return AppEndpoints.probeFallback(endpoint, network, policy, deadline);
  }
}
