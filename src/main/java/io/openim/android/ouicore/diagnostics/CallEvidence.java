/*
 * Collects a bounded, allowlisted record of one call attempt for one app instance. Lifecycle steps
 * arrive through event, the participant SID through participant, and per-side audio counter deltas
 * through sample. All of these run under the instance lock and are ignored once endCode has run or
 * while the enabled supplier is false. Entries carry absolute clock times and are pruned after 120
 * seconds; snapshot turns those times into beforeMs offsets and keeps only the newest three audio
 * samples. The static clean applies the same allowlists, ranges and caps to a snapshot-shaped
 * object, and live audio passes through the same cleanAudio filter before it is stored.
 */
package io.openim.android.ouicore.diagnostics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Observational evidence for one app instance participating in one call attempt. */
public final class CallEvidence {
  /**
   * instanceID is a fresh random version-4 UUID whose lowercase text matches UUID_RE; attemptID is
   * stored as given, and clean accepts a snapshot only when both match UUID_RE.
   */
  public final String attemptID;
  public final String instanceID;

  /** Participant SID (PA_...) reported for this attempt. */
  private String sid;

  /**
   * Lifecycle entries with absolute "at" times: at most 16, none older than 120 seconds, with the
   * oldest dropped first.
   */
  private final ArrayDeque<JsonObject> events = new ArrayDeque<>();
  /**
   * Cleaned audio deltas, at most 24 kept, though snapshot emits only the last three.
   */
  private final ArrayDeque<JsonObject> audio = new ArrayDeque<>();
  /**
   * Last raw counter reading per side (local, remote or source), which is the baseline each new
   * reading is differenced against.
   */
  private final Map<String, Sample> previous = new HashMap<>();
  /**
   * Set by endCode; after that, event, participant and sample do nothing, while snapshot still
   * works.
   */
  private boolean ended;
  /**
   * First meaningful termination reason seen on a terminal step; endCode classifies the end by it.
   */
  private String firstReason;
  /**
   * Every window here (5, 30 and 120 seconds) treats its values as milliseconds.
   */
  private final LongSupplier clock;
  /**
   * Checked on each call, so turning it off stops recording at once and makes snapshot return
   * null.
   */
  private final BooleanSupplier enabled;

  public static final String UUID_RE =
      "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}";
  /**
   * Events whose step is not in this set are dropped, both when recorded live and in clean.
   */
  private static final Set<String> STEPS = words(
      "accept token_received connect_start connected local_published remote_subscribed service_start service_created service_foreground service_stop hangup_intent disconnect_call terminal_received sdk_disconnected process_exit");
  private static final Set<String> REASONS = words(
      "unknown user_action peer_signal app_deadline owner_retired cleanup client_initiated duplicate_identity participant_removed room_closed server_shutdown state_mismatch connection_timeout signal_closed join_failed process_crash service_timeout audio_session_failed network_unavailable");
  /**
   * Upper bound per counter, applied to deltas in sample and to values in cleanAudio; insertion
   * order fixes the key order of cleaned samples.
   */
  private static final Map<String, Double> LIMITS = new LinkedHashMap<>();

  static {
    LIMITS.put("packetsSent", 1_000_000D);
    LIMITS.put("packetsReceived", 1_000_000D);
    LIMITS.put("bytesReceived", 100_000_000D);
    LIMITS.put("samplesReceived", 10_000_000D);
    LIMITS.put("concealedSamples", 10_000_000D);
    LIMITS.put("receiveEnergy", 30D);
    LIMITS.put("sourceEnergy", 30D);
    LIMITS.put("outputLevel", 1D);
  }

  public CallEvidence(String attemptID, LongSupplier clock, BooleanSupplier enabled) {
    this.attemptID = attemptID;
    instanceID = UUID.randomUUID().toString();
    this.clock = clock;
    this.enabled = enabled;
  }

