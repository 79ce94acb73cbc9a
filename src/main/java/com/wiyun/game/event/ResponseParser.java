/*
 * Turns the body text of a service reply into model objects stored on a Response, choosing the
 * parse from requestType. Replies with a status below 300 are parsed; others keep the raw body as
 * data and are marked failed. Every parse path reads its JSON through parseJson, which also
 * accepts a bare top-level array, so the list helpers can always look for an "items" array.
 * Exceptions raised while parsing are caught and only set failed, and a last step puts a default
 * error string into data when a failed response has none or the status is 500.
 */
package com.wiyun.game.event;

import com.wiyun.game.GameSession;
import com.wiyun.game.StringIds;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.AppDefinition;
import com.wiyun.game.model.AppDetail;
import com.wiyun.game.model.Category;
import com.wiyun.game.model.ChallengeEntry;
import com.wiyun.game.model.MatchInfo;
import com.wiyun.game.model.ChallengeOpponent;
import com.wiyun.game.model.ChallengeOutcome;
import com.wiyun.game.model.ChallengeRecord;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.Conversation;
import com.wiyun.game.model.Game;
import com.wiyun.game.model.LoginSession;
import com.wiyun.game.model.Message;
import com.wiyun.game.model.ModuleVisibility;
import com.wiyun.game.model.NearbyPlayer;
import com.wiyun.game.model.Notification;
import com.wiyun.game.model.Topic;
import com.wiyun.game.model.TopicPost;
import com.wiyun.game.model.UserInfo;
import com.wiyun.game.model.UserRank;
import com.wiyun.game.model.VersusRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
  /**
   * Only text whose very first character is '[' gets wrapped. For example "[{\"id\":1}]" becomes
   * {"items":[{"id":1}]}. An array preceded by whitespace reaches JSONObject unwrapped and fails
   * there with a JSONException.
   */
  private static JSONObject parseJson(String jsonString) throws JSONException {
    // A top-level array is wrapped as the "items" member of an object.
    if (jsonString.startsWith("[")) {
      jsonString = "{\"" + "items" + "\":" + jsonString + '}';
    }
    return new JSONObject(jsonString);
  }

  /**
   * Callers must set statusCode and requestType before calling, because both steer the parse. The
   * method fills data and failed, and for paged lists also totalCount or appPoints. A requestType
   * that has no case here leaves data and failed as they were.
   */
  public static void applyResponse(String content, Response response) {
    try {
      // Any code under 300 is parsed, including 0 or a negative value; 300 and above skip parsing
      // entirely.
      if (response.statusCode < 300) {
        switch (response.requestType) {
          case 1:
          case 4:
          case 5: {
            JSONObject json = parseJson(content);
            // optBoolean gives false when "new" is missing or not a boolean, so a bare array
            // (wrapped as "items") always takes the list branch.
            if (!json.optBoolean("new")) {
              List<UserInfo> result = new ArrayList<UserInfo>();
              JSONArray itemsArray = json.optJSONArray("items");
              if (itemsArray != null) {
                int numItems = itemsArray.length();
                for (int i = 0; i < numItems; ++i) {
                  UserInfo u = UserInfo.fromJson(itemsArray.getJSONObject(i));
                  if (u != null) {
                    result.add(u);
                  }
                }
              }
              // An empty list counts as failure here, so handlers get a message string instead of
              // an empty list; the check near the end keeps that string because data is not null.
              if (result.isEmpty()) {
                response.failed = true;
                response.data = GameSession.getString(StringIds.DEFAULT_ERROR);
              } else {
                response.data = result;
              }
            } else {
              // When "new" is true, data is a String and failed stays false, even when "username"
              // is absent and the fallback "" is used.
              response.data = json.optString("username", "");
            }
            break;
          }
          case 2: {
            JSONObject json = parseJson(content);
            // The null fallback means a missing "user_id" leaves data null, and that null is what
            // marks the response failed.
            response.data = json.optString("user_id", null);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 6: {
            JSONObject json = parseJson(content);
            response.data = UserInfo.fromJson(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 7: {
            JSONObject json = parseJson(content);
            response.data = LoginSession.fromJson(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 9: {
            response.data = ModuleVisibility.parse(parseJson(content));
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 10:
            parseCategories(content, response);
            break;
          case 11:
            parseNearbyPlayers(content, response);
            break;
          case 12: {
            JSONObject json = parseJson(content);
            response.data = NearbyPlayer.fromJson(json);
            break;
          }
          case 15: {
            // data is set even when null; failed is then true, so the final step replaces the null
            // with the default error string.
            UserInfo user = UserInfo.fromJson(parseJson(content));
            if (user == null) {
              response.failed = true;
            }
            response.data = user;
            break;
          }
          // The list helpers called below leave failed false on an empty list, so handlers may get
          // an empty List. Only parseCategories and parseChallengeMatch set failed themselves.
          case 22:
            parseUserListPage(content, response);
            break;
          case 23:
            parseUserList(content, response);
            break;
          case 24:
            parseUserArray(content, response);
            break;
          case 25:
            parseChatMessages(content, response);
            break;
          // Codes 32 and 69 share one parser and so produce the same shape: a List of Game plus
          // totalCount.
          case 32:
          case 69:
            parseGames(content, response);
            break;
          case 33:
            parseFirstGame(content, response);
            break;
          case 34:
            parseChallengeResults(content, response);
            break;
          case 39:
            parseAchievements(content, response);
            break;
          case 40:
            parseUserRanks(content, response);
            break;
          case 43:
            parseChallengeEntries(content, response);
            break;
          case 44:
            parseVersusRecords(content, response);
            break;
          case 46:
            parseChallengeOutcomes(content, response);
            break;
          case 47:
            parseChallengeRecords(content, response);
            break;
          case 48:
            parseChallengeMatch(content, response);
            break;
          // Cases 49 and 70 run the same parse with AppDefinition.parseDetailed.
          case 49: {
            JSONObject json = parseJson(content);
            response.data = AppDefinition.parseDetailed(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 54:
            parseTopics(content, response);
            break;
          case 56:
            parseTopicPosts(content, response);
            break;
          case 60:
            parseUserPageWithPoints(content, response);
            break;
          case 61:
            parseUserPage(content, response);
            break;
          case 62:
            parseConversations(content, response);
            break;
          case 63:
            parseMessages(content, response);
            break;
          case 65: {
            JSONObject json = parseJson(content);
            response.data = Message.fromJson(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 66:
            parseNotifications(content, response);
            break;
          case 68: {
            JSONObject json = parseJson(content);
            response.data = AppDetail.fromJson(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
          case 70: {
            JSONObject json = parseJson(content);
            response.data = AppDefinition.parseDetailed(json);
            if (response.data == null) {
              response.failed = true;
            }
            break;
          }
        }
      } else {
        // A status of 300 or more keeps the body as data, so a readable server message can reach
        // the handlers; for 500 the step below swaps in the default string.
        response.data = content;
        response.failed = true;
      }
    } catch (Exception e) {
      // Catches any exception, for example a JSONException from bad text or from an "items"
      // element that is not an object. data keeps whatever was set before the throw, usually still
      // null on a fresh Response.
      response.failed = true;
    }
    if (response.failed) {
      // Example traces: status 404 with body "not found" keeps "not found"; status 500 with any
      // body gets the default string; a parse exception with data still null gets the default
      // string.
      if (response.data == null || response.statusCode == 500) {
        response.data = GameSession.getString(StringIds.DEFAULT_ERROR);
      }
    }
  }

  /**
   * Collects users from "items" without reading total_count. Null results from UserInfo.fromJson
   * are skipped, but a non-object element makes getJSONObject throw, which fails the whole
   * response and drops every item already read.
   */
  private static void parseUserList(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    JSONArray itemsArray = json.optJSONArray("items");
    List<UserInfo> result = new ArrayList<UserInfo>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        UserInfo u = UserInfo.fromJson(itemsArray.getJSONObject(i));
        if (u != null) {
          result.add(u);
        }
      }
    }
    response.data = result;
  }

  /**
   * Stops at the first item that yields a Game, so later items are never read and cannot make the
   * parse throw. If no item yields a Game, data is not assigned here and failed is not set.
   */
  private static void parseFirstGame(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    JSONArray itemsArray = json.optJSONArray("items");
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Game entry = Game.fromJson(itemsArray.getJSONObject(i));
        if (entry != null) {
          response.data = entry;
          break;
        }
      }
    }
  }

  /**
   * A missing total_count gives 0; items that parse to null are skipped, so the list size may be
   * smaller than the number of items.
   */
  private static void parseNotifications(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<Notification> result = new ArrayList<Notification>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Notification notification = Notification.parse(itemsArray.getJSONObject(i));
        if (notification != null) {
          result.add(notification);
        }
      }
    }
    response.data = result;
  }

  private static void parseMessages(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<Message> result = new ArrayList<Message>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Message message = Message.fromJson(itemsArray.getJSONObject(i));
        if (message != null) {
          result.add(message);
        }
      }
    }
    response.data = result;
  }

  private static void parseConversations(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<Conversation> result = new ArrayList<Conversation>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Conversation conversation = Conversation.fromJson(itemsArray.getJSONObject(i));
        if (conversation != null) {
          result.add(conversation);
        }
      }
    }
    response.data = result;
  }

  /**
   * Same shape as parseUserListPage: a List of UserInfo plus totalCount, which is 0 when the key
   * is absent.
   */
  private static void parseUserPage(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<UserInfo> result = new ArrayList<UserInfo>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        UserInfo contact = UserInfo.fromJson(itemsArray.getJSONObject(i));
        if (contact != null) {
          result.add(contact);
        }
      }
    }
    response.data = result;
  }

	/**
	 * Adds appPoints from "app_point" (0 when absent) to the usual paged user list.
	 */
	private static void parseUserPageWithPoints(String content, Response response) throws JSONException {
		JSONObject json = parseJson(content);
		response.totalCount = json.optInt("total_count");
		response.appPoints = json.optInt("app_point");
		JSONArray itemsArray = json.optJSONArray("items");
    List<UserInfo> result = new ArrayList<UserInfo>();
		if (itemsArray != null) {
			int numItems = itemsArray.length();
			for (int i = 0; i < numItems; ++i) {
        UserInfo record = UserInfo.fromJson(itemsArray.getJSONObject(i));
				if (record != null) {
					result.add(record);
				}
      }
    }
    response.data = result;
  }

  /**
   * When a "topic" object parses, it becomes element 0 and the posts from "items" follow it. For
   * example, a topic with two posts gives a list of 3; without a topic the list holds only the
   * posts.
   */
  private static void parseTopicPosts(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    List<TopicPost> result = new ArrayList<TopicPost>();
    JSONObject topicJson = json.optJSONObject("topic");
    TopicPost topic = null;
    if (topicJson != null) {
      topic = TopicPost.fromJson(topicJson);
      if (topic != null) {
        result.add(topic);
      }
    }
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        TopicPost record = TopicPost.fromJson(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  private static void parseTopics(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    List<Topic> result = new ArrayList<Topic>();
    JSONArray itemsArray = json.optJSONArray("items");
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Topic topic = Topic.parse(itemsArray.getJSONObject(i));
        if (topic != null) {
          result.add(topic);
        }
      }
    }
    response.data = result;
  }

  /**
   * The match comes from the top-level object and its opponents from "items". If
   * MatchInfo.fromJson returns null, "items" is never read and the response is marked failed.
   */
  private static void parseChallengeMatch(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    MatchInfo match = MatchInfo.fromJson(json);
    if (match != null) {
      JSONArray itemsArray = json.optJSONArray("items");
      if (itemsArray != null) {
        int numItems = itemsArray.length();
        for (int i = 0; i < numItems; ++i) {
          ChallengeOpponent opponent = ChallengeOpponent.fromJson(itemsArray.getJSONObject(i));
          if (opponent != null) {
            match.addOpponent(opponent);
          }
        }
      }
    }
    response.data = match;
    if (response.data == null) {
      response.failed = true;
    }
  }

  /**
   * totalCount is taken from the reply and not derived from the list, so it can exceed the number
   * of records returned.
   */
  private static void parseChallengeRecords(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<ChallengeRecord> result = new ArrayList<ChallengeRecord>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        ChallengeRecord record = ChallengeRecord.fromJson(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  private static void parseChallengeOutcomes(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<ChallengeOutcome> result = new ArrayList<ChallengeOutcome>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        ChallengeOutcome record = ChallengeOutcome.parse(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  private static void parseVersusRecords(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<VersusRecord> result = new ArrayList<VersusRecord>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        VersusRecord record = VersusRecord.parse(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  private static void parseChallengeEntries(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<ChallengeEntry> result = new ArrayList<ChallengeEntry>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        ChallengeEntry record = ChallengeEntry.parse(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  private static void parseUserRanks(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");
    JSONArray itemsArray = json.optJSONArray("items");
    List<UserRank> result = new ArrayList<UserRank>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        UserRank record = UserRank.parse(itemsArray.getJSONObject(i));
        if (record != null) {
          result.add(record);
        }
      }
    }
    response.data = result;
  }

  /**
   * The same skip-null list pattern as the other helpers; an absent "items" gives an empty list
   * rather than a failure.
   */
  private static void parseAchievements(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    JSONArray itemsArray = json.optJSONArray("items");
    List<Achievement> result = new ArrayList<Achievement>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Achievement achievement = Achievement.parse(itemsArray.getJSONObject(i));
        if (achievement != null) {
          result.add(achievement);
        }
      }
    }
    response.data = result;
  }

  /**
   * Used for code 22; it differs from parseUserArray only in also reading total_count.
   */
  private static void parseUserListPage(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    JSONArray itemsArray = json.optJSONArray("items");
    List<UserInfo> result = new ArrayList<UserInfo>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        UserInfo user = UserInfo.fromJson(itemsArray.getJSONObject(i));
        if (user != null) {
          result.add(user);
        }
      }
    }
    response.data = result;
  }

  /**
   * Used for code 24 and does the same as parseUserList: a List of UserInfo with totalCount left
   * untouched.
   */
  private static void parseUserArray(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    JSONArray itemsArray = json.optJSONArray("items");

    List<UserInfo> result = new ArrayList<UserInfo>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        UserInfo user = UserInfo.fromJson(itemsArray.getJSONObject(i));
        if (user != null) {
          result.add(user);
        }
      }
    }
    response.data = result;
  }

  /**
   * Used for code 34; the same parse as parseGames, giving a List of Game plus totalCount.
   */
  private static void parseChallengeResults(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    JSONArray itemsArray = json.optJSONArray("items");
    List<Game> result = new ArrayList<Game>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Game game = Game.fromJson(itemsArray.getJSONObject(i));
        if (game != null) {
          result.add(game);
        }
      }
    }
    response.data = result;
  }

  private static void parseGames(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    JSONArray itemsArray = json.optJSONArray("items");

    List<Game> result = new ArrayList<Game>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Game game = Game.fromJson(itemsArray.getJSONObject(i));
        if (game != null) {
          result.add(game);
        }
      }
    }
    response.data = result;
  }

  private static void parseChatMessages(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    JSONArray itemsArray = json.optJSONArray("items");
    List<ChatMessage> result = new ArrayList<ChatMessage>();
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        ChatMessage chatMessage = ChatMessage.parse(itemsArray.getJSONObject(i));
        if (chatMessage != null) {
          result.add(chatMessage);
        }
      }
    }
    response.data = result;
  }

  /**
   * Code 11 gives a List of NearbyPlayer plus totalCount. Code 12 parses a single NearbyPlayer
   * from the top-level object instead.
   */
  private static void parseNearbyPlayers(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    response.totalCount = json.optInt("total_count");

    List<NearbyPlayer> result = new ArrayList<NearbyPlayer>();
    JSONArray itemsArray = json.optJSONArray("items");
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        NearbyPlayer user = NearbyPlayer.fromJson(itemsArray.getJSONObject(i));
        if (user != null) {
          result.add(user);
        }
      }
    }
    response.data = result;
  }

  /**
   * Unlike the other list helpers, an empty result is a failure here, and the default error string
   * becomes data; this also covers a missing "items".
   */
  private static void parseCategories(String content, Response response) throws JSONException {
    JSONObject json = parseJson(content);
    List<Category> result = new ArrayList<Category>();
    JSONArray itemsArray = json.optJSONArray("items");
    if (itemsArray != null) {
      int numItems = itemsArray.length();
      for (int i = 0; i < numItems; ++i) {
        Category c = Category.fromJson(itemsArray.getJSONObject(i));
        if (c != null) {
          result.add(c);
        }
      }
    }
    if (result.isEmpty()) {
      response.failed = true;
      response.data = GameSession.getString(StringIds.DEFAULT_ERROR);
    } else {
      response.data = result;
    }
  }
}
