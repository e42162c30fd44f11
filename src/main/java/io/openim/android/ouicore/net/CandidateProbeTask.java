/*
 * Callable that probes one host for select, carrying the network and policy generations and the
 * deadline it was submitted with; it returns the host when valid, otherwise null.
 */
package io.openim.android.ouicore.net;

final class CandidateProbeTask implements java.util.concurrent.Callable<String> {
  final String endpoint;
  final long network;
  final long policy;
  final long deadline;

  CandidateProbeTask(String endpoint, long network, long policy, long deadline) {
    this.endpoint = endpoint;
    this.network = network;
    this.policy = policy;
    this.deadline = deadline;
  }

  @Override
  public String call() throws Exception {
    return AppEndpoints.probeCandidate(endpoint, network, policy, deadline);
  }
}
