package stub;

/**
 * The stand-in's answers for leaderboards, scores and achievements.
 */
final class ScoreApi {
	static void register(GameServer server) {
	}
}
