/*
 * Routes social-network work to per-network providers from NetworkProviderFactory and builds
 * UserState snapshots from what they return. Callers must call initialize first: every public
 * method except initialize calls isInitialized, and every future here runs on the one static
 * executionContext. For Facebook, five fetches (profile, friends, subscribers, posts, likes) start
 * in parallel, each wrapped in a single-key map. They are joined with Futures.sequence and merged
 * into an FbUserStateEntity. For Vkontakte, one combined fetch returns a map, comments are then
 * fetched for the posts that have them, combinePostsAndComments attaches those comments, and the
 * result becomes a VkUserStateEntity.
 */
package helpers;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import exceptions.ServiceException;

import helpers.inside.NetworkProviderFactory;
import helpers.inside.vk.VkNetworkProvider;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class SocialGrabber {

	private static final Logger logger = LoggerFactory
			.getLogger(SocialGrabber.class);

	/**
	 * Shared by every future and provider created in this class; it stays null until initialize
	 * runs, and isInitialized rejects calls while it is null.
	 */
	private static ExecutionContext executionContext = null;

	/**
	 * Can be called again, which replaces the context for later calls only. Passing null leaves
	 * the class in the uninitialized state, so later calls throw.
	 */
	public static void initialize(ExecutionContext context) {
		logger.info("SocialGrabber : initialize()");
		executionContext = context;
	}

	/**
	 * Throws instead of returning a flag, so each public entry point fails fast with a
	 * ServiceException before any provider is created.
	 */
	private static void isInitialized() {
		if (executionContext == null)
			throw new ServiceException(
					"SocialGrabber has not been initialized correctly", null);
	}

	/**
	 * Blocking variant that supports only Facebook. Vkontakte is refused with
	 * IllegalStateException and any other value with IllegalArgumentException; a null network
	 * makes the enum switch throw NullPointerException.
	 */
	@Deprecated
	public static UserState constructUserStateFromSocialNetworkWithAccessTokenSync(
			String socialNetworkAccessToken, SocialNetworks socialNetwork,
			Token token) {

		isInitialized();

		// The switch exceptions here and in the other entry points are thrown directly to the
		// caller, not delivered as failed futures.
		switch (socialNetwork) {
		case Facebook:
			return createFromFacebookByAccessTokenSync(socialNetworkAccessToken, token);
		case Vkontakte:
			throw new IllegalStateException("Sync not supported any more");
		default:
			throw new IllegalArgumentException("Illegal social network");
		}

	}

	/**
	 * Asynchronous snapshot of the token owner's own account. Fetch failures surface through the
	 * returned future, while an unsupported network throws at once.
	 */
	public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(
			String socialNetworkAccessToken, SocialNetworks socialNetwork,
			Token token) {

		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			return createFromFacebookByAccessToken(socialNetworkAccessToken, token);
		case Vkontakte:
			return createFromVkontakteByAccessToken(socialNetworkAccessToken, token);
		default:
			throw new IllegalArgumentException("Illegal social network");
		}

	}
	
	
	/**
	 * Snapshot of another user, identified by friendId, read with the caller's access token. On
	 * Facebook this snapshot always has an empty friends set and an empty likes set.
	 */
	public static Future<UserState> constructUserStateFromSocialNetworkWithAccessTokenAndUserId
	(String friendId, String socialNetworkAccessToken, 
			SocialNetworks socialNetwork,Token token) {
		
		
		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			return createFromFacebookByFriendIdAccessToken(friendId,socialNetworkAccessToken,token);
		case Vkontakte:
			return createFromVkontakteByAccessTokenAndUserId(friendId, socialNetworkAccessToken, token);
		default:
			throw new IllegalArgumentException("Illegal social network");
		}
	}

	/**
	 * Returns a future map from permission name to granted flag; the lookup itself is done
	 * entirely by the network's provider.
	 */
	public static Future<Map<String, Boolean>> checkPermissionsStatusFromSocialNetworkByAccessToken(
			String socialNetworkAccessToken, SocialNetworks socialNetwork,
			List<String> permissions, Token token) {

		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			return checkPermissionsStatusFromFacebookByAccessToken(
					socialNetworkAccessToken, permissions, token);

		case Vkontakte:
			return checkPermissionsStatusFromVkontakteByAccessToken(
					socialNetworkAccessToken, permissions, token);
		default:
			throw new IllegalArgumentException("Illegal social network");
		}

	}

	/**
	 * Posts to the token owner's own wall through the matching provider; the future completes with
	 * no value once the provider finishes.
	 */
	public static Future<Void> shareOnOwnWall(SocialNetworks socialNetwork,
			String eventCode, String locale, String socialNetworkAccessToken,
			String rank, int scores, Token token) {

		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			return shareOnOwnWallInFacebook(eventCode, locale,
					socialNetworkAccessToken, rank, scores, token);

		case Vkontakte:
			return shareOnOwnWallInVkontakte(eventCode, locale,
					socialNetworkAccessToken, rank, scores, token);
		default:
			throw new IllegalArgumentException("Illegal social network");
		}

	}

	/**
	 * Only Vkontakte can post to several friends' walls; Facebook is rejected with the same
	 * exception as an unknown network.
	 */
	public static Future<Void> shareOnFriendsWall(SocialNetworks socialNetwork,
			String eventCode, String locale, String socialNetworkAccessToken,
			String rank, int scores, String[] userIds, Token token) {

		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			throw new IllegalArgumentException("Illegal social network");
		
		case Vkontakte:
			// A new provider is created on each call; none is cached between calls.
			NetworkProvider provider = NetworkProviderFactory
					.createProvider(SocialNetworks.Vkontakte, executionContext);
			return provider.shareOnFriendsWall(eventCode, locale,
					socialNetworkAccessToken, rank, scores, userIds, token);
		default:
			throw new IllegalArgumentException("Illegal social network");

		}

	}
	
	/**
	 * Single-recipient form: it passes one userId String to the provider's shareOnFriendsWall, not
	 * an array, and has the same network rules as the multi-recipient method.
	 */
	public static Future<Void> shareOnFriendWall(SocialNetworks socialNetwork,
			String eventCode, String locale, String socialNetworkAccessToken,
			String rank, int scores, String userId, Token token){
		
		isInitialized();

		switch (socialNetwork) {
		case Facebook:
			throw new IllegalArgumentException("Illegal social network");
		
		case Vkontakte:
			NetworkProvider provider = NetworkProviderFactory
					.createProvider(SocialNetworks.Vkontakte, executionContext);
			return provider.shareOnFriendsWall(eventCode, locale,
					socialNetworkAccessToken, rank, scores, userId, token);
		default:
			throw new IllegalArgumentException("Illegal social network");

		}
		
	}
	
	/**
	 * Creates a fresh Facebook provider and forwards the share arguments unchanged.
	 */
	private static Future<Void> shareOnOwnWallInFacebook(String eventCode,
			String locale, String socialNetworkAccessToken, String rank,
			int scores, Token token) {

		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Facebook, executionContext);

		return provider.shareOnOwnWall(eventCode, locale,
				socialNetworkAccessToken, rank, scores, token);

	}

	/**
	 * Vkontakte counterpart of shareOnOwnWallInFacebook with identical argument forwarding.
	 */
	private static Future<Void> shareOnOwnWallInVkontakte(String eventCode,
			String locale, String socialNetworkAccessToken, String rank,
			int scores, Token token) {

		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Vkontakte, executionContext);

		return provider.shareOnOwnWall(eventCode, locale,
				socialNetworkAccessToken, rank, scores, token);

	}

	/**
	 * Forwards the permission check to a fresh Facebook provider.
	 */
	private static Future<Map<String, Boolean>> checkPermissionsStatusFromFacebookByAccessToken(
			String socialNetworkAccessToken, List<String> permissions,
			Token token) {

		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Facebook, executionContext);

		return provider.checkPermissionsStatusByAccessToken(
				socialNetworkAccessToken, permissions, token);
	}

	/**
	 * Forwards the permission check to a fresh Vkontakte provider.
	 */
	private static Future<Map<String, Boolean>> checkPermissionsStatusFromVkontakteByAccessToken(
			String socialNetworkAccessToken, List<String> permissions,
			Token token) {

		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Vkontakte, executionContext);

		return provider.checkPermissionsStatusByAccessToken(
				socialNetworkAccessToken, permissions, token);

	}

	/**
	 * Builds the token owner's Vkontakte snapshot in two chained stages: first it loads the
	 * combined profile map and adds the comments to it, then it converts everything into value
	 * objects.
	 */
	private static Future<UserState> createFromVkontakteByAccessToken(
			String vkontakteAccessToken, Token token) {
		
		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Vkontakte, executionContext);

		// Depends on the factory returning a VkNetworkProvider for Vkontakte, because the combined
		// fetch methods exist only on that type; any other type would throw ClassCastException.
		final VkNetworkProvider vkProvider = (VkNetworkProvider) provider;

		// The returned map is read below by the keys me, friends, subscribers, posts and
		// postsWithComments; postsWithComments holds the ids of posts that have comments.
		Future<Map<String, Object>> bigMapFuture = vkProvider
				.fetchUserProfileFriendsSubscribersAndPostsByAccessToken(
						vkontakteAccessToken, token);

		// Stage one: once the combined map arrives, fetch the comments and produce a copy of the
		// map that also holds commentsList.
		Future<Map<String, Object>> biggestMapFuture = bigMapFuture.flatMap(
				new Mapper<Map<String, Object>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(
							final Map<String, Object> map) {

						// If the key is missing, addAll(null) throws and the whole future fails.
						Set<Integer> postsWithComments = (Set<Integer>) map
								.get("postsWithComments");

						List<Integer> postIdList = new ArrayList<Integer>();
						postIdList.addAll(postsWithComments);
						// Sorting ascending and then copying backwards gives descending ids, for
						// example {7, 3, 12} becomes [3, 7, 12] and then [12, 7, 3].
						Collections.sort(postIdList);

						List<Integer> resultPostIds = new ArrayList<Integer>();
						
						for (int i = postIdList.size() - 1; i >= 0; i--) {
							resultPostIds.add(postIdList.get(i));
						}
						
						// Comment sets come back as a list; combinePostsAndComments pairs list
						// index i with resultPostIds index i, so this id order must match the
						// order rebuilt in stage two.
						Future<List<Set<Comment>>> commentsFuture = vkProvider
								.fetchCommentsRelatedToPostsByIdsAndAccessToken(
										resultPostIds, vkontakteAccessToken,
										token);
						
						return commentsFuture
								.flatMap(new Mapper<List<Set<Comment>>, Future<Map<String, Object>>>() {
									@Override
									public Future<Map<String, Object>> apply(
											final List<Set<Comment>> listOfComments) {

										return Futures
												.future(
														new Callable<Map<String, Object>>() {
															public Map<String, Object> call() throws Exception {

																// The map is copied rather than changed in place,
																// and the comments are stored under commentsList for
																// stage two to read.
																Map<String, Object> resultMap = new HashMap<String, Object>(
																		map);

																resultMap
																		.put("commentsList",
																				listOfComments);

																return resultMap;

															}
														}, executionContext);

									}

								}, executionContext);
					}

				}, executionContext);

		// Stage two: unpack the enriched map, merge the comments into the posts, and build the
		// entity.
		Future<UserState> createUserStateEntityFuture = biggestMapFuture
				.flatMap(
						new Mapper<Map<String, Object>, Future<UserState>>() {

							@Override
							public Future<UserState> apply(final Map<String, Object> map) {
								
								final UserProfile me = (UserProfile) map.get("me");
								
								final Set<UserProfile> friends = (Set<UserProfile>) map.get("friends");

								final Set<UserProfile> subscribers = (Set<UserProfile>) map.get("subscribers");		
								
								final Set<Post> posts = (Set<Post>) map.get("posts");								
								
								// The id set is read again and sorted the same way so that the ids
								// line up with commentsList by position.
								final Set<Integer> postsWithComments = (Set<Integer>) map
										.get("postsWithComments");						
								
								final List<Set<Comment>> listOfCommentSet= (List<Set<Comment>>) map.get("commentsList");
								
								// Same sort-and-reverse as in stage one, for example {5, 9} gives
								// [9, 5]; any other order would attach comment sets to the wrong
								// posts.
								List<Integer> postIdList = new ArrayList<Integer>();
								postIdList.addAll(postsWithComments);
								Collections.sort(postIdList);

								List<Integer> resultPostIds = new ArrayList<Integer>();
								
								for (int i = postIdList.size() - 1; i >= 0; i--) {
									resultPostIds.add(postIdList.get(i));
								}
								
								// Both the comment merge and the conversion below run as separate
								// futures on executionContext.
								Future<Set<Post>> resultPostFuture = combinePostsAndComments(posts, listOfCommentSet,resultPostIds);
								
								return resultPostFuture
										.flatMap(new Mapper<Set<Post>, Future<UserState>>() {

											@Override
											public Future<UserState> apply(final Set<Post> resulPosts) {

												return Futures
														.future(
														new Callable<UserState>() {
															public UserState call() throws Exception {

																// Every profile is copied into a UserProfileVO
																// tagged with the network name. A null me makes this
																// throw inside call(), which fails the returned
																// future.
																UserProfileVO meVO = new UserProfileVO(me.getId(), 
																		me.getName(), 
																		me.getGender(), 
																		me.getLocale(),
																		me.getEmail(),
																		me.getPictureUrl(),
																		me.getFriendCount(),
																		me.getBirthdayDate(), 
																		me.getRelation(), 
																		SocialNetworks.Vkontakte.name());
																
																// Null or empty friend and subscriber sets both
																// leave the matching VO set empty rather than null.
																Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
																
																if(friends != null && !friends.isEmpty() ){
																	for(UserProfile eachFriend : friends){																		
																		friendsVO.add(new UserProfileVO(eachFriend.getId(), 
																				eachFriend.getName(), 
																				eachFriend.getGender(), 
																				eachFriend.getLocale(),
																				eachFriend.getEmail(),
																				eachFriend.getPictureUrl(),
																				eachFriend.getFriendCount(),
																				eachFriend.getBirthdayDate(), 
																				eachFriend.getRelation(), 
																				SocialNetworks.Vkontakte.name()));																		
																	}
																}
																																						
																Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>(); 
																
																if(subscribers != null && !subscribers.isEmpty()){
																	for(UserProfile eachSubscriber : subscribers){
																		subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), 
																				eachSubscriber.getName(), 
																				eachSubscriber.getGender(), 
																				eachSubscriber.getLocale(),
																				eachSubscriber.getEmail(),
																				eachSubscriber.getPictureUrl(),
																				eachSubscriber.getFriendCount(),
																				eachSubscriber.getBirthdayDate(), 
																				eachSubscriber.getRelation(), 
																				SocialNetworks.Vkontakte.name()));
																	}																	
																}																							
																
																// The posts copied here are the merged ones, so each
																// post's getComments() already includes the attached
																// comment set where one was found.
																Set<PostVO> postsVO = new HashSet<PostVO>();
																
																if(resulPosts != null && !resulPosts.isEmpty()){
																	for(Post eachPost : resulPosts){
																		postsVO.add(new PostVO(eachPost.getPostId(),eachPost.getMessage(), 
																				eachPost.getLikes(), eachPost.getComments()));
																	}
																}
																																						
																																	
																// Vkontakte snapshots always carry an empty
																// liked-object set.
																return new VkUserStateEntity(
																		meVO.getId(),
																		SocialNetworks.Vkontakte.name(), meVO,
																		friendsVO, subscribersVO,
																		postsVO,new HashSet<String>());

															}
														}, executionContext);

											}

										}, executionContext);

							}

						}, executionContext);
		
	    return createUserStateEntityFuture;
				
	}
	
	/**
	 * Same two-stage pipeline as createFromVkontakteByAccessToken, but both the combined fetch and
	 * the comment fetch take the target userId, so the snapshot describes that user.
	 */
	private static Future<UserState> createFromVkontakteByAccessTokenAndUserId			
			(String userId,String vkontakteAccessToken,Token token){
		
		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Vkontakte, executionContext);

		final VkNetworkProvider vkProvider = (VkNetworkProvider) provider;

		Future<Map<String, Object>> bigMapFuture = vkProvider
				.fetchUserProfileFriendsSubscribersAndPostsByAccessTokenAndUserId(
						userId,
						vkontakteAccessToken, token);

		Future<Map<String, Object>> biggestMapFuture = bigMapFuture.flatMap(
				new Mapper<Map<String, Object>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(
							final Map<String, Object> map) {

						// A missing postsWithComments entry fails the future here too, because
						// addAll is given null.
						Set<Integer> postsWithComments = (Set<Integer>) map
								.get("postsWithComments");

						List<Integer> postIdList = new ArrayList<Integer>();
						postIdList.addAll(postsWithComments);
						Collections.sort(postIdList);

						List<Integer> resultPostIds = new ArrayList<Integer>();
						
						// Descending id order, matching stage two below, so comment set i belongs
						// to id i.
						for (int i = postIdList.size() - 1; i >= 0; i--) {
							resultPostIds.add(postIdList.get(i));
						}
						
						Future<List<Set<Comment>>> commentsFuture = vkProvider
								.fetchCommentsRelatedToPostsByIdsAndAccessTokenAndUserId(
										userId,
										resultPostIds, vkontakteAccessToken,
										token);
						
						return commentsFuture
								.flatMap(new Mapper<List<Set<Comment>>, Future<Map<String, Object>>>() {
									@Override
									public Future<Map<String, Object>> apply(
											final List<Set<Comment>> listOfComments) {

										return Futures
												.future(
														new Callable<Map<String, Object>>() {
															public Map<String, Object> call() throws Exception {

																// Copying keeps the provider's map unchanged while
																// commentsList is added.
																Map<String, Object> resultMap = new HashMap<String, Object>(
																		map);

																resultMap
																		.put("commentsList",
																				listOfComments);

																return resultMap;

															}
														}, executionContext);

									}

								}, executionContext);
					}

				}, executionContext);

		Future<UserState> createUserStateEntityFuture = biggestMapFuture
				.flatMap(
						new Mapper<Map<String, Object>, Future<UserState>>() {

							@Override
							public Future<UserState> apply(final Map<String, Object> map) {
								
								final UserProfile me = (UserProfile) map.get("me");
								
								final Set<UserProfile> friends = (Set<UserProfile>) map.get("friends");

								final Set<UserProfile> subscribers = (Set<UserProfile>) map.get("subscribers");		
								
								final Set<Post> posts = (Set<Post>) map.get("posts");								
								
								final Set<Integer> postsWithComments = (Set<Integer>) map
										.get("postsWithComments");						
								
								final List<Set<Comment>> listOfCommentSet= (List<Set<Comment>>) map.get("commentsList");
								
								// Rebuilt in the same descending order as stage one so the ids
								// line up with commentsList by position.
								List<Integer> postIdList = new ArrayList<Integer>();
								postIdList.addAll(postsWithComments);
								Collections.sort(postIdList);

								List<Integer> resultPostIds = new ArrayList<Integer>();
								
								for (int i = postIdList.size() - 1; i >= 0; i--) {
									resultPostIds.add(postIdList.get(i));
								}
								
								Future<Set<Post>> resultPostFuture = combinePostsAndComments(posts, listOfCommentSet,resultPostIds);
								
								return resultPostFuture
										.flatMap(new Mapper<Set<Post>, Future<UserState>>() {

											@Override
											public Future<UserState> apply(final Set<Post> resulPosts) {

												return Futures
														.future(
														new Callable<UserState>() {
															public UserState call() throws Exception {

																// A null me fails the future here, as it does in the
																// own-account variant.
																UserProfileVO meVO = new UserProfileVO(me.getId(), 
																		me.getName(), 
																		me.getGender(), 
																		me.getLocale(),
																		me.getEmail(),
																		me.getPictureUrl(),
																		me.getFriendCount(),
																		me.getBirthdayDate(), 
																		me.getRelation(), 
																		SocialNetworks.Vkontakte.name());
																
																Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
																
																if(friends != null && !friends.isEmpty() ){
																	for(UserProfile eachFriend : friends){																		
																		friendsVO.add(new UserProfileVO(eachFriend.getId(), 
																				eachFriend.getName(), 
																				eachFriend.getGender(), 
																				eachFriend.getLocale(),
																				eachFriend.getEmail(),
																				eachFriend.getPictureUrl(),
																				eachFriend.getFriendCount(),
																				eachFriend.getBirthdayDate(), 
																				eachFriend.getRelation(), 
																				SocialNetworks.Vkontakte.name()));																		
																	}
																}
																																						
																Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>(); 
																
																if(subscribers != null && !subscribers.isEmpty()){
																	for(UserProfile eachSubscriber : subscribers){
																		subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), 
																				eachSubscriber.getName(), 
																				eachSubscriber.getGender(), 
																				eachSubscriber.getLocale(),
																				eachSubscriber.getEmail(),
																				eachSubscriber.getPictureUrl(),
																				eachSubscriber.getFriendCount(),
																				eachSubscriber.getBirthdayDate(), 
																				eachSubscriber.getRelation(), 
																				SocialNetworks.Vkontakte.name()));
																	}																	
																}																							
																
																Set<PostVO> postsVO = new HashSet<PostVO>();
																
																if(resulPosts != null && !resulPosts.isEmpty()){
																	for(Post eachPost : resulPosts){
																		postsVO.add(new PostVO(eachPost.getPostId(),eachPost.getMessage(), 
																				eachPost.getLikes(), eachPost.getComments()));
																	}
																}
																																						
																																	
																// The entity id comes from the fetched profile, so
																// it is the target user's id; the liked-object set
																// is always empty.
																return new VkUserStateEntity(
																		meVO.getId(),
																		SocialNetworks.Vkontakte.name(), meVO,
																		friendsVO, subscribersVO,
																		postsVO,new HashSet<String>());

															}
														}, executionContext);

											}

										}, executionContext);

							}

						}, executionContext);

					 return createUserStateEntityFuture;
		
		
	}
	
	/**
	 * Returns a future set of posts in which each post whose id has a fetched comment set is
	 * replaced by eachPost.attachComments(set); all other posts are kept as they are.
	 */
	private static Future<Set<Post>> combinePostsAndComments(
			final Set<Post> sourcePosts,final List<Set<Comment>> listOfCommentSet, 
			final List<Integer> postsWithCommenIds){
		
		return Futures.future(
				new Callable<Set<Post>>() {
					public Set<Post> call() throws Exception {
						
						// With no commented posts, the original set instance is returned
						// unchanged.
						if(postsWithCommenIds.isEmpty()){
							return sourcePosts;
						}
						
						Map<String,Set<Comment>> map = new HashMap<String,Set<Comment>>();
						
						// The loop runs over the comment sets, so set i is paired with id i. A
						// shorter comment list leaves the last ids without comments, and a longer
						// one makes get(i) throw, failing the future.
						for(int i = 0; i<listOfCommentSet.size(); i++){
							Integer postId = postsWithCommenIds.get(i);
							Set<Comment> commentSet = listOfCommentSet.get(i);
							// Keys are the decimal string of each id, for example 12 is stored
							// under "12", and lookups below use getPostId() against these keys.
							map.put(postId.toString(), commentSet);
						}
						
						// The map can only be empty here when no comment sets were returned, and
						// then the source set is passed through.
						if(map.isEmpty()){
							return sourcePosts;
						}				
						
				    			// Result order is not kept because a new HashSet is built; the
				    			// size matches the source unless two resulting posts are equal to
				    			// each other.
				    			Set<Post> resultSet = new HashSet<Post>();
				    			
				    			for(Post eachPost : sourcePosts){
				    				if(map.get(eachPost.getPostId()) != null){
				    					Set<Comment> commentSet = map.get(eachPost.getPostId());
				    					resultSet.add(eachPost.attachComments(commentSet));
				    				}else{
				    					resultSet.add(eachPost);
				    				}
				    			}				
						
						return resultSet;
				
					}
				}, executionContext);	
	}
	
	/**
	 * Builds a friend's Facebook snapshot from five futures in a fixed order. The friends and
	 * likes entries are completed placeholders, so only the profile, subscribers and posts are
	 * fetched.
	 */
	private static Future<UserState> createFromFacebookByFriendIdAccessToken(final String friendId,
			final String facebookAccessToken, Token token){
		
		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Facebook, executionContext);

		List<Future<Map<String, Object>>> futures = new ArrayList<Future<Map<String, Object>>>();

		Future<Map<String, Object>> fetchMeFuture = meByIdFuture(friendId,
				facebookAccessToken, provider, token);
		futures.add(fetchMeFuture);

		// The placeholder holds a non-null empty set, so the merge loop still assigns friends and
		// the friend VO set ends up empty.
		Set<UserProfile> emptyFriendList = new HashSet<UserProfile>();
		Map<String, Object> emptyFriendMap = new HashMap<String, Object>();
		emptyFriendMap.put("friends", emptyFriendList);
		Future<Map<String, Object>> fetchFriendsFuture = Futures.successful(emptyFriendMap);
		futures.add(fetchFriendsFuture);
		
		Future<Map<String, Object>> fetchSubscribersFuture = subscribersByIdFuture(friendId,
				facebookAccessToken, provider, token);
		futures.add(fetchSubscribersFuture);

		Future<Map<String,Object>> fetchPostsFuture = postsByIdFuture(
				friendId,facebookAccessToken, provider, token);
		futures.add(fetchPostsFuture);
		
		// The likes placeholder works the same way, so the entity below receives an empty,
		// non-null liked-object set.
		Set<String> emptyAllLikes = new HashSet<String>();
		Map<String,Object> emptyMapAllLikes = new HashMap<String,Object>();
		emptyMapAllLikes.put("likes",emptyAllLikes);		
		Future<Map<String, Object>> fetchAllLikedObjectIdFuture = Futures.successful(emptyMapAllLikes);
		futures.add(fetchAllLikedObjectIdFuture);

		// Futures.sequence keeps the list order and fails as a whole if any one of the five
		// futures fails.
		Future<Iterable<Map<String, Object>>> finalFuture = Futures.sequence(
				futures, executionContext);

		Future<UserState> createUserStateEntityFuture = finalFuture
				.flatMap(
						new Mapper<Iterable<Map<String, Object>>, Future<UserState>>() {

							@Override
							public Future<UserState> apply(
									final Iterable<Map<String, Object>> resultMap) {

								return Futures
										.future(
												new Callable<UserState>() {
													public UserState call()
															throws Exception {

														UserProfile me = null;

														Set<UserProfile> friends = null;

														Set<UserProfile> subscribers = null;

														Set<Post> posts = null;

														Set<String> allLikedObjectId = null;

														// Each map is recognised by its first non-null key,
														// in the order me, friends, subscribers, posts,
														// likes. A map whose value is null matches nothing
														// and leaves its variable null.
														for (Map<String, Object> eachMap : resultMap) {
															if (eachMap
																	.get("me") != null) {
																me = (UserProfile) eachMap
																		.get("me");
															} else if (eachMap.get("friends") != null) {
																friends = (Set<UserProfile>) eachMap
																		.get("friends");

															} else if (eachMap
																	.get("subscribers") != null) {
																subscribers = (Set<UserProfile>) eachMap
																		.get("subscribers");
															} else if (eachMap
																	.get("posts") != null) {
																posts = (Set<Post>) eachMap
																		.get("posts");
															} else if (eachMap
																	.get("likes") != null) {
																allLikedObjectId = (Set<String>) eachMap
																		.get("likes");
															}

														}

														// If the profile map carried no usable me, me is
														// still null and this line throws, failing the
														// future.
														UserProfileVO meVO = new UserProfileVO(
																me.getId(), 
																me.getName(), 
																me.getGender(), 
																me.getLocale(),
																me.getEmail(),
																me.getPictureUrl(),
																me.getFriendCount(),
																me.getBirthdayDate(), 
																me.getRelation(), 
																SocialNetworks.Facebook
																		.name());

														// friends here is always the empty placeholder set,
														// so the loop below does not run and friendsVO stays
														// empty.
														Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();

														if (friends != null
																&& !friends
																		.isEmpty()) {

															for (UserProfile eachFriend : friends) {
																friendsVO
																		.add(new UserProfileVO(
																				eachFriend
																						.getId(),
																				eachFriend
																						.getName(),
																				eachFriend
																						.getGender(),
																				eachFriend
																						.getLocale(),
																				eachFriend.getEmail(),
																				eachFriend.getPictureUrl(),
																				eachFriend.getFriendCount(),
																				me.getBirthdayDate(), 
																				me.getRelation(), 
																				SocialNetworks.Facebook.name()));
															}
														}

														Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();

														if (subscribers != null
																&& !subscribers
																		.isEmpty()) {
															for (UserProfile eachSubscriber : subscribers) {
																subscribersVO
																		.add(new UserProfileVO(
																				eachSubscriber
																						.getId(),
																				eachSubscriber
																						.getName(),
																				eachSubscriber
																						.getGender(),
																				eachSubscriber
																						.getLocale(),
																				eachSubscriber
																						.getEmail(),
																				eachSubscriber
																						.getPictureUrl(),
																				eachSubscriber
																						.getFriendCount(),
																				eachSubscriber
																						.getBirthdayDate(), 
																				eachSubscriber.getRelation(), 
																				SocialNetworks.Facebook
																						.name()));
															}
														}

														// Posts are copied without any comment merging; the
														// Facebook path takes comments from getComments() as
														// the provider returned them.
														Set<PostVO> postsVO = new HashSet<PostVO>();

														if (posts != null
																&& !posts.isEmpty()) {
															for (Post eachPost : posts) {
																postsVO.add(new PostVO(
																		eachPost.getPostId(),
																		eachPost.getMessage(),
																		eachPost.getLikes(),
																		eachPost.getComments()));
															}
														}

														return new FbUserStateEntity(
																meVO.getId(),
																SocialNetworks.Facebook
																		.name(),
																meVO,
																friendsVO,
																subscribersVO,
																postsVO,
																allLikedObjectId);

													}
												},
												executionContext);

							}

						}, executionContext);

		return createUserStateEntityFuture;
		
	}

	/**
	 * Builds the token owner's Facebook snapshot. All five helper futures start before any result
	 * is awaited, so the network requests can overlap.
	 */
	private static Future<UserState> createFromFacebookByAccessToken(
			final String facebookAccessToken, Token token) {
		
		NetworkProvider provider = NetworkProviderFactory.createProvider(
				SocialNetworks.Facebook, executionContext);

		List<Future<Map<String, Object>>> futures = new ArrayList<Future<Map<String, Object>>>();

		Future<Map<String, Object>> fetchMeFuture = meFuture(
				facebookAccessToken, provider, token);
		futures.add(fetchMeFuture);

		Future<Map<String, Object>> fetchFriendsFuture = friendsFuture(
				facebookAccessToken, provider, token);
		futures.add(fetchFriendsFuture);

		Future<Map<String, Object>> fetchSubscribersFuture = subscribersFuture(
				facebookAccessToken, provider, token);
		futures.add(fetchSubscribersFuture);

		Future<Map<String,Object>> fetchPostsFuture = postsFuture(
				facebookAccessToken, provider, token);
		futures.add(fetchPostsFuture);

		Future<Map<String, Object>> fetchAllLikedObjectIdFuture = likesFuture(
				facebookAccessToken, provider, token);
		futures.add(fetchAllLikedObjectIdFuture);

		// The combined future completes only after all five fetches have succeeded; the first
		// failure fails it.
		Future<Iterable<Map<String, Object>>> finalFuture = Futures.sequence(
				futures, executionContext);

		Future<UserState> createUserStateEntityFuture = finalFuture
				.flatMap(
						new Mapper<Iterable<Map<String, Object>>, Future<UserState>>() {

							@Override
							public Future<UserState> apply(
									final Iterable<Map<String, Object>> resultMap) {

								return Futures
										.future(
												new Callable<UserState>() {
													public UserState call()
															throws Exception {

														UserProfile me = null;

														Set<UserProfile> friends = null;

														Set<UserProfile> subscribers = null;

														Set<Post> posts = null;

														Set<String> allLikedObjectId = null;

														// Same key-based merge as the friend variant; the
														// order of the results does not matter because each
														// map is identified by its key.
														for (Map<String, Object> eachMap : resultMap) {
															if (eachMap
																	.get("me") != null) {
																me = (UserProfile) eachMap
																		.get("me");
															} else if (eachMap.get("friends") != null) {
																friends = (Set<UserProfile>) eachMap
																		.get("friends");

															} else if (eachMap
																	.get("subscribers") != null) {
																subscribers = (Set<UserProfile>) eachMap
																		.get("subscribers");
															} else if (eachMap
																	.get("posts") != null) {
																posts = (Set<Post>) eachMap
																		.get("posts");
															} else if (eachMap
																	.get("likes") != null) {
																allLikedObjectId = (Set<String>) eachMap
																		.get("likes");
															}

														}

														UserProfileVO meVO = new UserProfileVO(
																me.getId(), 
																me.getName(), 
																me.getGender(), 
																me.getLocale(),
																me.getEmail(),
																me.getPictureUrl(),
																me.getFriendCount(),
																me.getBirthdayDate(), 
																me.getRelation(), 
																SocialNetworks.Facebook
																		.name());

														Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();

														if (friends != null
																&& !friends
																		.isEmpty()) {

															for (UserProfile eachFriend : friends) {
																friendsVO
																		.add(new UserProfileVO(
																				eachFriend
																						.getId(),
																				eachFriend
																						.getName(),
																				eachFriend
																						.getGender(),
																				eachFriend
																						.getLocale(),
																				eachFriend.getEmail(),
																				eachFriend.getPictureUrl(),
																				eachFriend.getFriendCount(),
																				eachFriend.getBirthdayDate(), 
																				eachFriend.getRelation(), 
																				SocialNetworks.Facebook.name()));
															}
														}

														Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();

														if (subscribers != null
																&& !subscribers
																		.isEmpty()) {
															for (UserProfile eachSubscriber : subscribers) {
																subscribersVO
																		.add(new UserProfileVO(
																				eachSubscriber
																						.getId(),
																				eachSubscriber
																						.getName(),
																				eachSubscriber
																						.getGender(),
																				eachSubscriber
																						.getLocale(),
																				eachSubscriber
																						.getEmail(),
																				eachSubscriber
																						.getPictureUrl(),
																				eachSubscriber
																						.getFriendCount(),
																				eachSubscriber
																						.getBirthdayDate(), 
																				eachSubscriber.getRelation(), 
																				SocialNetworks.Facebook
																						.name()));
															}
														}

														Set<PostVO> postsVO = new HashSet<PostVO>();

														if (posts != null
																&& !posts.isEmpty()) {
															for (Post eachPost : posts) {
																postsVO.add(new PostVO(
																		eachPost.getPostId(),
																		eachPost.getMessage(),
																		eachPost.getLikes(),
																		eachPost.getComments()));
															}
														}

														// allLikedObjectId is null if the likes fetch
														// completed with a null set, because that map then
														// matches no branch of the merge.
														return new FbUserStateEntity(
																meVO.getId(),
																SocialNetworks.Facebook
																		.name(),
																meVO,
																friendsVO,
																subscribersVO,
																postsVO,
																allLikedObjectId);

													}
												}, executionContext);

							}

						}, executionContext);

		return createUserStateEntityFuture;
	}

	/**
	 * Blocking version of createFromFacebookByAccessToken: it runs the five fetches one after
	 * another on the calling thread.
	 */
	@Deprecated
	private static UserState createFromFacebookByAccessTokenSync(
			String fbAccessToken, Token token) {
		try {
			NetworkProvider provider = NetworkProviderFactory.createProvider(
					SocialNetworks.Facebook, executionContext);

			// The profile is fetched first, so a failure here skips the other four calls.
			UserProfile me = provider.fetchUserProfileByAccessTokenSync(
					fbAccessToken, token);
			Set<UserProfile> friends = provider
					.fetchUserFriendsByAccessTokenSync(fbAccessToken, token);
			Set<UserProfile> subscribers = provider
					.fetchUserSubscribersByAccessTokenSync(fbAccessToken, token);
			Set<Post> posts = provider
					.fetchUserPostsFromOwnWallByAccessTokenSync(fbAccessToken, token);
			Set<String> allLikedObjectId = provider
					.fetchUserAllUserLikesByAccessTokenSync(fbAccessToken, token);

			UserProfileVO meVO = new UserProfileVO(me.getId(), 
					me.getName(),
					me.getGender(), 
					me.getLocale(), 
					me.getEmail(),
					me.getPictureUrl(),
					me.getFriendCount(),
					me.getBirthdayDate(), 
					me.getRelation(), 
					SocialNetworks.Facebook.name());

			Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();

			if (friends != null && !friends.isEmpty()) {

				for (UserProfile eachFriend : friends) {
					friendsVO.add(new UserProfileVO(eachFriend.getId(), 
							eachFriend.getName(),
							eachFriend.getGender(), 
							eachFriend.getLocale(), 
							eachFriend.getEmail(), 
							eachFriend.getPictureUrl(),
							eachFriend.getFriendCount(),
							eachFriend.getBirthdayDate(), 
							eachFriend.getRelation(), 
							SocialNetworks.Facebook.name()));
				}
			}

			Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();

			if (subscribers != null && !subscribers.isEmpty()) {
				for (UserProfile eachSubscriber : subscribers) {
					subscribersVO.add(new UserProfileVO(
							eachSubscriber.getId(),
							eachSubscriber.getName(),
							eachSubscriber.getGender(), 
							eachSubscriber.getLocale(), 
							eachSubscriber.getEmail(),
							eachSubscriber.getPictureUrl(),
							eachSubscriber.getFriendCount(), 
							eachSubscriber.getBirthdayDate(),
							eachSubscriber.getRelation(), 
							SocialNetworks.Facebook.name()));
				}
			}

			Set<PostVO> postsVO = new HashSet<PostVO>();

			if (posts != null && !posts.isEmpty()) {
				for (Post eachPost : posts) {
					postsVO.add(new PostVO(eachPost.getPostId(),
							eachPost.getMessage(), eachPost.getLikes(), eachPost.getComments()));
				}
			}

			return new FbUserStateEntity(meVO.getId(),
					SocialNetworks.Facebook.name(), meVO, friendsVO,
					subscribersVO, postsVO, allLikedObjectId);
		} catch (Exception e) {
			// Any exception from the fetches or the conversion is rethrown as a ServiceException
			// that carries the cause and the token's account id.
			throw new ServiceException("Error in Connecting to FB", e,
					token.getAccountId());
		}
	}

	/**
	 * Wraps the profile under the key me so the merge loop can tell it apart. Futures.future adds
	 * one more asynchronous hop on executionContext, and every wrapper helper below uses this same
	 * pattern.
	 */
	private static Future<Map<String, Object>> meFuture(
			String facebookAccessToken, NetworkProvider provider,
			Token token) {
		return provider.fetchUserProfileByAccessToken(
				facebookAccessToken, token).flatMap(
				new Mapper<UserProfile, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final UserProfile me) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("me", me);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}
	
	/**
	 * Same wrapping as meFuture, but the profile is loaded by the given user id with the caller's
	 * token.
	 */
	private static Future<Map<String, Object>> meByIdFuture
    (final String friendId,
			String facebookAccessToken, NetworkProvider provider,Token token){
		
		return provider.fetchUserProfileByUserId(friendId, 
				facebookAccessToken, token).flatMap(
				new Mapper<UserProfile, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final UserProfile me) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("me", me);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}

	/**
	 * Puts the friend set under the key friends; a null set produces a map that the merge loop
	 * skips.
	 */
	private static Future<Map<String, Object>> friendsFuture(
			String facebookAccessToken, NetworkProvider provider,
			Token token) {
		return provider.fetchUserFriendsByAccessToken(
				facebookAccessToken, token).flatMap(
				new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final Set<UserProfile> friends) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("friends", friends);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}

	/**
	 * Puts the subscriber set under the key subscribers for the merge loop.
	 */
	private static Future<Map<String, Object>> subscribersFuture(
			String facebookAccessToken, NetworkProvider provider, Token token) {
		return provider.fetchUserSubscribersByAccessToken(
				facebookAccessToken, token).flatMap(
				new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final Set<UserProfile> subscribers) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("subscribers",
														subscribers);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}
	
	/**
	 * Subscribers of the given user id, stored under the same key as in the own-account fetch so
	 * one merge loop serves both paths.
	 */
	private static Future<Map<String, Object>> subscribersByIdFuture(
			final String friendId,
			String facebookAccessToken, NetworkProvider provider, Token token){
		
		return provider.fetchUserSubscribersByUserId(friendId, 
				facebookAccessToken, token).flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
	        @Override
	        public Future<Map<String, Object>> apply(final Set<UserProfile> subscribers) {
	          return Futures.future( new Callable<Map<String, Object>>() {
	              public Map<String, Object> call() throws Exception {

						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("subscribers",
								subscribers);

						return resultMap;
					}
				}, executionContext);
			}
		}, executionContext);
	
	}
	
	/**
	 * Posts from the given user's wall, stored under the key posts.
	 */
	private static Future<Map<String, Object>> postsByIdFuture
	  (final String friendId, String facebookAccessToken, 
			  NetworkProvider provider, Token token){
		
		return provider.fetchUserPostsFromFriendWallByUserId(friendId,
				facebookAccessToken, token)
				
				.flatMap(new Mapper<Set<Post>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final Set<Post> posts) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("posts", posts);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}
	

	/**
	 * Posts from the token owner's own wall, stored under the key posts.
	 */
	private static Future<Map<String, Object>> postsFuture(
			String facebookAccessToken, NetworkProvider provider, Token token) {
		return provider.fetchUserPostsFromOwnWallByAccessToken(
				facebookAccessToken, token).flatMap(
				new Mapper<Set<Post>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final Set<Post> posts) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("posts", posts);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}

	/**
	 * Liked-object ids under the key likes; this key is checked last in the merge chain.
	 */
	private static Future<Map<String, Object>> likesFuture(
			String facebookAccessToken, NetworkProvider provider, Token token) {
		return provider.fetchUserAllUserLikesByAccessToken(
				facebookAccessToken, token).flatMap(
				new Mapper<Set<String>, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final Set<String> likes) {
						return Futures
								.future(
										new Callable<Map<String, Object>>() {
											public Map<String, Object> call()
													throws Exception {

												Map<String, Object> resultMap = new HashMap<String, Object>();
												resultMap.put("likes", likes);

												return resultMap;
											}
										}, executionContext);
					}
				}, executionContext);
	}

}
