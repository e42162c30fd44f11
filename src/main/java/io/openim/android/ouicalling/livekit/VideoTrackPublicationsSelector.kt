/*
 * Exposes a remote participant's video track publications as a lazy sequence of publication–track
 * pairs, for callers that expect a selector function.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

private object VideoTrackPublicationsSelector : (RemoteParticipant) -> Sequence<Pair<TrackPublication, Track>> {
    override fun invoke(
        participant: RemoteParticipant,
    ): Sequence<Pair<TrackPublication, Track>> =
        participant.videoTrackPublications.asSequence()
}
