package stub;

/**
 * The stand-in's answers for home pages: module visibility, profiles, friend requests, messages, notices.
 */
final class HomeApi {
	static void register(GameServer server) {
	}
}
