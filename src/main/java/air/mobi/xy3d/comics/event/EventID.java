package air.mobi.xy3d.comics.event;

/**
 * 定义事件ID。
 * 
 */

public enum EventID {

	/**
	 * Ordinals follow declaration order, so inserting or moving a constant renumbers every later
	 * one. Add new IDs at the end if ordinals are ever stored or compared.
	 */
	AUTHORIZE_QQ_SUCCESS, //QQ授权成功
	AUTHORIZE_QQ_CANCEL,//QQ授权取消
	AUTHORIZE_QQ_FAILE,//QQ授权出错
	AUTHORIZE_SINA_SUCCESS,//微博授权成功
	AUTHORIZE_SINA_CANCEL,//微博授权取消
	AUTHORIZE_SINA_FAILE,//微博授权出错
	 
	/**
	 * Mobile login has cancel and success but no failure constant, unlike the QQ, SINA and WEIXIN
	 * groups.
	 */
	AUTHORIZE_MOBILE_CANCEL,//手机登陆取消
	AUTHORIZE_MOBILE_SUCCESS,//手机登陆成功
	
	AUTHORIZE_WEIXIN_SUCCESS,//微信登陆成功
	AUTHORIZE_WEIXIN_CANCEL,//微信登陆取消
	AUTHORIZE_WEIXIN_FAILE,//微信登陆失败
	
	GET_TOKEN_SUCCESS, //获取Token成功
	GET_TOKEN_FAILED, //获取Token失败
	
	UPLOAD_FRIENDS_SUCCESS,//上传好友成功
	UPLOAD_FRIENDS_FAILED,//上传好友失败
	
	TOKEN_LOGIN_SUCCESS, //使用Token登录成功
	TOKEN_LOGIN_FAIL, //使用Token登录失败
	
	LOGIN_FAIL, //登录失败
	
	EDIT_FRIENDS, //编辑好友资料
	
	LOAD_AVATAR_SUCCESS, //加载角色成功。
	LOAD_AVATAR_FAIL, //加载角色失败。
	
	LOAD_FRIENDS_SUCCESS,//加载好友列表成功
	LOAD_FRIENDS_FAIL,//加载好友列表失败
	
	LOAD_WEIBO_FRIENDS_SUCCESS,//加载微博用户信息
	
	LOAD_PLAYER_SUCCESS, //加载人物单个数据成功
	LOAD_PLAYER_FAIL, //加载人物单个数据失败
	
	NEED_SELECT_PLAYER_AVATAR, //需选择默认人物头像
	NEED_CREATE_PLAYER_AVATAR, //需初始化建立自己的角色
	
	PLAYER_ICON_CHANGED, //玩家头像变更
	PLAYER_INIT, //玩家人物队列初始化
	
	USER_PLAYER_LOAD_COMPLETE, //用户人物角色数据加载完成
	USER_PLAYER_LOAD_FAIL,//用户人物数据加载失败。
	
	DOWNLOAD_COMIC_LIST_SUCCESS,//下载漫画列表成功
	DOWNLOAD_COMIC_LIST_FAIL,      //下载漫画列表失败
	
	DOWNLOAD_AVATAR_SUCCESS, //下载角色成功
	DOWNLOAD_AVATAR_FAIL,        //下载角色失败

	CHECK_COMIC_FINISH, //检查漫画
	DOWNLOAD_COMIC_SUCCESS, //下载漫画成功
	DOWNLOAD_COMIC_FAIL, //下载漫画失败
	LOAD_COMIC_SUCCESS, //加载漫画成功
	LOAD_COMIC_FAIL, //加载漫画失败
	
	DOWNLOAD_COMIC_THUMB_SUCCESS, //下载漫画缩略图成功
	DOWNLOAD_COMIC_THUMB_FAIL, //下载漫画缩略图失败
	
	DOWNLOAD_RESOURCE_SUCCESS,//下载资源成功。
	DOWNLOAD_RESOURCE_FAIL,      //下载资源失败。
	
	UPDATE_RESOURCE_SUCCESS,//更新资源成功
	UPDATE_RESOURCE_FAILED,   //更新资源失败
	
	DOWNLOAD_CONFIG_FILE_SUCCESS,//下载配置文件成功。
	DOWNLOAD_CONFIG_FILE_FAIL,      //下载配置文件失败。
	
	DOWNLOAD_INDEX_LDB_SUCCESS,//下载索引LDB文件成功。
	DOWNLOAD_INDEX_LDB_FAIL,      //下载索引LDB文件失败。
	
	DOWNLOAD_INDEX_JSON_SUCCESS,//下载索引JSON文件成功。
	DOWNLOAD_INDEX_JSON_FAIL,      //下载索引JSON文件失败。
	
