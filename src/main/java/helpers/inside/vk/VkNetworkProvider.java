/*
 * Talks to the VKontakte HTTP API for the user whose access token is passed in. It reads that
 * user's or another user's profile, friends, followers, recent wall posts and their comments,
 * checks the token's granted rights, and posts messages to one or several walls. Each public
 * method builds a request with one of the private static request builders and sends it with Play's
 * WS client. It then flatMaps the response into a task on the shared static executionContext,
 * which checks the HTTP status, hands any error object to throwExceptionDependsOnError, and turns
 * the JSON into Post, Comment and UserProfile objects through the helper classes. Several reads
 * pack many API calls into one execute request, so their parsers depend on each result's fixed
 * position in the returned array; the profile fetch also collects ids of recent commented posts in
 * a form the comment fetches accept.
 */
package helpers.inside.vk;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.google.common.collect.Lists;

import constants.LocaleCollection;
import constants.MessageCollection;
import constants.SocialNetworks;
import constants.VkConstants;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.CommentHelper;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.WS;
import play.libs.WS.WSRequestHolder;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

import util.SocialNetworkPermissions;

/**
 * NetworkProvider for VKontakte. Instances hold no fields of their own; the only shared runtime
 * state is the static execution context, so any instance behaves like any other once constructed.
 */
public class VkNetworkProvider implements NetworkProvider {

    private static final Logger logger = LoggerFactory.getLogger(VkNetworkProvider.class);

    /**
     * Returned by getInstance when it is non-null; while it is null, getInstance constructs a
     * fresh provider instead.
     */
    private static VkNetworkProvider INSTANCE = null;

    /**
     * Static, so one value is shared by every provider. Each constructor call replaces it, and
     * every future chain built afterwards by any instance runs both its flatMap step and its
     * parsing task on the most recently supplied context.
     */
    private static ExecutionContext executionContext;

    /**
     * Sent as the v query parameter on every request built in this class, including the execute
     * scripts.
     */
    private static final String VKONTAKTE_API_VERSION = "3.0";

    /**
     * Returns INSTANCE if it is set; otherwise it constructs a provider, which as a side effect
     * makes ex the context used by all providers from then on.
     */
    public static VkNetworkProvider getInstance(ExecutionContext ex) {
        if (null == INSTANCE) {
            return new VkNetworkProvider(ex);
        }
        return INSTANCE;
    }

    /**
     * Private, so providers come only from getInstance; the only thing it does is record ex in the
     * static field.
     */
    private VkNetworkProvider(ExecutionContext ex) {
        executionContext = ex;
    }

    /**
     * Scheme and host joined with "://". Every request builder below starts from a copy of it and
     * appends exactly one API method path, such as "/wall.post", "/users.get" or "/execute".
     */
    private static final String BASE_REQUEST = VkConstants.HTTPS_SCHEMA.asString() + "://" + VkConstants.VKONTAKTE_GRAPH_HOST.asString();

    /**
     * Request to post message on user wall
     *
     * @param userId                   - wall owner, if null the authorized user's wall is used
     * @param message                  - message text
     * @param link                     - attachment linked with the message
     * @param socialNetworkAccessToken - access token of the authorized user
     * @return request holder
     */
    private static WSRequestHolder postOnTheWallByAccessTokenAndUserIdRequest(String userId, String message, String link, String socialNetworkAccessToken) {
        // The method name goes into the path and every argument goes into a query parameter;
        // callers send the holder with get().
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/wall.post");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        // The check runs after token and version are set, but before any request exists, so the
        // IllegalArgumentException surfaces synchronously in the calling share method rather than
        // as a failed Future. From the share methods the message is never null, because
        // String.format always returns a string.
        if (message == null && link == null) {
            throw new IllegalArgumentException("message and link are both null");
        }
        // Only non-null values are added, so null means the parameter is absent; an empty string
        // would still be sent as an empty owner_id.
        if (userId != null) {
            requestHolder = requestHolder.setQueryParameter("owner_id", userId);
        }
        if (message != null) {
            requestHolder = requestHolder.setQueryParameter("message", message);
        }
        if (link != null) {
            requestHolder = requestHolder.setQueryParameter("attachments", link);
        }
        return requestHolder;
    }

    /**
     * Request to get permissions Bit mask by authorized user access token
     *
     * @param socialNetworkAccessToken - access token of the authorized user
     * @return request holder
     */
    private static WSRequestHolder permissionBitMaskByAccessToken(String socialNetworkAccessToken) {
        // Needs only the token and version; the answer is the granted-rights mask that
        // checkPermissionsStatusByAccessToken compares against the required mask.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/account.getAppPermissions");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        return requestHolder;
    }