  public synchronized void event(String step, String source, String reason, String service) {
    if (!enabled.getAsBoolean() || ended || !STEPS.contains(step)) return;
    JsonObject event = new JsonObject();
    event.addProperty("at", clock.getAsLong());
    event.addProperty("step", step);
    // An unknown source is stored as "unknown" instead of dropping the event.
    event.addProperty(
        "source", words("ui app sdk server os unknown").contains(source) ? source : "unknown");
    if (REASONS.contains(reason)) {
      event.addProperty("reason", reason);
      // Only the first non-generic reason on a terminal step sticks. For example, hangup_intent
      // with user_action followed by terminal_received with app_deadline leaves firstReason as
      // user_action, so endCode returns call_end_observation.
      if (firstReason == null
          && words("hangup_intent disconnect_call terminal_received sdk_disconnected process_exit")
              .contains(step)
          && !"cleanup".equals(reason)
          && !"unknown".equals(reason)) firstReason = reason;
    }
    if (words("incoming call other").contains(service)) event.addProperty("service", service);
    events.add(event);
    while (events.size() > 16) events.removeFirst();
    prune();
  }

  public synchronized void participant(String sid) {
    if (!enabled.getAsBoolean() || ended || sid == null || !sid.matches("PA_[A-Za-z0-9]{1,64}"))
      return;
    // Counters from a different participant cannot be compared with the old baselines, so
    // baselines and stored audio are reset; repeating the same SID changes nothing.
    if (this.sid != null && !this.sid.equals(sid)) {
      previous.clear();
      audio.clear();
    }
    this.sid = sid;
  }

  public synchronized String participantSID() {
    return sid;
  }

  public synchronized void sample(
      String side, String id, Map<String, ?> stats, Map<String, ?> extra) {
    if (!enabled.getAsBoolean() || ended || !words("local remote source").contains(side) || id == null)
      return;
    long now = clock.getAsLong();
    Sample old = previous.get(side);
    // Throttle: a reading for the same side and id less than 5 seconds after the baseline is
    // ignored and does not move the baseline.
    if (old != null && old.id.equals(id) && now - old.at < 5_000) return;
    Map<String, Double> current = new HashMap<>();
    for (String key : LIMITS.keySet()) {
      Object value = stats.get(key);
      // outputLevel is never taken from stats, only from extra; negative, infinite, NaN and
      // non-numeric values are skipped.
      if (key.equals("outputLevel") || !(value instanceof Number)) continue;
      double number = ((Number) value).doubleValue();
      if (Double.isFinite(number) && number >= 0) current.put(key, number);
    }
    // The baseline is replaced before any check, so a rejected pair still becomes the reference
    // for the next reading.
    previous.put(side, new Sample(id, now, current));
    // No delta is produced without a comparable baseline: on the first reading, on a new id, or
    // when the window falls outside 1 ms to 30 s.
    if (old == null
        || !old.id.equals(id)
        || now - old.at < 1
        || now - old.at > 30_000) return;
    // A counter that went down, as after a counter reset, drops the whole sample.
    for (String key : current.keySet())
      if (old.values.containsKey(key) && current.get(key) < old.values.get(key)) return;
    JsonObject sample = new JsonObject();
    sample.addProperty("at", now);
    sample.addProperty("windowMs", now - old.at);
    // Example: packetsReceived 1000 at t=0 and 1500 at t=6000 gives windowMs 6000 and
    // packetsReceived 500. A delta above its LIMITS bound is left out; energies stay fractional,
    // and other counters are kept only when whole.
    for (String key : current.keySet())
      if (old.values.containsKey(key)) {
        double delta = current.get(key) - old.values.get(key);
        if (delta > LIMITS.get(key)) continue;
        if (key.endsWith("Energy")) sample.addProperty(key, delta);
        else if (delta == Math.rint(delta)) sample.addProperty(key, (long) delta);
      }
    // If only "at" and windowMs are present, there is no usable delta, so nothing is stored.
    if (sample.size() == 2) return;
    // Extra fields can add or replace keys, but cleanAudio afterwards keeps only the allowlisted
    // ones.
    if (extra != null)
      for (Map.Entry<String, ?> entry : extra.entrySet())
        if (!entry.getKey().equals("at")
            && !entry.getKey().equals("windowMs")
            && !entry.getKey().equals("beforeMs")) sample.add(entry.getKey(), new Gson().toJsonTree(entry.getValue()));
    sample.addProperty("beforeMs", 0);
    // cleanAudio keeps only its allowlisted keys, so "at" has to be added back afterwards.
    JsonObject clean = cleanAudio(sample);
    clean.remove("beforeMs");
    clean.addProperty("at", now);
    audio.add(clean);
    while (audio.size() > 24) audio.removeFirst();
    prune();
  }

