package org.lorvavex.app.calls

/**
 * Which states keep the shared call socket open, without Android
 * dependencies.
 */
object CallSocketRules {
	/**
	 * Whether the socket should be held: while the personal call is not
	 * idle, or while the group call holds it.
	 */
	fun keepsSocket(
		personalIdle: Boolean,
		groupState: GroupCallState,
	): Boolean = !personalIdle || groupHoldsSocket(groupState)

	/** A group call holds the socket while joining or active. */
	fun groupHoldsSocket(state: GroupCallState): Boolean =
		state is GroupCallState.Joining || state is GroupCallState.Active
}
