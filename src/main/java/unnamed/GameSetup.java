/*
 * Static helpers that fill persistent state with fixed test values. configureServer loads
 * GameConfig, resets it, sets fixed server, relay and shop endpoints, and saves it.
 * addDefaultPlayer builds a User and saves it with the player state, and addCards gives a user one
 * randomly generated head. A single index, picked at class load from a time-seeded Random, selects
 * paired entries of amounts and ids, so every default player made in one run shares the same id
 * and number.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class GameSetup {
	private static Random random = new Random(System.currentTimeMillis());
	
	private static int[] amounts = new int[]{1, 2, 50, 100, 200};
	private static int[] ids = new int[]{188, 180, 184, 185,186};
	
	/**
	 * Chosen once per class load. amounts and ids must keep the same length because this index
	 * reads both.
	 */
	private static int index = random.nextInt(amounts.length);

	public static void configureServer() {
    	// load must run before instance is read and changed.
    	GameConfig.load();
    	GameConfig config = GameConfig.instance;
    	config.resetRevision(0);
    	config.setCriticalMessage("");
    	config.enableChallenge(true);
    	
    	config.setServerType("http");
    	
		config.setServerAddress("api.game.example");
		config.setServerPort(80); 
		config.setRelayAddress("relay.game.example");
		config.setRelayPort(444);
		config.setShopUrl("http://shop.game.example/Shop/");
		RecordStoreHelper.saveRecord(GameConfig.instance);
	}
	
	/**
	 * Sets up a default test account to avoid having to go through the wizard whilst testing
	 * <p>Saves the User account with the player state</p>
	 */
	public static void addDefaultPlayer(PlayerState playerState) {
		
		// For index 2 the number is 50, giving nickname "Mr Headz 50" and user id 184.
		String loginName = "gh" + amounts[index] + "h@mail.example";
		
		String loginDifficulty = "<password>";
		String nickName = "Mr Headz " + amounts[index];
		String mobileNumber = "+15555550100";
		
		String geolocation = "-2.5 54.0";
		
		String language = Languages.DEFAULT.getCode();
		boolean licensed = true;
		boolean trackingOn = false; 
		int cash = 12345;
		UserRank rank = new UserRank();
		boolean usingHServer = false;
		String statusMessage = "Ready to battle! Let's go...";
		String btAddress = playerState.getBtAddress();
		
		User user = new User(ids[index], -1,
			loginName,	loginDifficulty, nickName, mobileNumber, geolocation, language, licensed,
			trackingOn, cash, rank, usingHServer, statusMessage, btAddress);
		
		user.setFriendsMapFlag(true);
		user.setHeadsMapFlag(true);		
		
		playerState.setAccount(user);        

		playerState.saveRecord();
	}

	public static void addCards(User user, int numCards) {		
		// baseId falls in 1000..9999 and serves both as the head id and inside the model string.
		int baseId = random.nextInt(9000) +1000;
				
		Vector<CharacterHead> ret = new Vector<CharacterHead>();

		CharacterHead h = null;
					
		// The body runs once, with i = 0, so exactly one head is added and h holds it for
		// setActiveHead.
		for (int i = 0; i <= 0; i++) {

			String model = "XXXX-" + baseId + "-XXXX";

			// A class from 1 to 37.
			int characterClass = random.nextInt(37)+1;
			
			h = new CharacterHead(baseId, user, user.getEntityId(), characterClass, model, (byte) 11, System.currentTimeMillis(), (byte) 20, (byte) 0,1000);				

			ret.addElement(h);
		}
		
		user.getHeadsMap().putAll(ret);
		
		user.setActiveHead(h);
		user.save();
	}

}