    /**
     * Request to get comments for specified posts (at most 25 posts are used)
     *
     * @param ownerId                  - Post owner if ownerId is null authorized user  will be taken
     * @param socialNetworkAccessToken - access token of the authorized user
     * @param postIds                  - list of posts id
     * @return request holder
     */
    private static WSRequestHolder fetchCommentsRelatedtoPostByAccessTokenAndListOfPostIdRequest(String ownerId, String socialNetworkAccessToken, List<Integer> postIds) {
        // Builds one execute request whose code parameter is a script returning an array of
        // wall.getComments results, one per post id in list order, so many posts cost a single
        // HTTP round trip.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/execute");
        // Caps the number of calls at 25. With 30 ids only the first 25 are queried, and both
        // comment fetch methods recompute the same cap to check the response length, so the two
        // must change together.
        int maxSize = (postIds.size() <= 25) ? postIds.size() : 25;
        StringBuilder codeParam = new StringBuilder("return [");
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) {
                codeParam.append(",");
            }
            // ownerId passes through JSONObject.quote, so it is embedded as an escaped string
            // literal inside the script. A null or empty ownerId leaves owner_id out of every
            // call. Post ids are Integers printed with toString, so they need no quoting.
            if (ownerId != null && !ownerId.isEmpty()) {
                codeParam.append("API.wall.getComments({\"owner_id\":" + JSONObject.quote(ownerId) + ",\"post_id\":" + postIds.get(i).toString() + ",\"need_likes\":1})");
            } else {
                codeParam.append("API.wall.getComments({\"post_id\":" + postIds.get(i).toString() + ",\"need_likes\":1})");
            }
        }
        // The comma goes before every call except the first, so there is no trailing comma to
        // strip. For ids 7 and 9 and no owner the script reads: return
        // [API.wall.getComments({"post_id":7,"need_likes":1}),API.wall.getComments({"post_id":9,"need_likes":1})];
        codeParam.append("];");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        requestHolder = requestHolder.setQueryParameter("code", codeParam.toString());
        return requestHolder;
    }

    /**
     * Request to post message on specified users wall
     *
     * @param userIds                  - wall owners, at most 24 are used
     * @param socialNetworkAccessToken - access token of the authorized user
     * @param message                  - message text
     * @param link                     - url link
     * @return request holder
     */
    private static WSRequestHolder postOnUsersWallByAccessTokenAndUserIdsArrayRequest(String[] userIds, String socialNetworkAccessToken, String message, String link) {
        // Same execute approach as the comment request, but every call is a wall.post to a
        // different owner, carrying the same message and attachment.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/execute");
        StringBuilder codeParam = new StringBuilder("return [");
        // The break at index 24 allows at most 24 calls. With 30 ids, the entries at positions 24
        // to 29 get no post, and nothing in the response handling reports that.
        for (int i = 0; i < userIds.length; i++) {
            if (i == 24) break;
            // Owner id, message and link all pass through JSONObject.quote, so quotes or
            // backslashes in the formatted message are escaped and cannot close the script's
            // string literal early.
            codeParam.append("API.wall.post({\"owner_id\":" + JSONObject.quote(userIds[i]) + ", \"message\":" + JSONObject.quote(message) + ", \"attachments\":" + JSONObject.quote(link) + "})");
            codeParam.append(",");
        }
        String asString = codeParam.toString();
        // The comma appended after the last call is always the last character of the script, so
        // lastIndexOf finds that comma and not one inside a quoted message. With no user ids there
        // is no comma and the array stays empty.
        int lastIndexOfComma = asString.lastIndexOf(',');
        if (lastIndexOfComma != -1) {
            asString = asString.substring(0, lastIndexOfComma);
        }
        asString = asString.concat("];");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        requestHolder = requestHolder.setQueryParameter("code", asString);
        return requestHolder;
    }

    /**
     * Request to get profile, friends, subscribers and posts of the specified or the authorized user
     *
     * @param userId                   - user for whom will be taken friends, subscribers and posts, if id is null authorized user  will be taken
     * @param socialNetworkAccessToken - access token of the authorized user
     * @return request holder
     */
    private static WSRequestHolder fetchUserProfileFriendsAndSubscriberByAccessTokenRequest(String userId, String socialNetworkAccessToken) {
        // Builds one execute script of thirteen calls in a fixed order: users.get, friends.get,
        // users.getFollowers, then ten wall.get pages. Both profile fetch methods read the
        // response by these positions and check for exactly 13 entries.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/execute");
        StringBuilder codeParam = new StringBuilder("return [");
        // With a user id, every call names that user, using the same quoted value built once up
        // front. Otherwise the calls carry no id. Both branches must keep the same thirteen calls
        // in the same order, because one parser serves both.
        if (userId != null && !userId.isEmpty()) {
            String quotedUserId = JSONObject.quote(userId);
            codeParam.append("API.users.get({\"user_ids\":" + quotedUserId + ",\"fields\":\"screen_name,sex," +
                    "photo_200_orig,rate,contacts,counters,bdate,relation\"})");
            codeParam.append(",");
            codeParam.append("API.friends.get({\"user_id\":" + quotedUserId + ",\"fields\":\"screen_name,sex," +
                    "photo_200_orig,rate,contacts,counters,bdate,relation\"})");
            codeParam.append(",");
            // Followers are asked for up to 1000 at once, and with the photo field rather than
            // photo_200_orig used for the user and friends lists.
            codeParam.append("API.users.getFollowers({\"user_id\":" + quotedUserId +
                    ",\"fields\":\"screen_name,sex,photo,rate,contacts,counters,bdate,relation\",\"count\":1000})");
            codeParam.append(",");
            // Ten pages of 100 owner-written posts at offsets 0, 100, … 900 reach at most the
            // newest 1000 posts; anything older is never fetched.
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":0, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":100, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":200, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":300, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":400, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":500, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":600, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":700, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":800, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"owner_id\":" + quotedUserId + ",\"filter\":\"owner\",\"offset\":900, \"count\":100})");
        } else {
            // Without an id, the same calls are made with no user or owner parameter, so each
            // applies to the token owner.
            codeParam.append("API.users.get({\"fields\":\"screen_name," +
                    "sex,photo_200_orig,rate,contacts,counters,bdate,relation\"})");
            codeParam.append(",");
            codeParam.append("API.friends.get({\"fields\":\"screen_name," +
                    "sex,photo_200_orig,rate,contacts,counters,bdate,relation\"})");
            codeParam.append(",");
            codeParam.append("API.users.getFollowers({\"fields\":\"screen_name," +
                    "sex,photo,rate,contacts,counters,bdate,relation\",\"count\":1000})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":0, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":100, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":200, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":300, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":400, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":500, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":600, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":700, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":800, \"count\":100})");
            codeParam.append(",");
            codeParam.append("API.wall.get({\"filter\":\"owner\",\"offset\":900, \"count\":100})");
        }
        codeParam.append("];");
        // The whole script travels as the code query parameter of a GET, next to the token and
        // version.
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        requestHolder = requestHolder.setQueryParameter("code", codeParam.toString());
        return requestHolder;
    }

    /**
     * Fetches the token owner's profile, friends, followers and recent posts with one request. It
     * resolves to a map with keys me, friends, subscribers, posts and postsWithComments, whose
     * values are a UserProfile, two Sets of UserProfile, a Set of Post and a Set of Integer.
     */
    public Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken()");
        WSRequestHolder requestHolder = fetchUserProfileFriendsAndSubscriberByAccessTokenRequest(null, socialNetworkAccessToken);
        // getWrappedPromise exposes the Play promise as a Scala Future so it can be chained with
        // Akka's Mapper and Futures.
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        // flatMap runs on executionContext, and the callable is scheduled as a separate task on
        // the same context. Any exception thrown inside call() fails the Future returned to the
        // caller rather than being thrown here.
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final WS.Response response) {
                Callable<Map<String, Object>> callable = new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        int status = response.getStatus();
                        // Every non-200 status, including server errors, becomes
                        // ForbiddenException carrying the raw body; the body is not parsed as JSON
                        // in that case.
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            Map<String, Object> result = new HashMap<>();
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            // throwExceptionDependsOnError never returns normally, so the parsing
                            // below runs only for bodies without an error key.
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            int jsonRootArrayLength = jsonRootArray.length();
                            // Thirteen is the number of calls in the script: three profile lists
                            // plus ten wall pages. A shorter or longer array fails here with a
                            // clear ServiceException instead of an index error or silently ignored
                            // pages further down.
                            if (jsonRootArrayLength != 13) {
                                logger.error("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken() : error : Cannot parse Vkontakte response : Response length should be 13");
                                throw new ServiceException("Cannot parse Vkontakte response : Response length should be 13", token.getAccountId());
                            }
                            //Parse me
                            JSONArray me = jsonRootArray.getJSONArray(0);
                            // The first entry is an array of profiles. It is turned into a
                            // HashSet, copied to a list, and its first element is taken, which for
                            // a one-user answer is that user. An empty array makes get(0) throw
                            // IndexOutOfBoundsException, which is not a JSONException and so fails
                            // the Future without ServiceException wrapping.
                            UserProfile meProfile = Lists.newArrayList(parseJsonArrayToUserProfileSet(me, token)).get(0);
                            //Parse friends
                            JSONArray friendsArray = jsonRootArray.getJSONArray(1);
                            // Here a friends entry that is not an array raises JSONException and
                            // fails the whole fetch with ServiceException; the user-id variant
                            // tolerates it instead.
                            Set<UserProfile> friendsSet = parseJsonArrayToUserProfileSet(friendsArray, token);
                            //Parse subscribers
                            JSONObject subscribersObject = jsonRootArray.getJSONObject(2);
                            Set<UserProfile> subscribersSet = new HashSet<>();
                            if (subscribersObject.getInt("count") > 0) {
                                JSONArray subscribers = subscribersObject.getJSONArray("items");
                                subscribersSet = parseJsonArrayToUserProfileSet(subscribers, token);
                            }
                            result.put("me", meProfile);
                            result.put("friends", friendsSet);
                            result.put("subscribers", subscribersSet);

                            // Shared across all ten pages: parseJsonArrayToPostSet adds the id of
                            // each recent post whose comment count is above zero, and the finished
                            // set goes into the result as postsWithComments.
                            Set<Integer> postsWithComments = new HashSet<>();
                            Set<Post> allPosts = new HashSet<>();
                            // Cut-off for recent posts: a post's day must be strictly after today
                            // minus 90 days, so a post made exactly 90 days ago is dropped.
                            LocalDate longTimeAgo = LocalDate.now().minusDays(90);
                            // Positions 3 through 12 are the ten wall.get pages. allPosts is a
                            // set, so a post appearing on two pages is kept once when Post's
                            // equals and hashCode treat the two as equal.
                            for (int i = 3; i < 13; i++) {
                                JSONArray parseArray = jsonRootArray.getJSONArray(i);
                                Set<Post> postsSet = parseJsonArrayToPostSet(parseArray, longTimeAgo, postsWithComments, token);
                                allPosts.addAll(postsSet);
                            }
                            result.put("posts", allPosts);
                            result.put("postsWithComments", postsWithComments);
                            return result;
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                // Returning a Future from the Mapper is what lets flatMap flatten it, so the
                // caller sees one Future of the map.
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Same request shape and result map as the token-owner variant, but built for userId; the only
     * difference in parsing is that the friends entry may be unreadable without failing the call.
     */
    public Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessTokenAndUserId(String userId, String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchUserProfileFriendsSubscribersAndPostsByAccessTokenAndUserId()");
        WSRequestHolder requestHolder = fetchUserProfileFriendsAndSubscriberByAccessTokenRequest(userId, socialNetworkAccessToken);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final WS.Response response) {
                Callable<Map<String, Object>> callable = new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            Map<String, Object> result = new HashMap<>();
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            int jsonRootArrayLength = jsonRootArray.length();
                            // The 13-entry rule applies to another user's response too, because
                            // the script has the same thirteen calls.
                            if (jsonRootArrayLength != 13) {
                                logger.error("VkNetworkProvider : fetchUserProfileFriendsSubscribersAndPostsByAccessTokenAndUserId() : error : Cannot parse Vkontakte response : Response length should be 13");
                                throw new ServiceException("Cannot parse Vkontakte response : Response length should be 13", token.getAccountId());
                            }
                            //Parse me
                            JSONArray me = jsonRootArray.getJSONArray(0);
                            UserProfile meProfile = Lists.newArrayList(parseJsonArrayToUserProfileSet(me, token)).get(0);
                            //Parse friends
                            Set<UserProfile> friendsSet = new HashSet<>();
                            try {
                                // Reading position 1 as an array is the step allowed to fail; a
                                // JSONException leaves friendsSet as the empty set created above
                                // while the other entries are still parsed.
                                JSONArray friendsArray = jsonRootArray.getJSONArray(1);
                                friendsSet = parseJsonArrayToUserProfileSet(friendsArray, token);
                            } catch (JSONException je) {
                                //Friends are optional here, keep the set empty
                            }
                            //Parse subscribers
                            JSONObject subscribersObject = jsonRootArray.getJSONObject(2);
                            Set<UserProfile> subscribersSet = new HashSet<>();
                            if (subscribersObject.getInt("count") > 0) {
                                JSONArray subscribers = subscribersObject.getJSONArray("items");
                                subscribersSet = parseJsonArrayToUserProfileSet(subscribers, token);
                            }
                            result.put("me", meProfile);
                            result.put("friends", friendsSet);
                            result.put("subscribers", subscribersSet);

                            Set<Integer> postsWithComments = new HashSet<>();
                            Set<Post> allPosts = new HashSet<>();
                            // Same 90-day cut-off and same ten pages, at positions 3 to 12, as in
                            // the token-owner fetch.
                            LocalDate longTimeAgo = LocalDate.now().minusDays(90);
                            for (int i = 3; i < 13; i++) {
                                JSONArray parseArray = jsonRootArray.getJSONArray(i);
                                Set<Post> postsSet = parseJsonArrayToPostSet(parseArray, longTimeAgo, postsWithComments, token);
                                allPosts.addAll(postsSet);
                            }
                            result.put("posts", allPosts);
                            result.put("postsWithComments", postsWithComments);
                            return result;
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : fetchUserProfileFriendsSubscribersAndPostsByAccessTokenAndUserId() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Method reads Vkontakte response converts it from JSONArray to the Set of posts
     *
     * @param parseArray - Vkontakte response
     * @param longTimeAgo - posts not after this date are skipped
     * @param postsWithcommentsId - Set of posts identifiers, which contain comments
     * @param token - {@link Token} object
     * @return a set of {@link Post} objects
     */
    private static Set<Post> parseJsonArrayToPostSet(JSONArray parseArray, LocalDate longTimeAgo, Set<Integer> postsWithcommentsId, Token token) throws JSONException {
        // Parsing starts at index 1, so element 0 of each page is never read as a post; a page of
        // length 0 or 1 yields an empty set without touching postsWithcommentsId.
        Set<Post> result = new HashSet<>();
        if (parseArray.length() > 1) {
            for (int j = 1; j < parseArray.length(); j++) {
                JSONObject childJSONObject = parseArray.getJSONObject(j);
                // date is in seconds. Multiplying by 1000 gives the milliseconds LocalDate
                // expects; for example 1500000000 becomes 1500000000000. The resulting day is
                // taken in the JVM default time zone.
                Long unixTime = childJSONObject.getLong("date");
                long millisecTime = unixTime * 1000L;
                LocalDate postTime = new LocalDate(millisecTime);
                // Posts on or before the cut-off day are skipped completely: they are neither
                // added to the result nor recorded as having comments.
                if (postTime.isAfter(longTimeAgo)) {
                    int postId = childJSONObject.getInt("id");
                    // Every recent post must carry a comments object with a count; if either is
                    // missing, JSONException aborts the whole fetch.
                    JSONObject comments = childJSONObject.getJSONObject("comments");
                    int commentsCount = comments.getInt("count");
                    // postsWithcommentsId belongs to the caller and is changed in place; only
                    // posts with a positive comment count are added, and since it is a set, a
                    // repeated id is stored once.
                    if (commentsCount > 0) {
                        postsWithcommentsId.add(postId);
                    }
                    // The whole post object is handed to PostHelper as JSON text, so which fields
                    // end up in the Post is decided there.
                    Post post = PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                    result.add(post);
                }
            }
        }
        return result;
    }

    /**
     * Method reads Vkontakte response and converts it from JSONArray to the Set of userProfiles
     *
     * @param jsonArray   - JSONArray with userProfile JSonObjects
     * @param token - parent Token object
     * @return a set of {@link UserProfile} objects
     */
    private static Set<UserProfile> parseJsonArrayToUserProfileSet(JSONArray jsonArray, Token token) throws JSONException {
        // Every element from index 0 becomes a profile through UserProfileHelper, unlike the post
        // and comment arrays, which skip index 0. Results go into a HashSet, so order is lost and
        // profiles that are equal by UserProfile's equals and hashCode collapse into one.
        Set<UserProfile> result = new HashSet<>();
        for (int j = 0; j < jsonArray.length(); j++) {
            UserProfile userProfile = UserProfileHelper.constructUserProfile(jsonArray.getString(j), SocialNetworks.Vkontakte, token);
            result.add(userProfile);
        }
        return result;
    }

    /**
     * Fetches comments for up to 25 of the token owner's posts in one execute call. It resolves to
     * a list with one comment set per queried id, in the order of postIds.
     */
    public Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessToken(List<Integer> postIds, String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken()");
        // Empty input returns an already completed Future holding a list with one empty set, not
        // an empty list, so index 0 exists in both cases; no request is sent.
        if (postIds.isEmpty()) {
            Set<Comment> set = new HashSet<>();
            List<Set<Comment>> list = new ArrayList<>();
            list.add(set);
            return Futures.successful(list);
        }
        // null as owner keeps owner_id out of every getComments call in the script.
        WSRequestHolder requestHolder = fetchCommentsRelatedtoPostByAccessTokenAndListOfPostIdRequest(null, socialNetworkAccessToken, postIds);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<List<Set<Comment>>>>() {
            @Override
            public Future<List<Set<Comment>>> apply(final WS.Response response) {
                Callable<List<Set<Comment>>> callable = new Callable<List<Set<Comment>>>() {
                    @Override
                    public List<Set<Comment>> call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            // Same cap as the request builder, so the response must hold exactly
                            // min(postIds.size(), 25) entries: 3 for 3 ids, 25 for 40 ids. Any
                            // other length is treated as unparseable.
                            int maxSize = (postIds.size() <= 25) ? postIds.size() : 25;
                            if (jsonRootArray.length() != maxSize) {
                                logger.error("VkNetworkProvider : response : " + response.getBody());
                                logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken() : error : Cannot parse Vkontakte response : Response length should be the same like postIds");
                                throw new ServiceException("Cannot parse Vkontakte response : Cannot parse Vkontakte response : Response length should be the same like postIds", token.getAccountId());
                            } else {
                                // Position i of the result matches postIds.get(i), because the
                                // script issued the calls in list order.
                                List<Set<Comment>> result = new ArrayList<>();
                                for (int i = 0; i < jsonRootArray.length(); i++) {
                                    Set<Comment> commentSet = new HashSet<>();
                                    JSONArray childArray = jsonRootArray.getJSONArray(i);
                                    // In each per-post array, element 0 is not read as a comment;
                                    // comments start at index 1, so an array of length 1 gives an
                                    // empty set for that post.
                                    for (int j = 1; j < childArray.length(); j++) {
                                        // Each comment is passed as text from getString, and equal
                                        // comments collapse in the HashSet.
                                        Comment comment = CommentHelper.constructComment(childArray.getString(j), SocialNetworks.Vkontakte, token);
                                        commentSet.add(comment);
                                    }
                                    result.add(commentSet);
                                }
                                return result;
                            }
                        } catch (JSONException je) {
                            // Logs the raw body and the parser message before rethrowing as
                            // ServiceException, which helps when the response had the right length
                            // but an unexpected element shape.
                            logger.error("VkNetworkProvider : response : " + response.getBody());
                            logger.error("Error : " + je.getMessage());
                            logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Same as fetchCommentsRelatedToPostsByIdsAndAccessToken, but userId is passed as the owner of
     * the posts; a null or empty userId produces exactly the request that method sends.
     */
    public Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessTokenAndUserId(String userId, List<Integer> postIds, String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessTokenAndUserId()");
        if (postIds.isEmpty()) {
            Set<Comment> set = new HashSet<>();
            List<Set<Comment>> list = new ArrayList<>();
            list.add(set);
            return Futures.successful(list);
        }
        WSRequestHolder requestHolder = fetchCommentsRelatedtoPostByAccessTokenAndListOfPostIdRequest(userId, socialNetworkAccessToken, postIds);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<List<Set<Comment>>>>() {
            @Override
            public Future<List<Set<Comment>>> apply(final WS.Response response) {
                Callable<List<Set<Comment>>> callable = new Callable<List<Set<Comment>>>() {
                    @Override
                    public List<Set<Comment>> call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            // The length check and the per-post parsing match the token-owner
                            // variant exactly, so both must follow any change to the 25-call cap.
                            int maxSize = (postIds.size() <= 25) ? postIds.size() : 25;
                            if (jsonRootArray.length() != maxSize) {
                                logger.error("VkNetworkProvider : response : " + response.getBody());
                                logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessTokenAndUserId() : error : Cannot parse Vkontakte response : Response length should be the same like postIds");
                                throw new ServiceException("Cannot parse Vkontakte response : Cannot parse Vkontakte response : Response length should be the same like postIds", token.getAccountId());
                            } else {
                                List<Set<Comment>> result = new ArrayList<>();
                                for (int i = 0; i < jsonRootArray.length(); i++) {
                                    Set<Comment> commentSet = new HashSet<>();
                                    JSONArray childArray = jsonRootArray.getJSONArray(i);
                                    for (int j = 1; j < childArray.length(); j++) {
                                        Comment comment = CommentHelper.constructComment(childArray.getString(j), SocialNetworks.Vkontakte, token);
                                        commentSet.add(comment);
                                    }
                                    result.add(commentSet);
                                }
                                return result;
                            }
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : response : " + response.getBody());
                            logger.error("Error : " + je.getMessage());
                            logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessTokenAndUserId() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Request to get information about users by user id's
     *
     * @param socialNetworkAccessToken - access token of the authorized user
     * @param userIds                  - user id list, if null or empty the authorized user is taken
     * @return request holder
     */
    private static WSRequestHolder usersGetRequest(String socialNetworkAccessToken, List<String> userIds) {
        // Calls users.get directly rather than through execute, so the response array holds one
        // object per requested user.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/users.get");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        // The field list depends on the number of ids. No ids or one id ask for counters too,
        // while two or more ids leave counters out. With no ids, uids is not sent at all.
        if (userIds == null || userIds.isEmpty()) {
            requestHolder = requestHolder.setQueryParameter("fields", "sex,photo_200_orig,rate,counters,bdate,relation");
        } else {
            if (userIds.size() == 1) {
                requestHolder = requestHolder.setQueryParameter("fields", "sex,photo_200_orig,rate,counters,bdate,relation");
                requestHolder = requestHolder.setQueryParameter("uids", userIds.get(0));
            } else {
                // Joins the ids with commas into one uids value; for example, ids 1, 2 and 3 give
                // "1,2,3".
                StringBuilder userIdString = new StringBuilder();
                for (int i = 0; i < userIds.size(); i++) {
                    if (i > 0) {
                        userIdString.append(",");
                    }
                    userIdString.append(userIds.get(i));
                }
                requestHolder = requestHolder.setQueryParameter("fields", "sex,photo_200_orig,rate,bdate,relation");
                requestHolder = requestHolder.setQueryParameter("uids", userIdString.toString());
            }
        }
        return requestHolder;
    }

    /**
     * Request to get posts from a user wall
     *
     * @param socialNetworkAccessToken - access token of the authorized user
     * @param offset                   - offset from start
     * @param count                    - count of posts
     * @param ownerId                  - owner id
     * @return request holder
     */
    private static WSRequestHolder wallGetRequest(String socialNetworkAccessToken, int offset, int count, String ownerId) {
        // Requests a single wall.get page restricted to the owner's own posts; unlike the execute
        // script, offset, count and owner_id are only sent when given.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/wall.get");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        requestHolder = requestHolder.setQueryParameter("filter", "owner");
        // Zero means the parameter is not sent, so an offset or count of 0 falls back to whatever
        // the API applies when it is absent.
        if (offset != 0) {
            requestHolder = requestHolder.setQueryParameter("offset", Integer.toString(offset));
        }
        if (count != 0) {
            requestHolder = requestHolder.setQueryParameter("count", Integer.toString(count));
        }
        // A null ownerId leaves owner_id out of the request.
        if (ownerId != null) {
            requestHolder = requestHolder.setQueryParameter("owner_id", ownerId);
        }
        return requestHolder;
    }

    /**
     * Request to get comments for one post
     *
     * @param postId                   - post id
     * @param socialNetworkAccessToken - access token of the authorized user
     * @param offset                   - offset from start
     * @param count                    - comments count
     * @return request holder
     */
    private static WSRequestHolder wallGetCommentsRequest(int postId, String socialNetworkAccessToken, int offset, int count) {
        // Requests comments of one post with like data. No owner_id is set here, so post_id alone
        // identifies the post.
        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/wall.getComments");
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder = requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);
        requestHolder = requestHolder.setQueryParameter("v", VKONTAKTE_API_VERSION);
        requestHolder = requestHolder.setQueryParameter("post_id", Integer.toString(postId));
        requestHolder = requestHolder.setQueryParameter("need_likes", "1");
        // As in wallGetRequest, a zero offset or count is omitted rather than sent as 0.
        if (offset != 0) {
            requestHolder = requestHolder.setQueryParameter("offset", Integer.toString(offset));
        }
        if (count != 0) {
            requestHolder = requestHolder.setQueryParameter("count", Integer.toString(count));
        }
        return requestHolder;
    }

    /**
     * Reads the token owner's profile with a plain users.get request and resolves to that single
     * profile.
     */
    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchUserProfileByAccessToken()");
        WSRequestHolder requestHolder = usersGetRequest(socialNetworkAccessToken, null);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<UserProfile>>() {
            @Override
            public Future<UserProfile> apply(final WS.Response response) {
                Callable<UserProfile> callable = new Callable<UserProfile>() {
                    @Override
                    public UserProfile call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            List<UserProfile> userProfiles = new ArrayList<>();
                            for (int i = 0; i < jsonRootArray.length(); i++) {
                                // Each element is read as an object and passed to
                                // UserProfileHelper as its JSON text.
                                JSONObject childJSONObject = jsonRootArray.getJSONObject(i);
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                                userProfiles.add(userProfile);
                            }
                            // Exactly one profile is accepted; an empty array or several entries
                            // both become ServiceException, so the Future only ever yields one
                            // profile.
                            if (userProfiles.isEmpty() || userProfiles.size() != 1) {
                                logger.error("VkNetworkProvider : fetchUserProfileByAccessToken() : error : Cannot parse Vkontakte response");
                                throw new ServiceException("Cannot parse Vkontakte response", token.getAccountId());
                            }
                            return userProfiles.get(0);
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : fetchUserProfileByAccessToken() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                // Parsing runs as its own task on the shared context, the same pattern used by
                // every fetch in this class.
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Always throws: SessionHasExpiredException for error code 5,
     * ServiceException if the "error" object cannot be read,
     * otherwise SocialNetworkException with the whole response
     *
     * @param jsonRoot - json for parsing
     * @param token - token object
     */
    private void throwExceptionDependsOnError(JSONObject jsonRoot, Token token) {
        // Callers invoke this inside their own try blocks. A JSONException while reading the error
        // object is converted to ServiceException here, so the caller's JSON catch block does not
        // relabel it.
        try {
            final JSONObject jsonErrorObject = jsonRoot.getJSONObject("error");
            if (jsonErrorObject.has("error_code")) {
                int errorCode = jsonErrorObject.getInt("error_code");
                // Only code 5 gets its own exception. Any other code, or an error object without
                // error_code, leaves the try block and reaches the generic throw at the end.
                switch (errorCode) {
                    case 5:
                        logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Session has expired");
                        // error_msg is read while building the exception; if it is absent, the
                        // JSONException path produces ServiceException instead of
                        // SessionHasExpiredException.
                        throw new SessionHasExpiredException(jsonErrorObject.getString("error_msg"), token.getAccountId());
                }
            }
        } catch (JSONException je) {
            logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Cannot parse Vkontakte response");
            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
        }
        logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Vkontakte request returned response in wrong format");
        // The message carries the whole response JSON, so the original error code and text stay
        // visible for any code other than 5.
        throw new SocialNetworkException("Vkontakte request returned response in wrong format : " + jsonRoot.toString(), token.getAccountId());
    }

    /**
     * Same flow as fetchUserProfileByAccessToken, but the request names userId, so the single
     * profile returned is that user's.
     */
    @Override
    public Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, final Token token) {
        logger.info("VkNetworkProvider : fetchUserProfileByUserId()");
        // Wrapping the one id in a list selects usersGetRequest's single-id branch, which also
        // requests counters and sends the id as uids.
        WSRequestHolder requestHolder = usersGetRequest(socialNetworkAccessToken, Lists.newArrayList(userId));
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<UserProfile>>() {
            @Override
            public Future<UserProfile> apply(final WS.Response response) {
                Callable<UserProfile> callable = new Callable<UserProfile>() {
                    @Override
                    public UserProfile call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            JSONArray jsonRootArray = jsonRoot.getJSONArray("response");
                            List<UserProfile> userProfiles = new ArrayList<>();
                            for (int i = 0; i < jsonRootArray.length(); i++) {
                                JSONObject childJSONObject = jsonRootArray.getJSONObject(i);
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                                userProfiles.add(userProfile);
                            }
                            if (userProfiles.isEmpty() || userProfiles.size() != 1) {
                                logger.error("VkNetworkProvider : fetchUserProfileByUserId() : error : Cannot parse Vkontakte response");
                                throw new ServiceException("Cannot parse Vkontakte response", token.getAccountId());
                            }
                            return userProfiles.get(0);
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : fetchUserProfileByUserId() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Posts the event's localized message and link on the token owner's wall. It resolves to null
     * once the API answers without an error key; nothing else in the body is inspected.
     */
    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, final Token token) {
        logger.info("VkNetworkProvider : shareOnOwnWall()");
        String message = "";
        MessageCollection messageEnum = MessageCollection.findByEventCode(eventCode);
        // The locale must match an enum constant name exactly, including case. Any other locale
        // leaves the message empty, but the link is still posted.
        if (locale.equals(LocaleCollection.en.name())) {
            message = messageEnum.getMessage_en();
        } else if (locale.equals(LocaleCollection.ru.name())) {
            message = messageEnum.getMessage_ru();
        }
        // The template gets the score as a string and then the rank. For example, a template "%s
        // points, rank %s" with scores 120 and rank gold gives "120 points, rank gold". An empty
        // template stays empty, because String.format ignores unused arguments.
        message = String.format(message, Integer.toString(scores), rank);
        String link = messageEnum.getVkUrl();
        // null as the owner id keeps owner_id out of the request.
        WSRequestHolder requestHolder = postOnTheWallByAccessTokenAndUserIdRequest(null, message, link, socialNetworkAccessToken);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Void>>() {
            @Override
            public Future<Void> apply(final WS.Response response) {
                Callable<Void> callable = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            // Void results are represented by null; a successful Future therefore
                            // carries no data.
                            return null;
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : shareOnOwnWall() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Single-friend variant: it matches shareOnOwnWall except that userId is sent as owner_id, so
     * the post goes to that user's wall.
     */
    @Override
    public Future<Void> shareOnFriendsWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, String userId, final Token token) {
        logger.info("VkNetworkProvider : shareOnFriendsWall()");
        String message = "";
        MessageCollection messageEnum = MessageCollection.findByEventCode(eventCode);
        // The same exact-match locale rule as in shareOnOwnWall applies, so an unmatched locale
        // posts only the link.
        if (locale.equals(LocaleCollection.en.name())) {
            message = messageEnum.getMessage_en();
        } else if (locale.equals(LocaleCollection.ru.name())) {
            message = messageEnum.getMessage_ru();
        }
        message = String.format(message, Integer.toString(scores), rank);
        String link = messageEnum.getVkUrl();
        WSRequestHolder requestHolder = postOnTheWallByAccessTokenAndUserIdRequest(userId, message, link, socialNetworkAccessToken);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Void>>() {
            @Override
            public Future<Void> apply(final WS.Response response) {
                Callable<Void> callable = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            return null;
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : shareOnFriendsWall() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Array variant: one execute request posting the same message and link to at most 24 walls.
     * Success means only that the response has no error key, not that each individual post went
     * through.
     */
    @Override
    public Future<Void> shareOnFriendsWall(String eventCode, String locale, String socialNetworkAccessToken, String rank, int scores, String[] userIds, final Token token) {
        logger.info("VkNetworkProvider : shareOnFriendsWall()");
        String message = "";
        MessageCollection messageEnum = MessageCollection.findByEventCode(eventCode);
        if (locale.equals(LocaleCollection.en.name())) {
            message = messageEnum.getMessage_en();
        } else if (locale.equals(LocaleCollection.ru.name())) {
            message = messageEnum.getMessage_ru();
        }
        // The message is formatted once and reused unchanged for every wall in the script.
        message = String.format(message, Integer.toString(scores), rank);
        String link = messageEnum.getVkUrl();
        WSRequestHolder requestHolder = postOnUsersWallByAccessTokenAndUserIdsArrayRequest(userIds, socialNetworkAccessToken, message, link);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Void>>() {
            @Override
            public Future<Void> apply(final WS.Response response) {
                Callable<Void> callable = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            return null;
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : shareOnFriendsWall() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Asks for the token's granted-rights mask and answers every requested permission name with
     * the same boolean, because only the combined required mask is tested.
     */
    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, final List<String> permissions, final Token token) {
        logger.info("VkNetworkProvider : checkPermissionsStatusByAccessToken()");
        WSRequestHolder requestHolder = permissionBitMaskByAccessToken(socialNetworkAccessToken);
        Future<WS.Response> responsePromise = requestHolder.get().getWrappedPromise();
        return responsePromise.flatMap(new Mapper<WS.Response, Future<Map<String, Boolean>>>() {
            @Override
            public Future<Map<String, Boolean>> apply(final WS.Response response) {
                Callable<Map<String, Boolean>> callable = new Callable<Map<String, Boolean>>() {
                    @Override
                    public Map<String, Boolean> call() throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(), token.getAccountId());
                        }
                        try {
                            JSONObject jsonRoot = new JSONObject(response.getBody());
                            if (jsonRoot.has("error")) {
                                throwExceptionDependsOnError(jsonRoot, token);
                            }
                            // The response value is read as a string and parsed to long below. A
                            // non-numeric value throws NumberFormatException, which the
                            // JSONException catch does not handle, so the Future fails with it
                            // directly.
                            String bitMask = jsonRoot.getString("response");
                            // The returned mask must hold every bit of the required mask; extra
                            // rights do not matter. A token missing any required right has every
                            // permission reported false.
                            long requiredMask = Long.parseLong(SocialNetworkPermissions.VK_REQUIRED_PREMISSION_BIT_MASK.asString());
                            // Example: with a required mask of 6 and a returned mask of 14, 14 & 6
                            // = 6, so every permission is true. With a returned mask of 4, 4 & 6 =
                            // 4, so every permission is false.
                            if ((Long.parseLong(bitMask) & requiredMask) == requiredMask) {
                                // An empty permissions list yields an empty map either way, and
                                // repeated names collapse to one key.
                                Map<String, Boolean> map = new HashMap<>();
                                for (String eachPermission : permissions) {
                                    map.put(eachPermission, true);
                                }
                                return map;
                            } else {
                                Map<String, Boolean> map = new HashMap<>();
                                for (String eachPermission : permissions) {
                                    map.put(eachPermission, false);
                                }
                                return map;
                            }
                        } catch (JSONException je) {
                            logger.error("VkNetworkProvider : checkPermissionsStatusByAccessToken() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", je, token.getAccountId());
                        }
                    }
                };
                return Futures.future(callable, executionContext);
            }
        }
                , executionContext);
    }

    /**
     * Not supported for this network: it throws IllegalStateException at call time instead of
     * returning a failed Future, so callers see the exception synchronously.
     */
    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * The interface declares a plain Set here, but like its neighbours this method only throws
     * IllegalStateException.
     */
    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * The friends lists are only available through the combined profile fetches above; this direct
     * form throws IllegalStateException.
     */
    @Override
    public Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * Token extension also throws IllegalStateException, so no result map is ever produced for
     * this network.
     */
    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, Token token) {
        throw new IllegalStateException("Not implemented");
    }

    /**
     * Each deprecated synchronous method from here to the end of the class throws
     * IllegalStateException before doing any work.
     */
    @Deprecated
    @Override
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception {
        throw new IllegalStateException("Not implemented");
    }
}
