package stub;

/**
 * The stand-in's answers for fan clubs, topics and posts.
 */
final class CommunityApi {
	static void register(GameServer server) {
	}
}
