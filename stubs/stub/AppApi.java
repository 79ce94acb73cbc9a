package stub;

/**
 * The stand-in's answers for the app catalogue, a user's apps and favourites.
 */
final class AppApi {
	static void register(GameServer server) {
	}
}
