package stub;

/**
 * The stand-in's answers for challenges.
 */
final class ChallengeApi {
	static void register(GameServer server) {
	}
}
