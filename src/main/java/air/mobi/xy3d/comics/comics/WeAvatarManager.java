/*
 * Lazily created singleton that creates, looks up and loads avatar model rows stored through the
 * greenDAO WeModelAvatarDao. Rows are identified by an idx string, the first account ID alone or
 * joined to a second one with a hyphen, plus an integer version. getWeModelAvatar memoizes found
 * rows in a static map that clearCache empties. getAvatarData turns a model's main and sub IDs
 * back into account strings for FileHelper and forces a fixed head scale on the result.
 * getInstance must run before any other call, since it also creates the cache.
 */
package air.mobi.xy3d.comics.comics;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.HeadScale;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.model.WeModelAvatar;
import air.mobi.xy3d.comics.model.WeModelAvatarDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeAvatarManager {
	private static final String TAG = WeAvatarManager.class.getSimpleName();
	
	static WeAvatarManager instance;
	/**
	 * Created only inside getInstance and keyed as idx, colon, version.
	 */
	static HashMap<String, WeModelAvatar> cache;
	
	private WeAvatarManager() {}
	
	public static synchronized WeAvatarManager getInstance() {
		if (instance == null) {
			instance = new WeAvatarManager();
			cache = new HashMap<String, WeModelAvatar>();
		}
		return instance;
	}
	
	public void clearCache() {
		cache.clear();
	}
	
	/**
	 * Upserts one row per entry of the bundled preset users array, each with subID 0; returns true
	 * only if every entry parsed and saved, while rows written before a failure stay stored.
	 */
	public boolean saveDefaultAvatars() {
		boolean result = false;
		
		String defaultFriendString = ResourceUtil.getAssertString("presetAvatar/friends_avatar.json");
		try {
			JSONObject defaultJson = new JSONObject(defaultFriendString);
			JSONArray users = defaultJson.getJSONArray("users");
			for (int index = 0; index < users.length(); index++) {
				JSONObject friend = users.getJSONObject(index);
				WeModelAvatar avatar = new WeModelAvatar();
				avatar.setIdx(friend.getString("account"));
				avatar.setVersion(friend.getInt("avatar_ver"));
				
				
				// The account must be a numeric string; otherwise NumberFormatException is caught
				// below and the method returns false.
				avatar.setMainID(Integer.parseInt(friend.getString("account")));
				avatar.setSubID(0);
				CommicApplication.getDAO().getWeModelAvatarDao().insertOrReplace(avatar);
			}
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds an unsaved model: accounts "12" and "5" give idx "12-5", mainID 12 and subID 5, while
	 * a null second account gives idx "12" and subID 0. It also calls FileHelper.purgeUserDir for
	 * the pair; nothing is inserted here.
	 */
	public WeModelAvatar createModelAvatar(String accountID1, String accountID2, int version) {
		WeModelAvatar avatarModel = new WeModelAvatar();
		String idx = accountID1;
		avatarModel.setMainID(Integer.parseInt(accountID1));
		
		if (accountID2 != null) {
			idx += "-" + accountID2;
			avatarModel.setSubID(Integer.parseInt(accountID2));
		} else {
			avatarModel.setSubID(0);
		}
		
		avatarModel.setIdx(idx);
		avatarModel.setVersion(version);
		
		FileHelper.getInstance().purgeUserDir(accountID1, accountID2);
		
		return avatarModel;
	}
	
	public WeModelAvatar getWeModelAvatar(String accountID, int version) {
		return getWeModelAvatar(accountID, null, version);
	}
	
	/**
	 * The cache key is idx, a colon, then the version, e.g. "12-5" with version 3 gives
	 * "12-5:3". Misses are not cached, so an absent row is queried again on every call and null is
	 * returned.
	 */
	public WeModelAvatar getWeModelAvatar(String accountID1, String accountID2, int version) {
		WeModelAvatar result = null;
		String idx = accountID1;
		
		if (accountID2 != null) {
			idx += "-" + accountID2;
		}
		
		String key = idx + ":" + version;
		if (cache.containsKey(key)) {
			result = cache.get(key);
		} else {
			QueryBuilder<WeModelAvatar> qb = CommicApplication.getDAO().getWeModelAvatarDao().queryBuilder();
			List<WeModelAvatar> avatarList = qb.where(WeModelAvatarDao.Properties.Idx.eq(idx), WeModelAvatarDao.Properties.Version.eq(version)).list();
			if (avatarList.size() > 0) {
				cache.put(key, avatarList.get(0));
				result = avatarList.get(0);
			} else {
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Passes the sub ID as null when it is 0 or less, matching the null-second-account rule of
	 * createModelAvatar; any exception makes the result null.
	 */
	public AvatarData getAvatarData(WeModelAvatar avatarModel) {
		AvatarData userAvarar = null;
		try {
			userAvarar = FileHelper.getInstance().getUserAvarar("" + avatarModel.getMainID(),
					avatarModel.getSubID() > 0 ? ("" + avatarModel.getSubID()) : null);
			
			
			if (userAvarar != null) {
				HeadScale headScale = userAvarar.getBody().getHeadScale();
				
				if (headScale == null) {
					headScale = new HeadScale();
				}
				
				// These fixed values replace any stored head scale on every load, and a new
				// HeadScale is created if none exists.
				headScale.setSx("1.8");
				headScale.setSy("1.8");
				headScale.setAdjust("-32");
				userAvarar.getBody().setHeadScale(headScale);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			userAvarar = null;
		}
		return userAvarar;
	}
}
