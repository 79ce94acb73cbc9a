package stub;

/**
 * The stand-in's answers for friends, invitations, user search, players and shares.
 */
final class FriendApi {
	static void register(GameServer server) {
	}
}
