/*
 * Models one user, friend or SNS-only contact for the comic app, holding its account record,
 * avatar model, loaded avatar data, SNS id maps and friend lists. A constructor taking an account
 * runs create(), which may make this the user player; actualCreate() then either loads the avatar
 * from local storage or starts a server fetch through _loadAvatarData and _downloadAvatar.
 * Download results come back as EventBus messages: onEvent(DownloadAvatarEventMsg) posts
 * LOAD_AVATAR_SUCCESS or LOAD_AVATAR_FAIL, and onEvent(PlayerEventMsg) turns those into
 * LOAD_PLAYER_SUCCESS or LOAD_PLAYER_FAIL. save() stores the models, avatar files and a rendered
 * icon, and it may set toupload so that the following PLAYER_ICON_CHANGED event uploads the
 * avatar. Every constructor registers the instance on the default EventBus, and dispose() must
 * unregister it.
 */
package air.mobi.xy3d.comics.player;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.api.WeUploadMgr;
import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.comics.WeAvatarManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.event.DownloadAvatarEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.SharedSettingUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.model.WeModelAvatar;
import air.mobi.xy3d.comics.model.WeModelSnsUser;
import air.mobi.xy3d.comics.render.IRenderComicCallBack;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.privevik.LibComic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player {

	private static final String TAG = Player.class.getSimpleName();
	/**
	 * Shared by all Player instances. createDefaultFriends builds it once, on the first getFriends
	 * call, from the stored default ids plus a fixed id string.
	 */
	private static List<Player> defaultFriendList;
	/**
	 * Friends appended by _loadFriendsData and merged with the defaults by getFriends. getFriends
	 * casts it to ArrayList, so any list passed to setM_friendList must be an ArrayList.
	 */
	private List<Player> m_friendList = new ArrayList<Player>();
	/**
	 * Maps an SNS type to this account's id on that network, parsed from the account's sns JSON.
	 * getWeiboUID and getSnsIDByType check it before m_bind.
	 */
	private Map<String, String> m_sns;
	private Map<String, String> m_snsname;
	private Map<String, String> m_bind;
	/**
	 * Maps a friend source ("nienie", "qq", "weibo", "mobile", "weixin", "system") to account ids.
	 * Code that reads the field directly expects getM_snsFriends to have created it already.
	 */
	private Map<String, CopyOnWriteArrayList<String>> m_snsFriends;
	/**
	 * A null value marks the player as SNS-only (see isSNSOnly). Most account-based getters then
	 * switch to m_snsData.
	 */
	private WeModelAccount m_accountData;
	/**
	 * Other avatars of this account, parsed from its avatars JSON. Keys are the sub ids that
	 * save() writes, and values are version strings read back with Integer.parseInt.
	 */
	private Map<String, String> m_otherAvatars;
	private Map<String, String> m_friendsName;

	private WeModelAvatar m_avatarModel;
	private AvatarData m_avatar;

	/**
	 * Set when an avatar fetch starts and cleared by the load result events or setAvatarData. It
	 * is volatile, so a write is seen by readers on any thread.
	 */
	private volatile boolean isLoading = false;
	private WeModelSnsUser m_snsData;

	private String m_snsType;

	public String getM_snsType() {
		return m_snsType;
	}

	public void setM_snsType(String m_snsType) {
		this.m_snsType = m_snsType;
	}

	/**
	 * Set by save() and consumed once by the PLAYER_ICON_CHANGED handler, which uploads the avatar
	 * after the icon render finishes.
	 */
	private boolean toupload = false;

	/**
	 * Builds a placeholder local player with idx "-1", so isLocal() is true. Versions are 0, the
	 * avatar has mainID -1 and subID 0, and the sns map starts empty.
	 */
	public Player() {
		LogHelper.d(TAG, "create temp player...");
		m_accountData = new WeModelAccount();
		m_accountData.setIdx("-1");
		m_accountData.setName("");
		m_accountData.setVersion(0);

		m_avatarModel = new WeModelAvatar();
		m_avatarModel.setVersion(0);
		m_avatarModel.setIdx("-1");
		m_avatarModel.setMainID(-1);
		m_avatarModel.setSubID(0);

		setM_snsType("");

		m_sns = new HashMap<String, String>();
		EventBus.getDefault().register(this);
	}

	public Player(WeModelAccount account, boolean isUserPlayer) {
		LogHelper.d(TAG, "create player from account..." + isUserPlayer + "  " + account.getIdx());
		// Registers before create() posts PLAYER_INIT. For the user player, actualCreate is left
		// to a later call such as reloadPlayer.
		EventBus.getDefault().register(this);
		create(account, isUserPlayer);
		if (!isUserPlayer) {
			actualCreate();
		}
	}

	/**
	 * m_accountData stays null here, so this player is SNS-only, and getName, getID and getSex
	 * read m_snsData.
	 */
	public Player(WeModelSnsUser snsInfo) {
		LogHelper.d(TAG, "create player from sns...");
		m_snsData = snsInfo;
		EventBus.getDefault().register(this);
	}

	/**
	 * Unlike the account constructor, this always runs actualCreate, even for the user player.
	 */
	public void reloadPlayer(WeModelAccount account, boolean isUserPlayer) {
		create(account, isUserPlayer);
		actualCreate();
	}

	public void dispose() {
		// Without this call the EventBus keeps referencing the player and keeps delivering events
		// to it.
		EventBus.getDefault().unregister(this);
	}

	public int getVersion() {
		return isSNSOnly() ? 0 : m_accountData.getVersion();
	}

	public int getSex() {
		// For account players this reads the loaded avatar body, so m_avatar must already be set.
		return isSNSOnly() && m_snsData != null ? (m_snsData.getSex()) : m_avatar.getBody()
				.getSex();
	}

	public String getAccountId() {
		return (m_accountData == null ? "" : m_accountData.getIdx());
	}

	public String getName() {
		return isSNSOnly() ? (m_snsData != null ? (m_snsData.getName()) : "") : m_accountData
				.getName();
	}

	/**
	 * Only account players are renamed. For the local user player (idx "-1"), a first naming at
	 * version 1 raises both the account and avatar versions to 2; any other version is left as it
	 * is.
	 */
	public void setName(String name) {
		if (!isSNSOnly()) {
			m_accountData.setName(name);
			// 初次命名之后要修改account version为2
			if ((WePlayerMgr.getUserPlayer() == this) && m_accountData.getIdx().equals("-1") && (m_accountData.getVersion()==1)) {
				m_accountData.setVersion(2);
				m_avatarModel.setVersion(2);
			}
		}
	}

	/**
	 * SNS-only players use a fixed temp folder. Otherwise the folder comes from mainID, plus subID
	 * when it is positive. For example, mainID 12 with subID 0 gives getUserAvatarPath("12", null)
	 * + "/avatar.png". The result is null when there is no avatar model.
	 */
	public String getUserIconPath() {
		String path = null;

		if (isSNSOnly()) {
			path = FileHelper.getInstance().getUserAvatarPath("nienienofacetemp") + "/avatar.png";
		}
		else {
			if (m_avatarModel != null) {
				String icon = "" + m_avatarModel.getMainID();
				String user = null;
				if (m_avatarModel.getSubID() > 0) {
					user = "" + m_avatarModel.getSubID();
				}
				path = FileHelper.getInstance().getUserAvatarPath(icon, user) + "/avatar.png";
			}
		}

		return path;
	}

	public String getID() {
		// Account players return the numeric getId(), not the idx string that getAccountId
		// returns.
		return isSNSOnly() && m_snsData != null ? m_snsData.getIdx() : (m_accountData.getId() + "");
	}

	public String getWeiboUID() {
		return m_sns != null && m_sns.containsKey("weibo") ? m_sns.get("weibo") : null;
	}

	public WeModelSnsUser getSnsInfo() {
		return m_snsData;
	}

	public boolean isLocal() {
		// idx "-1" marks an account that has no server id yet.
		return m_accountData != null && m_accountData.getIdx().equals("-1");
	}

	public boolean isSNSOnly() {
		return m_accountData == null;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isUserPlayer() {
		// An SNS-only player has an account id of "", so it matches only if the current account id
		// is also "".
		return WePlayerMgr.getUserData().getCurrentAccountID().equals(getAccountId());
	}

	public WeModelAvatar getM_avatarModel() {
		return this.m_avatarModel;
	}

	public void setM_avatarModel(WeModelAvatar m_avatarModel) {
		this.m_avatarModel = m_avatarModel;
	}

	public boolean isCanMakeAvatar() {
		return m_avatarModel.getSubID() > 0;
	}

	/**
	 * Returns the first source whose list contains the id, or null if none does. HashMap order is
	 * unspecified, so an id listed under several sources may give any of them.
	 */
	public String getFriendsTypeByAccountID(String accountid) {

		String re = null;
		Iterator<String> it = m_snsFriends.keySet().iterator();

		while (it.hasNext()) {
			String snstype = it.next().toString();

			CopyOnWriteArrayList<String> friendsInType = m_snsFriends.get(snstype);
			if (friendsInType.contains(accountid)) {
				re = snstype;
				break;
			}
		}
		return re;
	}

	public String getSnsIDByType(String type) {
		return (m_sns != null && m_sns.containsKey(type)) ? m_sns.get(type)
				: ((m_bind != null && m_bind.containsKey(type)) ? m_bind.get(type) : null);
	}

	/**
	 * A friend player with an entry keyed by the current user's id gets that avatar. Otherwise the
	 * loop looks up or creates a model for every entry and returns the last one in HashMap order.
	 * Either way, missing models are created as a side effect. It returns null when the map is
	 * null or empty.
	 */
	private WeModelAvatar getOtherAvatar() {
		WeModelAvatar avatarModel = null;
		if (m_otherAvatars == null) {
			return avatarModel;
		}
		String key;
		key = WePlayerMgr.getUserData().getCurrentAccountID();
		if (!isUserPlayer() && m_otherAvatars.containsKey(key)) {

			avatarModel = WeAvatarManager.getInstance().getWeModelAvatar(getAccountId(),
					key, Integer.parseInt(m_otherAvatars.get(key)));

			if (avatarModel == null) {
				avatarModel =
						WeAvatarManager.getInstance().createModelAvatar(getAccountId(), key, Integer.parseInt(m_otherAvatars.get(key)));
			}
		}
		else {

			Iterator<String> itera = m_otherAvatars.keySet().iterator();
			while (itera.hasNext()) {
				key = itera.next().toString();
				avatarModel =
						WeAvatarManager.getInstance().getWeModelAvatar(getAccountId(), key, Integer.parseInt(m_otherAvatars.get(key)));
				if (avatarModel == null) {
					avatarModel =
							WeAvatarManager.getInstance().createModelAvatar(getAccountId(), key, Integer.parseInt(m_otherAvatars.get(key)));
				}
			}
		}
		return avatarModel;
	}

	/**
	 * The first player created, or one flagged as the user player, becomes WePlayerMgr's user
	 * player before PLAYER_INIT is posted.
	 */
	private void create(WeModelAccount account, boolean isUserPlayer) {

		m_accountData = account;
		if (WePlayerMgr.getUserPlayer() == null || isUserPlayer) {
			WePlayerMgr.setUserPlayer(this);
		}

		EventBus.getDefault().post(new PlayerEventMsg(EventID.PLAYER_INIT, "", this));
	}

	/**
	 * Reads the account's other avatars; with none stored the map is empty.
	 */
	private void parseOtherAvatars() {
		if (m_accountData.getAvatarsString() != null) {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, String>>() {
			}.getType();
			try {
				// On malformed JSON the catch leaves m_otherAvatars as it was, which may still be
				// null.
				m_otherAvatars = gson.fromJson(m_accountData.getAvatarsString(), type);
			} catch (JsonSyntaxException e1) {
				e1.printStackTrace();
				LogHelper.e(TAG, "error json: " + m_accountData.getAvatarsString());
			}
		}
		else {
			m_otherAvatars = new HashMap<String, String>();
		}
	}

	/**
	 * First makes sure an account record exists for every friend id the user player knows about.
	 * It then either fetches the avatar from the server, or restores it from local storage,
	 * falling back to a server fetch, and re-parses the SNS maps.
	 */
	public void actualCreate() {
		// Goes through getM_snsFriends so the user player's map is created, seeded with "system",
		// if it was still null.
		Map<String, CopyOnWriteArrayList<String>> m_snsFriends = WePlayerMgr.getUserPlayer().getM_snsFriends();
		try {
			Map<String, CopyOnWriteArrayList<String>> sf = m_snsFriends;
			LogHelper.i(TAG, "actualCreate getM_snsFriends " + getAccountId());
			Iterator<String> it2 = sf.keySet().iterator();
			while (it2.hasNext()) {
				String snstype = it2.next().toString();
				CopyOnWriteArrayList<String> friendsInType;
				friendsInType = sf.get(snstype);
				Iterator<String> frients = friendsInType.iterator();
				while (frients.hasNext()) {
					String accountID = frients.next();
					WeAccountMgr.getInst().checkCreateAccount(accountID);
				}
			}
		} catch (JsonSyntaxException e1) {
			e1.printStackTrace();
			LogHelper.e(TAG, "error json: ");
		}

		// A registered account with version -1 has no avatar stored locally, so only the server
		// path runs and the SNS maps below are not parsed.
		if (!m_accountData.getIdx().equals("-1") && m_accountData.getVersion() == -1) {
			// 本地没有这个account的avatar,需要从服务器重新获取avatar。
			LogHelper.i(TAG, "actualCreate init avatar data " + getAccountId());
			isLoading = true;
			if (isUserPlayer()) {
				// A null account makes the request fetch the user's own avatar; a friend passes
				// its own account.
				_loadAvatarData(null);
			}
			else {
				_loadAvatarData(m_accountData);
			}
		}
		else {
			parseOtherAvatars();

			m_avatarModel =
					WeAvatarManager.getInstance().getWeModelAvatar(m_accountData.getIdx(),
							m_accountData.getVersion());

			// If the user player has no stored avatar, or only a version-0 one, it borrows one of
			// its other avatars that has a positive version.
			if (isUserPlayer() && (m_avatarModel == null || m_avatarModel.getVersion() == 0)) {
				WeModelAvatar defaultavatarModel = getOtherAvatar();

				if (defaultavatarModel != null && defaultavatarModel.getVersion() > 0) {
					m_avatarModel = defaultavatarModel;
				}
			}

			// Only a positive version means avatar data can be read from storage.
			if (m_avatarModel != null && m_avatarModel.getVersion() > 0) {
				m_avatar = WeAvatarManager.getInstance().getAvatarData(m_avatarModel);

			}

			if (m_accountData.getFriendsNameString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {
				}.getType();
				m_friendsName = gson.fromJson(m_accountData.getFriendsNameString(), type);

			}
			else {
				m_friendsName = new HashMap<String, String>();
			}

			// Here an outdated avatar type still ends in LOAD_AVATAR_SUCCESS after
			// NEED_UPDATE_AVATAR_YTPE. In _downloadAvatar(int), an outdated type posts only the
			// update event.
			if (m_avatar != null) {
				setAvatarData(m_avatar);
				if (isUserPlayer()) {
					LogHelper.d(TAG,
							"loadPlayer m_avatar.getAvatarType_version(): "
									+ m_avatar.getAvatarType_version() + " CommicApplication.AvatarType_Version: "
									+ CommicApplication.AvatarType_Version + "   " + getAccountId());
					if (m_avatar.getAvatarType_version() < CommicApplication.AvatarType_Version) {
						EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_UPDATE_AVATAR_YTPE, "", this));
					}
				}
				EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_SUCCESS, "", this));
			}
			else {
				LogHelper.i(TAG, "actualCreate avatar is still null " + getAccountId());
				// A local account has nothing on the server, so the UI is asked to create an
				// avatar instead of fetching one.
				if (isLocal()) {
					EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_CREATE_PLAYER_AVATAR, "", this));
				}
				else {
					isLoading = true;
					if (isUserPlayer()) {
						_loadAvatarData(null);
					}
					else {
						_loadAvatarData(m_accountData);
					}
				}
			}

			if (m_accountData.getSnsString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {
				}.getType();
				try {
					// A null string clears the map in the else branch; malformed JSON keeps the
					// previous map.
					m_sns = gson.fromJson(m_accountData.getSnsString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "error json: " + m_accountData.getSnsString());
				}

			} else {
				m_sns = null;
			}
			if (m_accountData.getSnsNameString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {
				}.getType();
				try {
					m_snsname = gson.fromJson(m_accountData.getSnsNameString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "error json: " + m_accountData.getSnsNameString());
				}

			}
			else {
				m_snsname = null;
			}
			if (m_accountData.getSnsFriendsString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<Map<String, CopyOnWriteArrayList<String>>>() {
				}.getType();
				Map<String, CopyOnWriteArrayList<String>> map;
				try {
					map = gson.fromJson(m_accountData.getSnsFriendsString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "error json: " + m_accountData.getSnsFriendsString());
				}

			}
			if (m_accountData.getBindString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {
				}.getType();
				try {
					m_bind = gson.fromJson(m_accountData.getBindString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "error json: " + m_accountData.getBindString());
				}

			}
			else {
				m_bind = null;
			}
		}
	}

	/**
	 * If the user player is still local, the server lookup is skipped and the version of the
	 * passed account is used directly. Otherwise the avatar API result (result 0) refreshes
	 * m_accountData before downloading. On an error code, a JSON error or a network error, a retry
	 * is tried first, and LOAD_AVATAR_FAIL is posted only once retries run out.
	 */
	private void _loadAvatarData(WeModelAccount weModelAccount) {

		String account = null;
		if(weModelAccount != null) {
			account = weModelAccount.getIdx();
		}
		
		
		LogHelper.w(TAG, "_loadAvatarData():" + getAccountId());

		if (WePlayerMgr.getUserPlayer().isLocal()) {
			m_accountData = weModelAccount;
			int avatar_version = m_accountData.getVersion();

			_downloadAvatar(avatar_version);
			// 需要进行下载人物
		}
		else {

			DownloadWrapper.getInstance().requestAvatarApi(WePlayerMgr.getUserData().getToken(), account,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {

							try {
								int result = response.getInt("result");
								if (result == 0) {
									// The response is written into this player's own account
									// record, which updates its version and SNS and avatar strings
									// before _downloadAvatar reads them.
									setWeAccountDataFromJSON(m_accountData, response);
									int avatar_version = m_accountData.getVersion();

									_downloadAvatar(avatar_version);
								}
								else {
									WeServerAPI.handleErrorCode(result);
									if (!retryDownloadAvatar()) {
										EventBus.getDefault().post(
												new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, "", Player.this));
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
								if (!retryDownloadAvatar()) {
									EventBus.getDefault().post(
											new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, e.getLocalizedMessage(), Player.this));
								}
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (!retryDownloadAvatar()) {
								EventBus.getDefault().post(
										new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, error.getLocalizedMessage(), Player.this));
							}
						}
					});

		}
		
		
	}

	/**
	 * Resolves the avatar model for this version, falling back to another avatar for non-user
	 * players and creating an empty model if needed. It persists the state, then decides between
	 * asking the user to pick or create an avatar, using local avatar data, or downloading it.
	 */
	private void _downloadAvatar(int avatar_version) {

		LogHelper.i(TAG, "_downloadAvatar: " + avatar_version);
		if (WePlayerMgr.getUserPlayer() != null) {
			m_avatarModel = WeAvatarManager.getInstance().getWeModelAvatar(m_accountData.getIdx(), avatar_version);

			if (!WePlayerMgr.getUserPlayer().equals(this) && (m_avatarModel == null || m_avatarModel.getVersion() == 0)) {
				WeModelAvatar defaultavatarModel = getOtherAvatar();
				if (defaultavatarModel != null && defaultavatarModel.getVersion() > 0) {
					m_avatarModel = defaultavatarModel;

				}
			}

			if (m_avatarModel == null) {
				// A null sub id makes this model the account's own avatar rather than one made for
				// another user.
				m_avatarModel =
						WeAvatarManager.getInstance().createModelAvatar(m_accountData.getIdx(), null, avatar_version);
			}

			if (m_accountData.getSnsString() != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {
				}.getType();
				try {
					m_sns = gson.fromJson(m_accountData.getSnsString(), type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					LogHelper.e(TAG, "error json: " + m_accountData.getSnsString());
				}

			}
			parseOtherAvatars();
			// Passing false keeps all versions unchanged. An icon is still rendered if the player
			// is SNS-only or its idx is "-1".
			save(false);

			// Version 0 means the account has no avatar yet. Only the user player is prompted: it
			// selects when other avatars exist and creates one otherwise.
			if (m_avatarModel.getVersion() == 0) {
				Player player = WePlayerMgr.getUserPlayer();
				if (player == this) {
					if (m_otherAvatars != null && m_otherAvatars.size() > 0) {
						EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_SELECT_PLAYER_AVATAR, "", this));
					}
					else {
						EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_CREATE_PLAYER_AVATAR, "", this));
					}
				}
			}
			else {
				m_avatar = WeAvatarManager.getInstance().getAvatarData(m_avatarModel);

				if (m_avatar != null) {
					LogHelper.d(TAG,
							"loadPlayer m_avatar.getAvatarType_version(): "
									+ m_avatar.getAvatarType_version() + " CommicApplication.AvatarType_Version: "
									+ CommicApplication.AvatarType_Version);
					if (m_avatar.getAvatarType_version() < CommicApplication.AvatarType_Version) {
						EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_UPDATE_AVATAR_YTPE, "", this));
					}
					else {
						setAvatarData(m_avatar);
						EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_SUCCESS, "", this));
					}
				}
				else {
					// No avatar data on disk for this model, so it is requested from the network;
					// the result arrives in onEvent(DownloadAvatarEventMsg).
					_downloadAvatar();
				}
			}
		}
	}

	private void _downloadAvatar() {
		LogHelper.d(TAG, "download avatar:" + getAccountId());
		DownloadWrapper.getInstance().requestUser(m_avatarModel.getMainID(), m_avatarModel.getSubID(),
				m_avatarModel.getVersion(), false);
	}

	/**
	 * Retry budget for this Player instance. Nothing in this class resets it.
	 */
	private int retryLoadAvatarCount = 3;

	private boolean retryDownloadAvatar() {

		boolean bHas = true;
		LogHelper.d(TAG, "retry download avatar:" + getAccountId() + "retrycount: " + retryLoadAvatarCount);
		// The count is decremented before the null check short-circuits. Starting at 3, the first
		// three calls request again and return true, and the fourth sees 0 and returns false. A
		// null model returns false but still uses up a count.
		if (retryLoadAvatarCount-- > 0 && m_avatarModel != null) {
			DownloadWrapper.getInstance().requestUser(m_avatarModel.getMainID(), m_avatarModel.getSubID(),
					m_avatarModel.getVersion(), true);
		}
		else {
			bHas = false;
		}
		return bHas;
	}

	/**
	 * Both requests run on their own. block runs only after the general friends request succeeds,
	 * and not when the nienie request finishes.
	 */
	public void getAllFriends(final SnsMgr.voidBlock block) {
		_loadNienieFriendsData();
		_loadFriendsData(block);

	}

	public void getAllFriendsInBackground() {
		_loadNienieFriendsData();
		_loadFriendsData(null);
	}

	private void _loadNienieFriendsData() {
		// The "nienie" entry is removed before the request, so it is absent until a response with
		// a "data" array puts it back; on failure it stays absent.
		m_snsFriends.remove("nienie");
		LogHelper.d(TAG, "nienie friends: " + getAccountId());
		WeServerAPI.nienieFriends(WePlayerMgr.getUserData().getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					LogHelper.d(TAG, "nienie friends: " + response.toString());
					JSONArray nienieFriends = response.optJSONArray("data");
					if (nienieFriends != null) {

						CopyOnWriteArrayList<String> nienieFriendsList = new CopyOnWriteArrayList<String>();

						for (int index = 0; index < nienieFriends.length(); index++) {
							JSONObject friend_obj = nienieFriends.getJSONObject(index);
							WeModelAccount data = new WeModelAccount();

							try {
								// A friend whose data cannot be read is skipped. Each remaining
								// friend is stored in the DAO and turned into a Player before its
								// id is recorded.
								setWeAccountDataFromJSON(data, friend_obj);
							} catch (Exception e) {
								LogHelper.d(TAG, "set account data fail");
								e.printStackTrace();
								continue;
							}

							CommicApplication.getDAO().getWeModelAccountDao().insertOrReplace(data);

							Player friend = WePlayerMgr.createPlayer(data, false);
							nienieFriendsList.add(friend.getAccountId());
						}
						m_snsFriends.put("nienie", nienieFriendsList);
						EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_NIENIE_FRIENDS_SUCCESS, "", Player.this));
					}

				} catch (Exception e) {
					WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.d(TAG, "nienie friends error" + error.toString());
				EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_NIENIE_FRIENDS_FAIL, error.getLocalizedMessage(), Player.this));
				WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
			}
		});
	}

	/**
	 * Only a result of 0 updates state: SNS id lists, friend players from "users" and "stars", and
	 * the "system" list. It then saves, calls block and posts LOAD_FRIENDS_SUCCESS. A JSON or
	 * network error posts LOAD_FRIENDS_FAIL.
	 */
	private void _loadFriendsData(final SnsMgr.voidBlock block) {
		LogHelper.d(TAG, "load friends:" + getAccountId());
		WeServerAPI.friends(WePlayerMgr.getUserData().getToken(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LogHelper.d(TAG, "friendsnew" + response.toString());

				try {
					int result = response.getInt("result");
					Map<String, CopyOnWriteArrayList<String>> m_snsListFriends = new HashMap<String, CopyOnWriteArrayList<String>>();

					if (result == 0) {
						Type type = new TypeToken<HashMap<String, CopyOnWriteArrayList<String>>>() {
						}.getType();

						Iterator<?> it = response.keys();
						CopyOnWriteArrayList<Player> temp_friendList = new CopyOnWriteArrayList<Player>();
						while (it.hasNext()) {
							String key = (String) it.next();
							if ("snslist".equals(key)) {
								m_snsListFriends = new Gson().fromJson(response.getJSONObject("snslist").toString(), type);

								// The else-if chain stores just the first source present, in the
								// order qq, weibo, mobile, weixin. For example, a snslist with
								// both qq and weibo updates only "qq", although the whole snslist
								// JSON is saved on the account.
								if (m_snsListFriends.get("qq") != null) {
									m_snsFriends.put("qq", m_snsListFriends.get("qq"));
								}
								else if (m_snsListFriends.get("weibo") != null) {
									m_snsFriends.put("weibo",
											m_snsListFriends.get("weibo"));
								}
								else if (m_snsListFriends.get("mobile") != null) {
									m_snsFriends.put("mobile",
											m_snsListFriends.get("mobile"));
								}
								else if (m_snsListFriends.get("weixin") != null) {
									m_snsFriends.put("weixin",
											m_snsListFriends.get("weixin"));
								}

								m_accountData.setSnsFriendsString(response.getJSONObject("snslist").toString());
							}

							if ("users".equals(key)) {
								JSONArray friends = response.getJSONArray("users");
								for (int index = 0; index < friends.length(); index++) {
									WeModelAccount data = new WeModelAccount();
									JSONObject friend_obj = friends.getJSONObject(index);
									try {
										setWeAccountDataFromJSON(data, friend_obj);
									} catch (Exception e) {
										e.printStackTrace();
										continue;
									}

									// data will be add to temp array
									CommicApplication.getDAO().getWeModelAccountDao().insertOrReplace(data);
									Player friend = WePlayerMgr.createPlayer(data, false);
									temp_friendList.add(friend);
								}

							}

							if ("stars".equals(key)) {
								JSONArray stars = response.getJSONArray("stars");
								CopyOnWriteArrayList<String> starsList = new CopyOnWriteArrayList<String>();

								for (int index = 0; index < stars.length(); index++) {
									WeModelAccount data = new WeModelAccount();
									JSONObject friend_obj = stars.getJSONObject(index);
									try {
										setWeAccountDataFromJSON(data, friend_obj);
									} catch (Exception e) {
										e.printStackTrace();
										continue;
									}
									// data will be add to temp array
									CommicApplication.getDAO().getWeModelAccountDao().insertOrReplace(data);
									Player friend = WePlayerMgr.createPlayer(data, false);
									temp_friendList.add(friend);
									starsList.add(friend.getAccountId());
								}

								// "system" is replaced with the ids of the returned stars, and
								// saveDefaultFriends later persists this list.
								m_snsFriends.put("system", starsList);
							}

						}
						// Appends without checking for duplicates; getFriends removes repeated
						// account ids later.
						m_friendList.addAll(temp_friendList);
						save(false);

						if (block != null) {
							block.voidBlockMethod();
						}
						EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_FRIENDS_SUCCESS, "", Player.this));
					}
				} catch (JSONException e) {
					WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
					e.printStackTrace();
					EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_FRIENDS_FAIL, e.getLocalizedMessage(), Player.this));
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelper.d(TAG, "friendsnew error" + error.toString());
				EventBus.getDefault().post(
						new PlayerEventMsg(EventID.LOAD_FRIENDS_FAIL, error.getLocalizedMessage(), Player.this));
				WeServerAPI.handleErrorCode(WeServerAPI.NetWorkError);
			}
		});
	}

	/**
	 * Copies server fields into accountData, preferring "account" over "userid" and "name" over
	 * "username". Ids go through int parsing, so "007" is stored as "7", and a non-numeric id
	 * leaves idx unchanged. A missing JSON object field is stored as "{}". A JSONException stops
	 * the remaining fields and is swallowed, so the record may be only partly filled.
	 */
	private void setWeAccountDataFromJSON(WeModelAccount accountData, JSONObject response) {
		try {
			if (response.has("account")) {
				try {
					int idx = Integer.parseInt(response.getString("account"));
					accountData.setIdx(idx + "");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else if (response.has("userid")) {
				try {
					int idx = Integer.parseInt(response.getString("userid"));
					accountData.setIdx(idx + "");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if (response.has("name")) {
				accountData.setName(response.getString("name"));
			}
			else if (response.has("username")) {
				accountData.setName(response.getString("username"));
			}

			if (response.has("avatar_ver")) {
				try {
					int avatar_version = response.getInt("avatar_ver");
					accountData.setVersion(avatar_version);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (response.has("avatars")) {
				accountData.setAvatarsString(response.getJSONObject("avatars").toString());
			}else {
				accountData.setAvatarsString("{}");
			}

			if (response.has("sns")) {
				accountData.setSnsString(response.getJSONObject("sns").toString());
			}else {
				accountData.setSnsString("{}");
			}

			if (response.has("snsname")) {
				accountData.setSnsNameString(response.getJSONObject("snsname").toString());
			}else {
				accountData.setSnsNameString("{}");
			}

			if (response.has("bind")) {
				accountData.setBindString(response.getJSONObject("bind").toString());
			}else {
				accountData.setBindString("{}");
			}

			if (response.has("avatars")) {
				accountData.setAvatarsString(response.getJSONObject("avatars").toString());
			}else {
				accountData.setAvatarsString("{}");
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * The stored default ids come first, followed by the ids from the fixed string split on "-".
	 * Each id gets an account from checkCreateAccount and a Player, and the static list is
	 * replaced.
	 */
	private List<Player> createDefaultFriends() {
		defaultFriendList = new ArrayList<Player>();
		String friendlist_temp = "33-174";
		String[] friends = friendlist_temp.split("-");
		List<String> friendsList = Arrays.asList(friends);
		CopyOnWriteArrayList<String> defaultFriendsIds = getDefaultFriends();
		defaultFriendsIds.addAll(friendsList);
		for (int i = 0; i < defaultFriendsIds.size(); i++) {
			String friend_account = defaultFriendsIds.get(i);
			WeModelAccount defaultAccount = WeAccountMgr.getInst().checkCreateAccount(friend_account);
			Player friend = WePlayerMgr.createPlayer(defaultAccount, false);
			defaultFriendList.add(friend);
		}

		return defaultFriendList;
	}

	public void onEvent(PlayerEventMsg event) {
		// Every registered Player receives every PlayerEventMsg, so events for other players are
		// ignored here.
		if (event.player != this) {
			return;
		}
		switch (event.id) {
			case LOAD_AVATAR_SUCCESS: {
				LogHelper.d(TAG, "player load success:" + getAccountId());
				isLoading = false;
				EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_PLAYER_SUCCESS, "", this));
			}
				break;
			case LOAD_AVATAR_FAIL:
				LogHelper.d(TAG, "player load fail:" + getAccountId());
				isUserPlayer();
				isLoading = false;
				EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_PLAYER_FAIL, "", this));
				break;
			// toupload is cleared before uploading, so one save triggers at most one upload. The
			// user player uploads with false, an SNS-only player uses the no-face upload, and
			// others upload with true.
			case PLAYER_ICON_CHANGED: {
				if (toupload) {
					toupload = false;
					if (isUserPlayer()) {
						WeUploadMgr.getInst().uploadAvatarData(this, false);
					}
					else if (isSNSOnly()) {
						WeUploadMgr.getInst().uploadAvatarDataForNoFace(this);
					}
					else {
						WeUploadMgr.getInst().uploadAvatarData(this, true);
					}
				}
			}
			default:
				break;
		}

	}

	/**
	 * Handles the result of a requestUser download made by _downloadAvatar or retryDownloadAvatar:
	 * it loads the avatar data, retries on failure, and posts the final load event.
	 */
	public void onEvent(DownloadAvatarEventMsg event) {

		LogHelper.d(TAG, "download avatar finish:" + getAccountId() + ", event account1: " + event.account1);
		// The event's account1 is compared as text, so account1 42 matches idx "42" but would not
		// match "042".
		if (new StringBuilder(String.valueOf(event.account1)).toString().equals(getAccountId())) {
			if (event.id == EventID.DOWNLOAD_AVATAR_SUCCESS) {
				// The user player ignores success events that carry a non-zero account2.
				if (this == WePlayerMgr.getUserPlayer() && event.account2 != 0) {
					return;
				}

				try {
					m_avatar = WeAvatarManager.getInstance().getAvatarData(m_avatarModel);
				} catch (Exception e) {
					EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, "Download avatar fail", this));
					e.printStackTrace();
					return;
				}
				if (m_avatar != null) {
					LogHelper.d(TAG,
							"downloadPlayer m_avatar.getAvatarType_version(): " + m_avatar.getAvatarType_version()
									+ " CommicApplication.AvatarType_Version: " + CommicApplication.AvatarType_Version);
				}
				// Only the user player is stopped by an outdated avatar type. Friends install the
				// data and report success.
				if (isUserPlayer() && m_avatar != null && m_avatar.getAvatarType_version() < CommicApplication.AvatarType_Version) {
					EventBus.getDefault().post(new PlayerEventMsg(EventID.NEED_UPDATE_AVATAR_YTPE, "", this));
				}
				else {
					setAvatarData(m_avatar);

					if (m_avatar == null) {

						if (!retryDownloadAvatar()) {
							EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, "Download avatar fail", this));
						}
					}
					else {
						EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_SUCCESS, "", this));
					}
				}
			}
			else {
				if (!retryDownloadAvatar()) {
					EventBus.getDefault().post(new PlayerEventMsg(EventID.LOAD_AVATAR_FAIL, "Download avatar fail", this));
				}
			}
		}

	}

	public AvatarData getAvatarData() {
		return m_avatar;
	}

	/**
	 * Stores the avatar and, when it is non-null, pushes it to the renderer: slot 0 for the main
	 * player and slot 1 for the second player, clearing cached comics. A user player with no model
	 * gets a new version-1 model. A null avatar is just stored.
	 */
	public void setAvatarData(final AvatarData avatarData) {

		LogHelper.i(TAG, "setAvatarData: " + getAccountId() + "  " + (m_avatar != null));
		m_avatar = avatarData;
		if (m_avatar != null) {
			if ((this == WePlayerMgr.getMainPlayer()) || (this == WePlayerMgr.getSecPlayer())) {

				String json = ResourceUtil.avatarToJson(m_avatar);
				if ((this == WePlayerMgr.getMainPlayer())) {
					LibComic.setPlayerJson(0, json);
				}

				if ((this == WePlayerMgr.getSecPlayer())) {
					LibComic.setPlayerJson(1, json);
				}
				RenderMgr.getInstance().clearAllComicCaches();
			}

			if (this == WePlayerMgr.getUserPlayer()) {

				RenderMgr.getInstance().clearAllComicCaches();
			}

			if (WePlayerMgr.getUserPlayer() == this && m_avatarModel == null) {
				m_accountData.setVersion(1);
				m_avatarModel = WeAvatarManager.getInstance().createModelAvatar(m_accountData.getIdx(), null, 1);
			}
			if (isLoading) {
				isLoading = false;
			}
		}
	}

	public WeModelAvatar getAvatarModel() {
		return m_avatarModel;
	}

	public void saveIcon(int iconID) {
		renderIcon(iconID);
	}

	/**
	 * Renders the icon into a reusable 400x400 ARGB_8888 buffer. The callback converts it to 565
	 * in a second buffer, writes a PNG to getUserIconPath, and posts PLAYER_ICON_CHANGED with the
	 * path. Any exception is swallowed and no event is posted.
	 */
	private void renderIcon(final int iconID) {
		final Bitmap iconBitmap =
				BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.ICON_BUFFER, 400, 400, Bitmap.Config.ARGB_8888);
		RenderMgr renderMgr = RenderMgr.getInstance();
		renderMgr.renderIcon(Player.this, iconID, 1, iconBitmap, new IRenderComicCallBack() {

			@Override
			public void onRenderComicAvatarComplete(boolean issuccess) {

				String path = FileHelper.getInstance().getRealPath(getUserIconPath());
				File file = new File(path);
				if (!file.exists()) {
					FileHelper.getInstance().copyUsersAssert();
				}
				try {
					// For "/a/b/c/avatar.png" the split gives "", "a", "b", "c" before the file
					// name, which joins to "//a/b/c". File collapses the repeated separator, and
					// mkdir creates only the last missing level.
					String[] paths = path.split("/");
					String path_shou = "";
					for (int i = 0; i < paths.length - 1; i++) {
						path_shou = path_shou + "/" + paths[i];
					}
					File dir = new File(path_shou);
					if (!dir.exists()) {
						dir.mkdir();
					}
					OutputStream os = new FileOutputStream(path);
					Bitmap smallIcon =
							BitmapManager.getInstance().getReuseBitmap(BitmapManager.BITMAPTAG.SMALL_ICON_BUFFER, 400, 400,
									Bitmap.Config.ARGB_8888);
					Util.convert8888to565(iconBitmap, smallIcon, null);
					// PNG is lossless, so Android ignores the quality value of 80.
					smallIcon.compress(Bitmap.CompressFormat.PNG, 80, os);
					os.flush();
					os.close();

					EventBus.getDefault().post(new PlayerEventMsg(EventID.PLAYER_ICON_CHANGED, path, Player.this));
					LogHelper.d("DEBUG", "PLAYER_ICON_CHANGED");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRenderComicAvatarBackgroundComplete(Bitmap backgroundBitmap) {

			}

			@Override
			public void onExportComicComplete(String filepath) {

			}
		}, false);
	}

	/**
	 * The name is changed locally before the upload, and a failed upload does not revert it. The
	 * outcome is reported as CHANGE_NAME_SUCCESS or CHANGE_NAME_FAIL SnsEventMsg.
	 */
	public void saveName(String name) {
		setName(name);
		WeServerAPI.uploadAvatarPath(null, null, name, WePlayerMgr.getUserData().getToken(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							int result = response.getInt("result");
							if (result == 0) {
								EventBus.getDefault().post(
										new SnsEventMsg(EventID.CHANGE_NAME_SUCCESS, ""));
								return;
							}
							else {
								WeServerAPI.handleErrorCode(result);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							WeServerAPI.handleErrorCode(WeServerAPI.UNKNOWNERROR);
						}

						EventBus.getDefault().post(new SnsEventMsg(EventID.CHANGE_NAME_FAIL, ""));
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						EventBus.getDefault().post(new SnsEventMsg(EventID.CHANGE_NAME_FAIL, ""));
					}
				});
	}

	/**
	 * Persists the "system" ids under "defaultFriends", which getDefaultFriends reads back for
	 * getM_snsFriends and createDefaultFriends.
	 */
	private void saveDefaultFriends() {
		if (null == m_snsFriends || !m_snsFriends.containsKey("system"))
			return;
		ArrayList<String> list = new ArrayList<String>(m_snsFriends.get("system"));
		SharedSettingUtil.setArray("defaultFriends", list);
	}

	private CopyOnWriteArrayList<String> getDefaultFriends() {
		return SharedSettingUtil.getArray("defaultFriends");
	}

	/**
	 * Stores the avatar model, account and avatar files, bumping versions when change_version is
	 * true. It then decides whether to upload after the icon render, and whether to render the
	 * icon at all.
	 */
	public void save(boolean change_version) {
		saveDefaultFriends();

		if (m_avatarModel != null) {
			if (change_version) {
				if (isUserPlayer()) {
					m_avatarModel.setVersion(m_avatarModel.getVersion() + 1);
				}
				else {
					// For a friend's avatar the user already made (subID equals the user's id),
					// the version is increased. Otherwise the model is replaced with a new one at
					// version 1 under the user's id.
					if (WePlayerMgr.getUserPlayer() != null
							&& (m_avatarModel.getSubID() + "").equals(WePlayerMgr.getUserPlayer().getAccountId())) {
						m_avatarModel.setVersion(m_avatarModel.getVersion() + 1);
					}
					else {
						WeModelAvatar modelAvatar =
								WeAvatarManager.getInstance().createModelAvatar(getAccountId(),
										WePlayerMgr.getUserPlayer().getAccountId(), 1);
						m_avatarModel = modelAvatar;
					}

				}

			}

			CommicApplication.getDAO().getWeModelAvatarDao().insertOrReplace(m_avatarModel);
		}
		if (m_accountData != null) {
			if (change_version) {
				if (isUserPlayer()) {
					m_accountData.setVersion(m_accountData.getVersion() + 1);
				}
				else {

					// Records this avatar's version under its sub id. For example, subID 7 at
					// version 4 stores "7" -> "4", serialised into the account's avatars string.
					m_otherAvatars.put(m_avatarModel.getSubID() + "", m_avatarModel.getVersion() + "");
					String data;
					Gson gson = new Gson();
					data = gson.toJson(m_otherAvatars);

					m_accountData.setAvatarsString(data);
				}
			}
			CommicApplication.getDAO().getWeModelAccountDao().insertOrReplace(m_accountData);
		}
		if (m_avatar != null) {
			if (isSNSOnly()) {
				FileHelper.getInstance().saveUserAvatar(m_avatar, "nienienofacetemp");
			}
			else {
				// A friend's avatar made by the user is saved under both ids; the user's own
				// avatar is saved under its id alone.
				if (WePlayerMgr.getUserPlayer() != null && this != WePlayerMgr.getUserPlayer()) {
					FileHelper.getInstance().saveUserAvatar(m_avatar, this.getAccountId(),
							WePlayerMgr.getUserPlayer().getAccountId());
				}
				else {
					FileHelper.getInstance().saveUserAvatar(m_avatar, this.getAccountId());
				}
			}
		}

		// SNS-only players always upload, and registered players upload only when the version
		// changed.
		if (isSNSOnly() || (change_version && !isLocal())) {
			// 图标渲染完成后上传
			toupload = true;
		}

		if (change_version || isSNSOnly() || m_accountData.getIdx().equals("-1")) {
			// 上传图像
			int iconID = WePlayerMgr.getUserData().getIconId();
			boolean b = false;
			// A negative stored icon id means none has been chosen, so a random id in [0, total)
			// is picked and stored. A registered user player keeps its stored id. Other players
			// get a random id that is not stored.
			if (iconID < 0) {
				b = true;
			}

			if (!b && !isSNSOnly() && this.isUserPlayer()) {
				WePlayerMgr.getUserData().setIconId(iconID);
				WePlayerMgr.saveUserData();
			}
			else {
				iconID = (int) (Math.random() * ComicsMgr.getTotalIconCount());
				if (b) {
					WePlayerMgr.getUserData().setIconId(iconID);
					WePlayerMgr.saveUserData();
				}
			}
			saveIcon(iconID);
		}
	}

	public Map<String, String> getM_sns() {
		// These getters create an empty map when the field is null, so callers never get null.
		if (m_sns == null) {
			m_sns = new HashMap<String, String>();
		}

		return m_sns;
	}

	public void setM_sns(Map<String, String> m_sns) {
		this.m_sns = m_sns;
	}

	public Map<String, String> getM_snsname() {
		if (m_snsname == null) {
			m_snsname = new HashMap<String, String>();
		}

		return m_snsname;
	}

	public void setM_snsname(Map<String, String> m_snsname) {
		this.m_snsname = m_snsname;
	}

	public Map<String, String> getM_bind() {

		if (m_bind == null) {
			m_bind = new HashMap<String, String>();
		}

		return m_bind;
	}

	public void setM_bind(Map<String, String> m_bind) {
		this.m_bind = m_bind;
	}

	/**
	 * The first call seeds "system" with the persisted default friend ids.
	 */
	public Map<String, CopyOnWriteArrayList<String>> getM_snsFriends() {
		if (m_snsFriends == null) {
			m_snsFriends = new HashMap<String, CopyOnWriteArrayList<String>>();
			m_snsFriends.put("system", getDefaultFriends());
		}

		return m_snsFriends;
	}

	public void setM_snsFriends(Map<String, CopyOnWriteArrayList<String>> m_snsFriends) {
		this.m_snsFriends = m_snsFriends;
	}

	public Map<String, String> getM_otherAvatars() {
		return m_otherAvatars;
	}

	public void setM_otherAvatars(Map<String, String> m_otherAvatars) {
		this.m_otherAvatars = m_otherAvatars;
	}

	public Map<String, String> getM_friendsName() {
		return m_friendsName;
	}

	public void setM_friendsName(Map<String, String> m_friendsName) {
		this.m_friendsName = m_friendsName;
	}

	public List<Player> getM_friendList() {
		return m_friendList;
	}

	public void setM_friendList(List<Player> m_friendList) {
		this.m_friendList = m_friendList;
	}

	/**
	 * Adds the shared default friends to m_friendList when contains() does not find them, then
	 * removes entries with repeated account ids. If m_friendList is null, the shared default list
	 * itself is returned.
	 */
	public List<Player> getFriends() {

		if (m_friendList != null) {

			if (defaultFriendList == null)
				createDefaultFriends();
			Iterator<Player> it = defaultFriendList.iterator();
			while (it.hasNext()) {
				Player p = it.next();
				if (!m_friendList.contains(p)) {
					m_friendList.add(p);
				}
			}
			removeDuplicateFriend((ArrayList<Player>) m_friendList);
			return m_friendList;
		}
		else {
			if (defaultFriendList == null)
				createDefaultFriends();
			return defaultFriendList;
		}

	}

	/**
	 * Keeps the first occurrence of each account id. The inner loop runs from the end, so removals
	 * do not shift unchecked items. For example, [A1, B, A2, A3] with i=0 removes A3 and then A2,
	 * giving [A1, B].
	 */
	public static void removeDuplicateFriend(ArrayList<Player> arlList) {
		for (int i = 0; i < arlList.size() - 1; i++) {
			for (int j = arlList.size() - 1; j > i; j--) {
				if (arlList.get(j).getAccountId().equals(arlList.get(i).getAccountId())) {
					arlList.remove(j);
				}
			}
		}
	}

}
