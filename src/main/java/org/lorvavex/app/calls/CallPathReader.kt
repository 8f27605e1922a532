package org.lorvavex.app.calls

/**
 * Reads the actual transport path of the call — which local → remote candidate
 * pair carried the media, and if that local candidate was relayed, which
 * protocol reached the relay.
 *
 * The relay protocol is read from the LOCAL candidate as `relayProtocol`, not
 * from the candidate pair.
 */
object CallPathReader {

  /**
   * Returns null unless a selected pair with a known local and remote candidate
   * type is present.
   */
  fun read(records: Collection<StatRecord>): PathSample? {
    // When two records share an id, the later one wins.
    val byId = records.associateBy { it.id }

    // The transport names the selected pair by id; without it, fall back to the
    // nominated, succeeded pair that has carried the most bytes.
    val selected = records
      .firstOrNull { it.type == "transport" }
      ?.member<String>("selectedCandidatePairId")
      ?.let { byId[it]?.takeIf { pair -> pair.type == "candidate-pair" } }
      ?: records.asSequence()
        .filter { it.type == "candidate-pair" }
        .filter { it.member<Boolean>("nominated") == true }
        .filter { it.member<String>("state") == "succeeded" }
        .maxByOrNull {
          // Missing or non-numeric byte counts count as 0. On a tie, the first pair in iteration
          // order is kept.
          whole(it.members["bytesSent"]) +
            whole(it.members["bytesReceived"])
        }
      ?: return null

    val local = selected.member<String>("localCandidateId")?.let(byId::get)
    val remote = selected.member<String>("remoteCandidateId")?.let(byId::get)

    // A pair whose candidate ids resolve to nothing, or whose candidates lack a type, gives null
    // rather than a partial sample.
    val kind = local?.member<String>("candidateType") ?: return null
    val remoteKind = remote?.member<String>("candidateType") ?: return null

    // The relay protocol is only meaningful for a relayed local candidate.
    val relayProtocol = if (kind == "relay") {
      local.member<String>("relayProtocol")
    } else {
      null
    }

    // currentRoundTripTime is in seconds, so 0.042 becomes 42.0 ms. Zero or negative values are
    // reported as unknown.
    val rttSeconds = selected.member<Number>("currentRoundTripTime")?.toDouble()
    return PathSample(
      local = kind,
      remote = remoteKind,
      relayProtocol = relayProtocol,
      rttMs = rttSeconds?.takeIf { it > 0 }?.times(1000.0),
    )
  }

  /**
   * A member of the wrong type reads as null instead of throwing.
   */
  private inline fun <reified T> StatRecord.member(name: String): T? =
    members[name] as? T

  private fun whole(value: Any?): Long =
    (value as? Number)?.toLong() ?: 0L
}
