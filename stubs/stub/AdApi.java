package stub;

/**
 * The stand-in's answers for ads, ad images, click records and the stats report.
 */
final class AdApi {
	static void register(GameServer server) {
	}
}
