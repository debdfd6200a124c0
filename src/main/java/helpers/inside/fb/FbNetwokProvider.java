/*
 * Fetches Facebook data (permission flags, likes, profiles, posts with their comments,
 * subscribers, friends), exchanges a short-lived access token for a longer-lived one, and posts a
 * message to the user's own feed. Most calls build an FQL or Graph URL, send it with Play WS, and
 * use flatMap to run a Callable that parses the response on the shared static executionContext. A
 * non-200 status goes to throwExceptionDependsOnError, which turns the Facebook error body into a
 * typed exception that fails the Future. Each *Sync variant blocks on its Future for at most 15
 * seconds.
 */
package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import constants.FbConstants;
import constants.LocaleCollection;
import constants.MessageCollection;
import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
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
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.api.libs.ws.Response;
import play.api.libs.ws.WS;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Implements NetworkProvider for Facebook. The public fetch, extend and share methods each return
 * a Scala Future, and each *Sync twin waits on that Future with Await.result.
 */
public class FbNetwokProvider implements NetworkProvider {

	/**
	 * One logger shared by all instances. Each public call logs its method name at info level, and
	 * each failure path logs at error level before throwing.
	 */
	private static final Logger logger = LoggerFactory.getLogger(FbNetwokProvider.class);
	/**
	 * Prefix for every FQL call: scheme, "://", the Graph host, then "/fql?".
	 * createFullRequestWithFql appends the q and access_token parameters to it.
	 */
	private static final String BASE_REQUEST = FbConstants.HTTPS_SCHEMA.asString() 
			+ "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql?";
	/**
	 * Singleton slot that getInstance reads. It is returned only when it is non-null.
	 */
	private static FbNetwokProvider INSTANCE;
	
	/**
	 * Static, so every instance and every Callable here runs on the context that was passed to the
	 * constructor most recently.
	 */
	private static ExecutionContext executionContext;
	
	/**
	 * Graph field list requested for subscriber profiles, which
	 * UserProfileHelper.constructUserSubscriberProfile parses.
	 */
	private static final String FACEBOOK_USER_PROFILE_FIELDS = "id,name,locale,gender,email,picture";