	UPLOAD_AVATAR_SUCCESS,//上传自己的头像成功
	/**
	 * The all-friends success sits between plain success and failure, so the success and fail
	 * constants are not adjacent here.
	 */
	UPLOAD_AVATAR_FOR_FRIENDS_SUCCESS_ALL,//上传自己的头像给所有好友成功
	UPLOAD_AVATAR_FAIL,  //上传自己的头像失败
	
	CHANGE_NAME_SUCCESS, //更改名字成功
	CHANGE_NAME_FAIL,//更改名字失败
	
	APP_INIT_PROGRESS, //初始化进度
	
	REFRESH_COMIC_PAGE, //刷新漫画翻页
	REFRESH_COMIC_VIEWS,//刷新漫画图片数
	REFRESH_COMICS, //刷新漫画列表
	RESET_COMICS,
	
	SIGN_OUT, //注销登录
	
	DISMISS_LOADING,//隐藏进度条
	
	USER_REFRESH_COMICS,//刷新用户漫画
	
	DETAIL_DIALOG,  //详情对话框
	
	DETAIL_LIST_UPDATED, //详情页面列表更新
	
	RENDER_MGR_PAUSED,
	
	LOGIN_WITH_PHONE, //手机号登录类型
	REGISTER_WITH_PHONE, //手机号注册
	
	BIND_SUCCESS,//绑定成功
	BIND_ERROR,//绑定失败
	/**
	 * Unbinding has only a success constant; no unbind failure is defined.
	 */
	UNBIND_SUCCESS, //解绑成功
	
	ERROR_OTHER, //其他错误
	
	NETWORK_ERROR,//网络错误
	/**
	 * NETWORK_OK lies between the error and poor-network states, so declaration order says nothing
	 * about severity.
	 */
	NETWORK_OK,
	NETWORK_BAD, //网络不佳
	
	CHECK_UPDATE_COMPLETE, //资源检查完成

	NEED_UPDATE_AVATAR_YTPE, //人物资源需要更新
	
	DOWNLOAD_SQUARE_IMAGE_SUCCESS,		//下载表情广场图片成功
	DOWNLOAD_SQUARE_IMAGE_FAIL,			//下载表情广场图片失败
	
	DOWNLOAD_SQUARE_JSON_SUCCESS,		//下载数据json文件成功
	DOWNLOAD_SQUARE_JSON_FAIL,			//下载数据json文件失败
	
	DOWNLOAD_SQUARE_ICON_SUCCESS,		//下载头像列表成功
	DOWNLOAD_SQUARE_ICON_FAIL,			//下载头像列表失败
	
	DOWNLOAD_SQUARE_PERSONAL_SUCCESS,	//下载个人数据成功
	DOWNLOAD_SQUARE_PERSONAL_FAIL,		//下载个人数据失败
	
	DOWNLOAD_SQUARE_SMALL_SUCCESS,		//下载用户数据碎片成功
	DOWNLOAD_SQUARE_SMALL_FAIL,			//下载用户数据碎片失败
	
	DOWNLOAD_SQUARE_THUMB_SUCCESS,		//下载用户缩略图列表成功
	DOWNLOAD_SQUARE_THUMB_FAIL,			//下载用户缩略图列表失败
	
	
	// Feeds
	LOAD_SQUARE_MORE_SUCCESS,			//加载更多广场数据成功
	LOAD_SQUARE_MORE_FAIL,				//加载更多广场数据失败
	/**
	 * NO_MORE marks a paged load that returned nothing further, which is distinct from FAIL.
	 */
	LOAD_SQUARE_MORE_NO_MORE,			//加载更多广场数据没有更多数据
	
	LOAD_FOLLOW_MORE_SUCCESS,			//加载更多FOLLOW数据成功
	LOAD_FOLLOW_MORE_FAIL,				//加载更多FOLLOW数据失败
	LOAD_FOLLOW_MORE_NO_MORE,			//加载更多FOLLOW数据没有更多数据
	
	LOAD_ALBUM_DETAIL_MORE_SUCCESS,		//专辑详情更多
	LOAD_ALBUM_DETAIL_MORE_FAIL,		//专辑详情更多
	LOAD_ALBUM_DETAIL_MORE_NO_MORE,		//专辑详情更多
	
	/**
	 * Media detail has no NO_MORE constant, unlike the neighbouring paged groups.
	 */
	LOAD_MEDIA_DETAIL_SUCCESS,			//表情详情历史数据
	LOAD_MEDIA_DETAIL_FAIL,				//表情详情历史数据
	
	LOAD_MAINLIST_FAIL,			//加载主列表失败
	
	
	
	GUIDE_DIALOG_DISMISS,
	LDB_UPDATEUI,
	
	LOAD_COMICLIST_COMPLETE,			// 加载完成
	LOAD_SQUARELIST_COMPLETE,			// 加载完成
	
