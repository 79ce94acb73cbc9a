package stub;

/**
 * The stand-in's answers for accounts.
 */
final class AccountApi {
	static void register(GameServer server) {
	}
}