  private void prune() {
    // The same 120-second bound that clean enforces on beforeMs.
    long cutoff = clock.getAsLong() - 120_000;
    events.removeIf(event -> DiagnosticQueue.number(event, "at") < cutoff);
    audio.removeIf(sample -> DiagnosticQueue.number(sample, "at") < cutoff);
  }

  public synchronized JsonObject snapshot() {
    // Pruning before output keeps aged entries out of the result; empty arrays are omitted.
    if (!enabled.getAsBoolean()) return null;
    prune();
    JsonObject out = new JsonObject();
    out.addProperty("version", 1);
    out.addProperty("attemptID", attemptID);
    out.addProperty("instanceID", instanceID);
    if (sid != null) out.addProperty("participantSID", sid);
    JsonArray eventArray = new JsonArray();
    for (JsonObject item : events) eventArray.add(relative(item));
    if (eventArray.size() > 0) out.add("events", eventArray);
    JsonArray audioArray = new JsonArray();
    List<JsonObject> list = new ArrayList<>(audio);
    // Only the three newest audio samples are emitted.
    for (int i = Math.max(0, list.size() - 3); i < list.size(); i++)
      audioArray.add(relative(list.get(i)));
    if (audioArray.size() > 0) out.add("audio", audioArray);
    return out;
  }

  private JsonObject relative(JsonObject item) {
    // Works on a deep copy so stored entries keep their absolute time. For example, "at" 10000
    // read at 12500 gives beforeMs 2500, floored at zero if the clock goes back.
    JsonObject copy = item.deepCopy();
    copy.remove("at");
    copy.addProperty(
        "beforeMs", Math.max(0, clock.getAsLong() - DiagnosticQueue.number(item, "at")));
    return copy;
  }

  public synchronized String endCode() {
    // Only the first call ends the record and returns a code; later calls return null. A null or
    // unlisted firstReason yields call_end_observation.
    if (ended) return null;
    ended = true;
    return words(
            "app_deadline connection_timeout join_failed process_crash service_timeout audio_session_failed state_mismatch network_unavailable")
        .contains(firstReason)
        ? "call_ended_unexpectedly"
        : "call_end_observation";
  }

  private static Set<String> words(String value) {
    // Splits on single spaces into a new set on every call.
    return new HashSet<>(Arrays.asList(value.split(" ")));
  }

  private static boolean match(JsonObject o, String key, String pattern) {
    return DiagnosticQueue.text(o, key).matches(pattern);
  }

  public static JsonObject clean(JsonObject input) {
    // An invalid version or id rejects the whole object with null; everything else is copied only
    // when allowlisted.
    if (input == null
        || !validNumber(input, "version", 1, 1)
        || !match(input, "attemptID", UUID_RE)
        || !match(input, "instanceID", UUID_RE)) return null;
    JsonObject out = new JsonObject();
    out.addProperty("version", 1);
    out.add("attemptID", input.get("attemptID"));
    out.add("instanceID", input.get("instanceID"));
    if (match(input, "participantSID", "PA_[A-Za-z0-9]{1,64}"))
      out.add("participantSID", input.get("participantSID"));
    JsonArray events = new JsonArray();
    if (input.has("events") && input.get("events").isJsonArray())
      for (JsonElement element : input.getAsJsonArray("events")) {
        if (!element.isJsonObject()) continue;
        JsonObject value = element.getAsJsonObject();
        // Events need a known step and a whole beforeMs from 0 to 120000; at most the first 16 are
        // kept.
        if (!STEPS.contains(DiagnosticQueue.text(value, "step"))
            || !validNumber(value, "beforeMs", 0, 120_000)) continue;
        JsonObject item = new JsonObject();
        item.add("beforeMs", value.get("beforeMs"));
        item.add("step", value.get("step"));
        enumValue(item, value, "source", "ui app sdk server os unknown");
        if (!item.has("source")) item.addProperty("source", "unknown");
        if (REASONS.contains(DiagnosticQueue.text(value, "reason"))) item.add("reason", value.get("reason"));
        enumValue(item, value, "service", "incoming call other");
        events.add(item);
        if (events.size() == 16) break;
      }
    if (events.size() > 0) out.add("events", events);
    JsonArray audio = new JsonArray();
    if (input.has("audio") && input.get("audio").isJsonArray())
      for (JsonElement element : input.getAsJsonArray("audio")) {
        if (!element.isJsonObject()) continue;
        JsonObject value = element.getAsJsonObject();
        // Audio entries need a whole beforeMs up to 120000 and a windowMs from 1 to 30000; only
        // the first three that pass are kept.
        if (validNumber(value, "beforeMs", 0, 120_000)
            && validNumber(value, "windowMs", 1, 30_000)) audio.add(cleanAudio(value));
        if (audio.size() == 3) break;
      }
    if (audio.size() > 0) out.add("audio", audio);
    return out;
  }