	// SNS
	SNS_FINISH_ACTION,					//sns的action执行完成
	
	
	LOAD_SUBSCRIBE_LIST_SUCCESS,		//获取关注列表成功
	LOAD_SUBSCRIBE_LIST_FAIL,			//获取关注列表失败
	LOAD_SUBSCRIBE_LIST_NO_MORE,		//获取关注列表没有更多
	
	LOAD_SUBSCRIBED_BY_LIST_SUCCESS,	//获取粉丝列表成功
	LOAD_SUBSCRIBED_BY_LIST_FAIL,		//获取粉丝列表失败
	LOAD_SUBSCRIBED_BY_LIST_NO_MORE,	//获取粉丝列表没有更多
	
	LOAD_USER_DETAIL_SUCCESS,			//获取用户数据成功
	LOAD_USER_DETAIL_FAIL,				//获取用户数据失败
	LOAD_USER_DETAIL_NO_MORE,			//获取用户数据没有更多
	
	LOAD_FEED_UNREAD_COUNT_SUCCESS,		//获取未读消息数目
	LOAD_FEED_UNREAD_COUNT_FAIL,		//获取未读消息数目
	
	LOAD_FEED_INFORM_SUCCESS,			//获取系统消息
	/**
	 * In this group and the interaction and user-subscribe groups, NO_MORE comes before FAIL, so
	 * don't assume a fixed SUCCESS, FAIL, NO_MORE order.
	 */
	LOAD_FEED_INFORM_NO_MORE,			//获取系统消息
	LOAD_FEED_INFORM_FAIL,				//获取系统消息
	
	LOAD_FEED_NOTIFICATION_SUCCESS,		//获取接受消息
	LOAD_FEED_NOTIFICATION_FAIL,		//获取接受消息
	LOAD_FEED_NOTIFICATION_NO_MORE,		//获取接受消息
	
	LOAD_FEED_COMMENT_SUCCESS,			//获取评论
	LOAD_FEED_COMMENT_FAIL,				//获取评论
	LOAD_FEED_COMMENT_NO_MORE,			//获取评论
	
	LOAD_FEED_INTERACTION_SUCCESS,		//获取互动
	LOAD_FEED_INTERACTION_NO_MORE,		//获取互动
	LOAD_FEED_INTERACTION_FAIL,			//获取互动
	
	SEARCH_SUCCESS,
	SEARCH_FAIL,
	SEARCH_NO_MORE,
	
	LOAD_RECOMMEND_USERS_LIST_SUCCESS,
	LOAD_RECOMMEND_USERS_LIST_FAIL,
	LOAD_RECOMMEND_USERS_LIST_NO_MORE,
	
	LOAD_USER_SUBSCRIBE_LIST_SUCCESS,	// 加载用户关注成功
	LOAD_USER_SUBSCRIBE_LIST_NO_MORE,	// 无更多用户关注
	LOAD_USER_SUBSCRIBE_LIST_FAIL,		// 加载用户关注失败
	
	LOAD_USER_SUBSCRIBED_BY_LIST_SUCCESS,	// 加载用户被关注成功
	LOAD_USER_SUBSCRIBED_BY_LIST_NO_MORE,	// 无更多用户被关注
	LOAD_USER_SUBSCRIBED_BY_LIST_FAIL,		// 加载用户被关注失败
	
	LOAD_BANNER_ICON_SUCCESS,//加载社区banner底部的玩家图标
	LOAD_BANNER_ICON_FAIL,
	
	REFRESH_PERSONAL_DATA, //刷新个人数据
	
	LOAD_NIENIE_FRIENDS_SUCCESS,    //获取好友列表成功
	LOAD_NIENIE_FRIENDS_FAIL,    //获取好友列表失败
	
	COMMEND_UI_CHANGE,//表情推荐UI需要改变
	
	/* Store */
	LOAD_STORE_INVENTORY_SUCCESS, 	// 加载新品数据成功
	LOAD_STORE_INVENTORY_FAIL,		// 加载新品数据失败
	LOAD_STORE_INVENTORY_NO_MORE,	// 无更多数据
	
	LOAD_STORE_ITEM_ICON_SUCCESS,	// 加载Item图片成功
	LOAD_STORE_ITEM_ICON_FAIL,		// 加载Item图片失败
	
	PURCHASE_ITEM_SUCCESS,
	PURCHASE_ITEM_FAIL,
	
	GET_DOWNLOAD_LINK_SUCCESS,
	GET_DOWNLOAD_LINK_FAIL,
	
	DOWNLOAD_ITEM_START,
	DOWNLOAD_ITEM_FINISHI,
	DOWNLOAD_ITEM_PROGRESS_UPDATE,
	
	PHOTOIMAGEVIEW_REDRAW,
	/**
	 * The last constant has no trailing comma, so appending after it needs one added.
	 */
	PHOTOIMAGEVIEW_CHANGE_EMOTION_CANCEL
	
}