	/**
	 * Returns INSTANCE when it is set. Otherwise it builds a new provider, and that constructor
	 * replaces the shared executionContext with this context.
	 */
	public static FbNetwokProvider getInstance(ExecutionContext context) {
		if (INSTANCE == null) {
			return new FbNetwokProvider(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private FbNetwokProvider(ExecutionContext context) {
		executionContext = context;
	}

	/**
	 * Creates FQL query to fetch the status of the given permissions for the current user
	 * @param permissions - permission names to select from the permissions table
	 */
	private static String fqlQueryFetchPermissionsStatus(List<String> permissions) {
		// Joins the names with a comma after each one. For ["email","publish_actions"] this gives
		// "email,publish_actions,", and the trailing comma is removed next.
		StringBuilder permissionStringBuilder = new StringBuilder();
		for(String eachPermission : permissions)
		{
			permissionStringBuilder.append(eachPermission).append(",");
		}
		// The list must not be empty. With no names, lastIndexOf returns -1 and deleteCharAt(-1)
		// throws StringIndexOutOfBoundsException.
		int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");
		String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();
		// The '+' signs stand for spaces in the URL query. The example above becomes
		// "SELECT+email,publish_actions+from+permissions+where+uid=me()", which returns one row
		// with a column per permission.
		return "SELECT+"+permissionString+"+from+permissions+where+uid=me()";
	}
	
	/**
	 * Creates FQL query to fetch all user likes
	 */
	private static String fqlQueryFetchAllLikesByAccessToken() {
		// Returns at most 500 liked object ids. fetchUserAllUserLikesByAccessToken keeps only the
		// object_id column.
		return "SELECT+object_id+FROM+like+WHERE+user_id=me()+LIMIT+500";
	}
	
	/**
	 * Creates FQL query to fetch user profile by ACCESS TOKEN
	 */
	private static String fqlQueryFetchUserProfileByAccessToken() {
		// me() resolves to the owner of the access token, so the query returns exactly one row
		// when the token is valid.
		return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count,+birthday_date,+relationship_status+FROM+user+WHERE+uid=me()";
	}
	
	/**
	 * Creates FQL query to fetch user profile by USER FACEBOOK ID
	 */
	private static String fqlQueryFetchUserProfileByUserId(String userId) {
		// userId is inserted unquoted after "uid=", so it must be the numeric Facebook id.
		return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count,+birthday_date,+relationship_status+FROM+user+WHERE+uid="+userId;
	}
	
	/**
	 * Creates FQL query to fetch all user friends by ACCESS TOKEN (500 friends limit per query)
	 */
	private static String fqlQueryFetchAllFriendsLimitBy500ByAccessToken(Integer offset) {
		// A null or zero offset leaves out the OFFSET clause. Offset 500 appends "+OFFSET+500", so
		// that query selects friends 501 to 1000 of the friend table.
		if (offset == null || offset == 0)
			return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count,+birthday_date,+relationship_status+FROM+user+WHERE+uid+IN+(SELECT+uid2+FROM+friend+WHERE+uid1=me()+LIMIT+500)";
		else 
			return "SELECT+uid,+name,+locale,+email,+pic_big,+sex,+friend_count,+birthday_date,+relationship_status+FROM+user+WHERE+uid+IN+(SELECT+uid2+FROM+friend+WHERE+uid1=me()+LIMIT+500+OFFSET+"+offset+")";
	}
	
	/**
	 * Creates FQL query to fetch all comments on the user's OWN posts created in the last allAfterDaysAgo days
	 */
	private static String fqlQueryFetchAllCommentsFromOwnWall(int allAfterDaysAgo) {
		// Cutoff for the time window. With 90 days, posts created more than 90 days before now are
		// excluded.
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		// FQL created_time is in Unix seconds, so the Joda milliseconds are divided by 1000 with
		// integer division.
		long unixTimeInSeconds = cutoff.getMillis() / 1000;
		
		// Inner query: ids of posts that the user both received (source_id) and wrote (actor_id)
		// after the cutoff, capped at 500. "%3E" is the URL-encoded '>'.
		String postsId = "SELECT+post_id+FROM+stream+WHERE+source_id=me()+AND+actor_id=me()+AND+created_time+%3E+" + unixTimeInSeconds + "+LIMIT+500";
		// Outer query: every comment whose post_id is among those posts. The comments are grouped
		// per post later by CommentHelper.parseComments.
		return "SELECT+id,+post_id,+text,+time,+fromid,+likes+FROM+comment+WHERE+post_id+IN+(" + postsId + ")";
	}
	
	/**
	 * Creates FQL query to fetch all comments on the friend's own posts created in the last allAfterDaysAgo days
	 */
	private static String fqlQueryFetchAllCommentsFromFriendsWall(String friendFacebookId, int allAfterDaysAgo) {
		// Same cutoff as the own-wall variant, computed from the current time when the query
		// string is built.
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = cutoff.getMillis() / 1000;
		
		// Same inner post selection as the own-wall query, but with the friend's id in place of
		// me() for both source and actor.
		String postsId = "SELECT+post_id+FROM+stream+WHERE+source_id="+friendFacebookId+"+AND+actor_id="+friendFacebookId+"+AND+created_time+%3E+" + unixTimeInSeconds + "+LIMIT+500";
		return "SELECT+id,+post_id,+text,+time,+fromid,+likes+FROM+comment+WHERE+post_id+IN+(" + postsId + ")";
	}
	
	/**
	 * Creates FQL query to fetch all POSTS from user OWN wall	
	 * The limit is 500 entries
	 */
	private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo) {
		// Seconds-based cutoff, computed the same way as in the comment queries, so both requests
		// cover the same window.
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = cutoff.getMillis() / 1000;
		
		// Selects the post fields that PostHelper.constructPost reads, including like and comment
		// counts. It is limited to 500 posts the user wrote on their own wall after the cutoff.
		return "SELECT+post_id,+message,+likes.count,+comment_info.comment_count,+type,+attribution+FROM+stream+" +
				"WHERE+source_id=me()+AND+type+AND+actor_id=me()+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
	}
	
	/**
	 * Creates FQL query to fetch all POSTS from friend's WALL	
	 * The query returns result friend's posts.
	 * The limit is 500 entries
	 */
	private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int allAfterDaysAgo) {
		DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
		long unixTimeInSeconds = cutoff.getMillis() / 1000;
		
		// The friend's id replaces me() in both the source_id and actor_id conditions, so only
		// posts the friend wrote on their own wall match.
		return "SELECT+post_id,+message,+likes.count,+comment_info.comment_count,+type,+attribution+FROM+stream+" +
				"WHERE+source_id="+friendFacebookId+"+AND+type+AND+actor_id="+friendFacebookId+"+AND+created_time+%3E+"+unixTimeInSeconds+"+LIMIT+500";
	}
	
	/**
	 * Creates full URL to send GET request to Facebook
	 * @param socialNetworkAccessToken - Facebook access token
	 * @param fqlRequest - FQL query
	 * @return full URL
	 */
	private static String createFullRequestWithFql(String socialNetworkAccessToken, String fqlRequest) {
		// Builds BASE_REQUEST + "q=" + query + "&access_token=" + token. The query is appended as
		// it is, so it must already be URL-safe, which is why the builders use '+' and "%3E".
		StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
		queryBuilder.append("q=");
		queryBuilder.append(fqlRequest);
		queryBuilder.append("&access_token=");
		queryBuilder.append(socialNetworkAccessToken);
		return queryBuilder.toString();
	}
	
	@Override
	public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(
			final String socialNetworkAccessToken,
			final List<String> permissions,
			final Token token) {
		logger.info("FbNetwokProvider : checkPermissionsStatusByAccessToken()");
		// The query depends on the permissions list, which the parsing step below also iterates,
		// so both use the same names.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchPermissionsStatus(permissions));
		// Sends the request right away. Everything after this runs when the response arrives.
		Future<Response> responseFuture = WS.url(url).get();
		// flatMap chains the parsing as a new Future. An exception thrown inside the Callable
		// fails the returned Future instead of reaching this caller.
		return responseFuture.flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {
			@Override
			public Future<Map<String, Boolean>> apply(final Response response) {
				// Parsing runs as a separate task on executionContext, not on the thread that
				// completed the HTTP response.
				return Futures.future(new Callable<Map<String, Boolean>>() {
					@Override
					public Map<String, Boolean> call() throws Exception {
					
						// Declared outside the try so the catch block can log the raw body when
						// parsing fails.
						String body = null;
						try {
							int statusCode = response.status();
							body = response.body();
							// throwExceptionDependsOnError always throws, so the parsing below
							// runs only for status 200. A non-JSON error body makes JSONObject
							// throw, and the catch turns that into a ServiceException.
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(body);
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(body);
							JSONArray jsonMainArr = object.getJSONArray("data");
							Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
							// The permissions query selects a single row for me(), so more than
							// one row counts as an unexpected shape.
							if (jsonMainArr.length() > 1) {
								throw new ServiceException("Cannot parse Facebook fql response : " + object.toString(), token.getAccountId());
							}
		            		// With an empty data array, getJSONObject(0) throws JSONException,
		            		// which the catch turns into a ServiceException.
		            		JSONObject childJSONObject = jsonMainArr.getJSONObject(0);
		            		// Every requested name gets an entry, so the map always has one key
		            		// per distinct permission passed in.
		            		for (String eachPermission : permissions) {
		            			if(childJSONObject.has(eachPermission)) {
		            				int perm = childJSONObject.getInt(eachPermission);
		            				// Facebook reports each permission as an integer. Only 0 maps
		            				// to false, so 1 or any other non-zero value maps to true.
		            				if (perm == 0) {
		            					resultMap.put(eachPermission, false);
		            				} else {
		            					resultMap.put(eachPermission, true);
		            				}
		            			} else {
		            				// A permission that is absent from the row counts as not
		            				// granted.
		            				resultMap.put(eachPermission, false);
		            			}
		            		}
		            		return resultMap;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : checkPermissionsStatusByAccessToken() : error : Cannot parse Facebook fql response : " + body);
			        		throw new ServiceException("Cannot parse Facebook fql response : " + body, e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(
			String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception {
		// Blocks the calling thread for up to 15 seconds. On timeout Await.result throws
		// TimeoutException, and a failed Future rethrows its exception.
		return Await.<Map<String, Boolean>> result(checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token), Duration.create(15, TimeUnit.SECONDS));
	}

	@Override
	public Future<Set<String>> fetchUserAllUserLikesByAccessToken(
			final String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserAllUserLikesByAccessToken()");
		// The query has a fixed limit, so at most 500 likes come back per call.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllLikesByAccessToken());
		Future<Response> responseFuture = WS.url(url).get();
		return responseFuture.flatMap(new Mapper<Response, Future<Set<String>>>() {
			@Override
			public Future<Set<String>> apply(final Response response) {
				return Futures.future(new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							final Set<String> allLikes = new HashSet<String>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			// Skips rows whose object_id is missing or empty. Because the
		            			// result is a HashSet, a repeated id is stored once.
		            			if (childJSONObject.has("object_id") && !childJSONObject.getString("object_id").isEmpty()) {
		            				allLikes.add(childJSONObject.getString("object_id"));
		            			}
		            		}
		            		return allLikes;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserAllUserLikesByAccessToken() : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public Set<String> fetchUserAllUserLikesByAccessTokenSync(
			String socialNetworkAccessToken, Token token) throws Exception {
		return Await.<Set<String>> result(fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Set<String> fetchUserAllUserLikesByUserId(String userId,
			String socialNetworkAccessToken, Token token) {
		// Throws IllegalStateException on every call.
		throw new IllegalStateException("Unsupported operation");
	}
	
	@Override
	public Future<UserProfile> fetchUserProfileByAccessToken(final String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserProfileByAccessToken()");
		// The profile query takes no parameters, so this URL differs between calls only in the
		// token.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchUserProfileByAccessToken());
		
		logger.info("FbNetwokProvider : FQL query to fetch USER PROFILE by ACCESS TOKEN : " + FbNetwokProvider.fqlQueryFetchUserProfileByAccessToken());
		
		Future<Response> responseFuture = WS.url(url).get();
		return responseFuture.flatMap(new Mapper<Response, Future<UserProfile>>() {
			@Override
			public Future<UserProfile> apply(final Response response) {
				return Futures.future(new Callable<UserProfile>() {
					@Override
					public UserProfile call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							List<UserProfile> userProfiles = new ArrayList<UserProfile>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			UserProfile userProfile = UserProfileHelper.constructUserProfile(
		            					childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			userProfiles.add(userProfile);
		            		}
							// Exactly one row is required. Zero rows (invalid or foreign id) or
							// several rows fail with SocialNetworkException rather than
							// ServiceException.
							if (userProfiles.isEmpty() || userProfiles.size() != 1) {
								logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Can not parse user profile");
				        		throw new SocialNetworkException("Can not parse user profile : response : " + response.body(), token.getAccountId());
							}
		            		// Safe to index because the check above guarantees exactly one
		            		// element.
		            		return userProfiles.get(0);
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Cannot parse Facebook profile response");
		            		throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception{
		return Await.<UserProfile> result(fetchUserProfileByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<UserProfile> fetchUserProfileByUserId(final String userId, String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserProfileByUserId()");
		// Builds the URL from userId. The logging on the next line calls the same builder again to
		// record the query.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchUserProfileByUserId(userId));
		
		logger.info("FbNetwokProvider : FQL query to fetch USER PROFILE by USERID : " + FbNetwokProvider.fqlQueryFetchUserProfileByUserId(userId));
		
		Future<Response> responseFuture = WS.url(url).get();
		return responseFuture.flatMap(new Mapper<Response, Future<UserProfile>>() {
			@Override
			public Future<UserProfile> apply(final Response response) {
				return Futures.future(new Callable<UserProfile>() {
					@Override
					public UserProfile call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							List<UserProfile> userProfiles = new ArrayList<UserProfile>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			UserProfile userProfile = UserProfileHelper.constructUserProfile(
		            					childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			userProfiles.add(userProfile);
		            		}
							// As in the access-token variant, a result with anything other than
							// one row is treated as a parse failure.
							if (userProfiles.isEmpty() || userProfiles.size() != 1) {
								logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Can not parse user profile");
				        		throw new SocialNetworkException("Can not parse user profile : response : " + response.body(), token.getAccountId());
							}
		            		return userProfiles.get(0);
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Cannot parse Facebook profile response");
		            		throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception{
		return Await.<UserProfile> result(fetchUserProfileByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(final String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken()");
		// Both queries use 90 days, so posts and comments cover the same window. Each builder
		// reads the current time separately.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchPostsFromOwnWall(90));
		// The comments URL is built now but sent only after the posts request succeeds, inside the
		// second flatMap.
		String urlForComments = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllCommentsFromOwnWall(90));

		logger.info("FbNetwokProvider : FQL query to fetch POSTS : " + FbNetwokProvider.fqlQueryFetchPostsFromOwnWall(90));
		
		// First stage: fetch and parse the posts. If this fails, the comments request is never
		// sent.
		Future<Response> responseFuture = WS.url(url).get();
		Future<Set<Post>> postsWithoutCommentsFuture = responseFuture.flatMap(new Mapper<Response, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Response response) {
				return Futures.future(new Callable<Set<Post>>() {
					@Override
					public Set<Post> call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<Post> postList = new HashSet<Post>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			Post postVO = PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			postList.add(postVO);
		            		}
		            		return postList;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken() : error : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
		// Second stage: runs only with the parsed posts, then requests comments and merges them
		// in.
		Future<Set<Post>> postWithComments = postsWithoutCommentsFuture.flatMap(new Mapper<Set<Post>, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Set<Post> fetchedPosts) {
				// The comments request starts here, after the posts are ready, so the two calls
				// run one after the other.
				Future<Response> responseFuture = WS.url(urlForComments).get();
				return responseFuture.flatMap(new Mapper<Response, Future<Set<Post>>>() {
					@Override
					public Future<Set<Post>> apply(final Response response) {
						return Futures.future(new Callable<Set<Post>>() {
							@Override
							public Set<Post> call() throws Exception {
							
								try {
									int statusCode = response.status();
									if (statusCode != 200)
									{
										JSONObject object = new JSONObject(response.body());
										throwExceptionDependsOnError(object, token);
									}
									JSONObject object = new JSONObject(response.body());
									// Parses the whole comments response into a map from post id
									// to that post's comments. The map is looked up by
									// Post.getPostId below.
									final Map<String, Set<Comment>> map = CommentHelper.parseComments(object.toString(), token);
									Set<Post> resultPosts = new HashSet<Post>();
									for (Post eachPost : fetchedPosts) {
										// Posts with an entry in the map are replaced by the Post
										// returned from attachComments. The others are added
										// unchanged, so the result has one entry per fetched post.
										if (map.get(eachPost.getPostId()) != null) {
											Post newPost = eachPost.attachComments(map.get(eachPost.getPostId()));
											resultPosts.add(newPost);
										} else {
											resultPosts.add(eachPost);
										}
									}			
				            		return resultPosts;
								} catch (JSONException e) {
									logger.error("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken() : error : Cannot parse Facebook fql response");
				            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
								}
							}
						}, executionContext);
					}
				}, executionContext);
			}
		}, executionContext);
		// The returned Future completes only after both requests and the merge have finished.
		return postWithComments;
	}
	
	@Override
	public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception{
		// The 15-second limit covers both the posts and the comments request, which run one after
		// the other.
		return Await.<Set<Post>> result(fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId()");
		// Friend variant of the own-wall flow. The friend's id is placed into both queries with
		// the same 90-day window.
		String url = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchPostsFromFriendWall(userId, 90));
		// Built before any request, and sent only in the second stage after the posts parse
		// successfully.
		String urlForComments = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllCommentsFromFriendsWall(userId, 90));

		Future<Response> responseFuture = WS.url(url).get();
		Future<Set<Post>> postsWithoutCommentsFuture = responseFuture.flatMap(new Mapper<Response, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Response response) {
				return Futures.future(new Callable<Set<Post>>() {
					@Override
					public Set<Post> call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<Post> postList = new HashSet<Post>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			Post postVO = PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			postList.add(postVO);
		            		}
		            		return postList;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId() : error : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
		// Same merge as the own-wall method: fetch comments, then attach them to the matching
		// posts by post id.
		Future<Set<Post>> postWithComments = postsWithoutCommentsFuture.flatMap(new Mapper<Set<Post>, Future<Set<Post>>>() {
			@Override
			public Future<Set<Post>> apply(final Set<Post> fetchedPosts) {
				Future<Response> responseFuture = WS.url(urlForComments).get();
				return responseFuture.flatMap(new Mapper<Response, Future<Set<Post>>>() {
					@Override
					public Future<Set<Post>> apply(final Response response) {
						return Futures.future(new Callable<Set<Post>>() {
							@Override
							public Set<Post> call() throws Exception {
							
								try {
									int statusCode = response.status();
									if (statusCode != 200)
									{
										JSONObject object = new JSONObject(response.body());
										throwExceptionDependsOnError(object, token);
									}
									JSONObject object = new JSONObject(response.body());
									final Map<String, Set<Comment>> map = CommentHelper.parseComments(object.toString(), token);
									Set<Post> resultPosts = new HashSet<Post>();
									for (Post eachPost : fetchedPosts) {
										// Matches comments to posts by the post id returned from
										// getPostId. Unmatched posts pass through unchanged.
										if (map.get(eachPost.getPostId()) != null) {
											Post newPost = eachPost.attachComments(map.get(eachPost.getPostId()));
											resultPosts.add(newPost);
										} else {
											resultPosts.add(eachPost);
										}
									}			
				            		return resultPosts;
								} catch (JSONException e) {
									logger.error("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId() : error : Cannot parse Facebook fql response");
				            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
								}
							}
						}, executionContext);
					}
				}, executionContext);
			}
		}, executionContext);
		return postWithComments;
	}
	
	@Override
	public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception{
		return Await.<Set<Post>> result(fetchUserPostsFromFriendWallByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(final String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserSubscribersByAccessToken()");

        // Graph API call, not FQL: requests the subscribers edge of the token owner with the
        // fields from FACEBOOK_USER_PROFILE_FIELDS.
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://"
        		+ FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/me/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS;

        // The token is added as a second query parameter after fields.
        url += "&access_token=" + socialNetworkAccessToken;
        
        Future<Response> responseFuture = WS.url(url).get();
        
		return responseFuture.flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Response response) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<UserProfile> subscriberSet = new HashSet<UserProfile>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			// Subscriber rows come from the Graph API, not FQL, so they are
		            			// parsed with constructUserSubscriberProfile, not
		            			// constructUserProfile.
		            			UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(
		            					childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			subscriberSet.add(userProfile);
		            		}
		            		return subscriberSet;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserSubscribersByAccessToken() : error : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(
			String socialNetworkAccessToken, Token token) throws Exception {
		return Await.<Set<UserProfile>> result(fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId,
			String socialNetworkAccessToken, final Token token) {
		logger.info("FbNetwokProvider : fetchUserSubscribersByUserId()");

        // Same Graph edge as the access-token variant, addressed by the user's id instead of "me".
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://"
        		+ FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/" + userId + "/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS;

        url += "&access_token=" + socialNetworkAccessToken;
		
		// Adds the fields parameter once more after the access token.
		url += "&fields="+FACEBOOK_USER_PROFILE_FIELDS;
		
		Future<Response> responseFuture = WS.url(url).get();
        
		return responseFuture.flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Response response) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
					
						try {
							int statusCode = response.status();
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.body());
								throwExceptionDependsOnError(object, token);
							}
							JSONObject object = new JSONObject(response.body());
							JSONArray jsonMainArr = object.getJSONArray("data");
							Set<UserProfile> subscriberSet = new HashSet<UserProfile>();
							for (int i = 0; i < jsonMainArr.length(); i++) {
		            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
		            			UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(
		            					childJSONObject.toString(), SocialNetworks.Facebook, token);
		            			subscriberSet.add(userProfile);
		            		}
		            		return subscriberSet;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : fetchUserSubscribersByUserId() : error : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId,
			String socialNetworkAccessToken, Token token) throws Exception {
		return Await.<Set<UserProfile>> result(fetchUserSubscribersByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(
			final String socialNetworkAccessToken, final Token token) {
		
		logger.info("FbNetwokProvider : fetchUserFriendsByAccessToken()");
		
		// Ten pages with offsets 0, 500, …, 4500, each limited to 500. Together they cover friend
		// positions 0 to 4999.
		String url_1 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(0));
		String url_2 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(500));
		String url_3 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(1000));
		String url_4 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(1500));
		String url_5 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(2000));
		String url_6 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(2500));
		String url_7 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(3000));
		String url_8 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(3500));
		String url_9 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(4000));
		String url_10 = createFullRequestWithFql(socialNetworkAccessToken, FbNetwokProvider.fqlQueryFetchAllFriendsLimitBy500ByAccessToken(4500));
		
		// All ten requests start here at once. They run concurrently, not page by page.
		List<Future<Response>> responseListFutures = new ArrayList<Future<Response>>();
		responseListFutures.add(WS.url(url_1).get());
		responseListFutures.add(WS.url(url_2).get());
		responseListFutures.add(WS.url(url_3).get());
		responseListFutures.add(WS.url(url_4).get());
		responseListFutures.add(WS.url(url_5).get());
		responseListFutures.add(WS.url(url_6).get());
		responseListFutures.add(WS.url(url_7).get());
		responseListFutures.add(WS.url(url_8).get());
		responseListFutures.add(WS.url(url_9).get());
		responseListFutures.add(WS.url(url_10).get());
		
		// Futures.sequence completes when all ten responses arrive. It fails as soon as any single
		// request fails.
		Future<Iterable<Response>> listFuture = Futures.sequence(responseListFutures, executionContext);
		return listFuture.flatMap(new Mapper<Iterable<Response>, Future<Set<UserProfile>>>() {
			@Override
			public Future<Set<UserProfile>> apply(final Iterable<Response> iterableResponse) {
				return Futures.future(new Callable<Set<UserProfile>>() {
					@Override
					public Set<UserProfile> call() throws Exception {
						Set<UserProfile> resultSet = new HashSet<UserProfile>();
						// Pages are handled in request order. The first page with an error status
						// or bad JSON throws, and the whole result fails.
						for(Response response:iterableResponse) {
							try {
								int statusCode = response.status();
								// A page past the end of the friend list is expected to return
								// status 200 with an empty data array, which adds nothing.
								if (statusCode != 200)
								{
									JSONObject object = new JSONObject(response.body());
									throwExceptionDependsOnError(object, token);
								}
								JSONObject object = new JSONObject(response.body());
								JSONArray jsonMainArr = object.getJSONArray("data");
								Set<UserProfile> friendSet = new HashSet<UserProfile>();
			            		for (int i = 0; i < jsonMainArr.length(); i++) {
			            			JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
			            			UserProfile userProfile = UserProfileHelper.constructUserProfile(
			            					childJSONObject.toString(), SocialNetworks.Facebook, token);
			            			friendSet.add(userProfile);
			            		}
			            		// Each page's profiles are merged into one HashSet, so the
			            		// combined result holds every parsed friend profile.
			            		resultSet.addAll(friendSet);
							} catch (JSONException e) {
								logger.error("FbNetwokProvider : fetchUserFriendsByAccessToken() : error : Cannot parse Facebook fql response");
			            		// A parse error on any page discards all pages already merged.
			            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
							}
						}
						return resultSet;
					}
				}, executionContext);
			}
		}, executionContext);
	}

	@Override
	public Set<UserProfile> fetchUserFriendsByAccessTokenSync(
			String socialNetworkAccessToken, Token token) throws Exception {
		return Await.<Set<UserProfile>> result(fetchUserFriendsByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
	}

	@Override
	public Set<UserProfile> fetchUserFriendsByUserId(String userId,
			String socialNetworkAccessToken, Token token) {
		throw new IllegalStateException("Unsupported operation");
	}

	@Override
	public Future<Map<String, String>> extendSocialNetworkAccessToken(
			String sourceShortLivedToken, final Token token) {

		logger.info("FbNetwokProvider : extendSocialNetworkAccessToken()");
		
		// Builds the token-exchange URL from the scheme, the Graph host and the token path. The
		// query string is appended below.
		StringBuilder queryBuilder = new StringBuilder(FbConstants.HTTPS_SCHEMA.asString() 
				+ "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + FbConstants.FACEBOOK_TOCKEN_PATH.asString() );
		queryBuilder.append("?");
		queryBuilder.append(FbConstants.PARAM_GRANT_TYPE.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
		queryBuilder.append("&");
		queryBuilder.append(FbConstants.PARAM_CLIENT_ID.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.APPLICATION_ID.asString());
		queryBuilder.append("&");
		queryBuilder.append(FbConstants.PARAM_CLIENT_SECRET.asString());
		queryBuilder.append("=");
		queryBuilder.append(FbConstants.APPLICATION_SECRET.asString());
		queryBuilder.append("&");
		queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
		queryBuilder.append("=");
		// Sends grant_type, client id, client secret and the short-lived token as GET parameters.
		queryBuilder.append(sourceShortLivedToken);
		
		String url = queryBuilder.toString();
		
		Future<Response> responseFuture = WS.url(url).get();
		return responseFuture.flatMap(new Mapper<Response, Future<Map<String, String>>>() {
			@Override
			public Future<Map<String, String>> apply(final Response responseWS) {
				return Futures.future(new Callable<Map<String, String>>() {
					@Override
					public Map<String, String> call() throws Exception {
						// This method does not call throwExceptionDependsOnError. Any non-200
						// status becomes a SocialNetworkException carrying the status and the
						// body.
						int statusCode = responseWS.status();
						 if (statusCode != 200) {
				        	throw new SocialNetworkException("Facebook request returned error status code : " + statusCode + " response : " + responseWS.body(), token.getAccountId());
				         }
						 String response = responseWS.body();
						 // The body is expected as form-encoded pairs, for example
						 // "access_token=X&expires=5183999", which splits into two parts.
						 String[] responseArray = response.split("&");
				         // Fewer than two parts cannot hold both the token and its expiry, so the
				         // response is rejected early.
				         if (responseArray.length < 2 )
				         {
				        	 throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, token.getAccountId());
				         }
				         Map<String, String> result = new HashMap<String, String>();
				         // Only the access_token and expires pairs are kept. Other pairs are
				         // ignored, and if a key repeats, the later value wins.
				         for (String eachString : responseArray)
				         {
				        	 if (eachString.startsWith("access_token="))
				        	 {
				        		result.put("access_token", eachString.replaceFirst("access_token=", ""));
				        	 } else if (eachString.startsWith("expires=")) 
				        	 {
				        		 result.put("expires", eachString.replaceFirst("expires=", ""));
				        	 }

				         }
				         // Both keys are required. With the example body above, the result is
				         // {access_token=X, expires=5183999}.
				         if (result.get("access_token") != null && result.get("expires") != null)
				         {
				        	 return result;
				         } else {
				        	 logger.error("FbNetwokProvider : extendSocialNetworkAccessToken() : Facebook request returned response in wrong format");
				        	 throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, token.getAccountId());
				         }
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	@Override
	public Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception {
		return Await.<Map<String, String>> result(extendSocialNetworkAccessToken(sourceShortLivedToken, token), Duration.create(15, TimeUnit.SECONDS));
	}
	
	@Override
	public Future<Void> shareOnFriendsWall(String eventCode, String locale,
			String socialNetworkAccessToken, String rank, int scores,
			String userId, Token token) {
		// Throws IllegalStateException on every call, like the array overload below.
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public Future<Void> shareOnFriendsWall(String eventCode, String locale,
			String socialNetworkAccessToken, String rank, int scores,
			String[] userIds, Token token) {
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public Future<Void> shareOnOwnWall(String eventCode, String locale,
			String socialNetworkAccessToken, String rank, int scores,
			final Token token) {
		
		logger.info("FbNetwokProvider : shareOnOwnWall()");
		
		// Graph feed endpoint of the token owner. The request is a form POST, not an FQL GET.
		String url = FbConstants.HTTPS_SCHEMA.asString() + "://"
        		+ FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/me/feed";
		
		// Form body: access_token, message and link pairs, joined by '&'.
		StringBuilder contentBuilder = new StringBuilder("access_token=");
		contentBuilder.append(socialNetworkAccessToken);
		contentBuilder.append("&");
		contentBuilder.append("message=");
		
		// The event code selects the message templates and the link that is posted with them.
		MessageCollection message = MessageCollection.findByEventCode(eventCode);
		
		// Only "en" and "ru" add message text. Any other locale leaves "message=" empty, but the
		// link is still added.
		if (locale.equals(LocaleCollection.en.name()))
		{
			// The template receives scores as its first argument and rank as its second. For
			// example, scores 120 and rank "Gold" fill the template's two placeholders in that
			// order.
			String finalMessage = String.format(message.getMessage_en(), Integer.toString(scores), rank);
			contentBuilder.append(finalMessage);
		} else if (locale.equals(LocaleCollection.ru.name()))
		{
			String finalMessage = String.format(message.getMessage_ru(), Integer.toString(scores), rank);
			contentBuilder.append(finalMessage);
		}
		// The link from the selected message is added after the message text in every case.
		contentBuilder.append("&");
		contentBuilder.append("link=");
		contentBuilder.append(message.getFbUrl());
		
		// Uses the Java Play WS client and unwraps its Promise to a Scala Future, so the same
		// Mapper and flatMap chain applies.
		Future<play.libs.WS.Response> responseFuture = play.libs.WS.url(url).setContentType("application/x-www-form-urlencoded").post(contentBuilder.toString()).getWrappedPromise();
		return responseFuture.flatMap(new Mapper<play.libs.WS.Response, Future<Void>>() {
			@Override
			public Future<Void> apply(final play.libs.WS.Response response) {
				return Futures.future(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
					
						try {
							int statusCode = response.getStatus();
							// Only non-200 responses are inspected. Their body goes through the
							// shared error mapping, which always throws.
							if (statusCode != 200)
							{
								JSONObject object = new JSONObject(response.getBody());
								throwExceptionDependsOnError(object, token);
							}
		            		// A 200 response completes the Future with null, which is the only
		            		// value a Void result can hold.
		            		return null;
						} catch (JSONException e) {
							logger.error("FbNetwokProvider : shareOnOwnWall() : error : Cannot parse Facebook fql response");
		            		throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
						}
					}
				}, executionContext);
			}
		}, executionContext);
	}
	
	/**
	 * Always throws: maps the Facebook error object to the matching exception,
	 * or a SocialNetworkException when the error is not recognized
	 */
	private void throwExceptionDependsOnError(JSONObject object, Token token) {
		// Reading the nested fields can throw JSONException. The catch at the end turns that into
		// a ServiceException.
		try {
			if (object.has("error")) {
				JSONObject errorObject = object.getJSONObject("error");
				if (errorObject.has("code")) {
					int code = errorObject.getInt("code");
					// Code 190 ends with ForbiddenException unless its error_subcode is 463.
					if (code == 190) {
						if (errorObject.has("error_subcode")) {
							int subcode = errorObject.getInt("error_subcode");
							// Subcode 463 is reported as SessionHasExpiredException, so callers
							// can treat an expired session separately.
							if (subcode == 463) {
								logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Session has expired");
								throw new SessionHasExpiredException("Session has expired", token.getAccountId());
							} else { 
								logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook communication failed");
								throw new ForbiddenException("Facebook communication failed" + object.getString("error"), token.getAccountId());
							}
						} else {
							logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook communication failed");
							throw new ForbiddenException("Facebook communication failed" + object.getString("error"), token.getAccountId());
						}
					}
					else if (code == 200) {
						// Code 200 with a message becomes NotEnoughPermissionsException. Without a
						// message, it falls through to the generic exception below.
						if (errorObject.has("message")) {
							String errorMessage = errorObject.getString("message");
							logger.error(errorMessage);
							throw new NotEnoughPermissionsException(errorMessage, token.getAccountId());
						}
					}
				}
			}
		} catch (JSONException e) {
			logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Cannot parse Facebook fql response : " + object.toString());
    		throw new ServiceException("Cannot parse Facebook fql response : " + object.toString(), e, token.getAccountId());
		}
		// Reached for other codes, a missing code, a missing error key, or code 200 without a
		// message. All of these end in SocialNetworkException.
		logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook request returned response in wrong format : " + object.toString());
		throw new SocialNetworkException("Facebook request returned response in wrong format : " + object.toString(), token.getAccountId());		
	}
}