  private static JsonObject cleanAudio(JsonObject value) {
    JsonObject sample = new JsonObject();
    for (String key : Arrays.asList("beforeMs", "windowMs"))
      if (value.has(key)) sample.add(key, value.get(key));
    // Each counter must lie between 0 and its limit; counts must also be whole, while energies and
    // outputLevel may be fractional.
    for (String key : LIMITS.keySet())
      if (validNumber(value, key, 0, LIMITS.get(key))
          && (key.endsWith("Energy")
              || key.equals("outputLevel")
              || value.get(key).getAsDouble() == Math.rint(value.get(key).getAsDouble()))) sample.add(key, value.get(key));
    // Concealed samples cannot exceed received samples, so a larger value is dropped.
    if (sample.has("concealedSamples")
        && sample.has("samplesReceived")
        && sample.get("concealedSamples").getAsLong() > sample.get("samplesReceived").getAsLong())
      sample.remove("concealedSamples");
    // Flags are kept only when they are JSON booleans; the enum fields below keep only listed
    // values.
    for (String key : Arrays.asList("remoteEnabled", "remoteMuted", "sessionActive"))
      if (value.has(key) && value.get(key).isJsonPrimitive() && value.getAsJsonPrimitive(key).isBoolean())
        sample.add(key, value.get(key));
    enumValue(sample, value, "route", "unknown earpiece speaker bluetooth wired none other");
    enumValue(sample, value, "focus", "unknown held lost transient_loss ducked");
    enumValue(sample, value, "playout", "unknown running stopped");
    enumValue(sample, value, "transport", "unknown udp tcp tls");
    enumValue(sample, value, "candidateType", "unknown host srflx prflx relay");
    return sample;
  }

  private static boolean validNumber(JsonObject object, String key, double min, double max) {
    // Any Gson conversion error counts as invalid. version, beforeMs and windowMs must also be
    // whole, so beforeMs 2500.5 fails.
    try {
      return object.has(key)
          && object.get(key).isJsonPrimitive()
          && object.getAsJsonPrimitive(key).isNumber()
          && Double.isFinite(object.get(key).getAsDouble())
          && object.get(key).getAsDouble() >= min
          && object.get(key).getAsDouble() <= max
          && (!Arrays.asList("version", "beforeMs", "windowMs").contains(key)
              || object.get(key).getAsDouble() == Math.rint(object.get(key).getAsDouble()));
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void enumValue(JsonObject out, JsonObject in, String key, String values) {
    // Copies the original element when its text is one of the space-separated values.
    if (words(values).contains(DiagnosticQueue.text(in, key))) out.add(key, in.get(key));
  }

  /**
   * Immutable baseline holding the reading's id, its time and its filtered counters.
   */
  private static final class Sample {
    final String id;
    final long at;
    final Map<String, Double> values;

    Sample(String id, long at, Map<String, Double> values) {
      this.id = id;
      this.at = at;
      this.values = values;
    }
  }
}
