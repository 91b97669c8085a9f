package air.mobi.xy3d.comics.helper;

/**
 * Time factors: ONE_SECOND is milliseconds, H_TO_S is 60 * 60 = 3600 seconds. Init progress values
 * run 1 to 6 in step order.
 */
public interface Constants {

	int ONE_SECOND = 1000;
	int M_TO_S = 60;
	int H_TO_S = M_TO_S * 60;

	/*****
	 * App initialize progress
	 */
	int APP_INIT_PROGRESS_APPINIT_SUC = 1; // app init success and start to
											// resource availability check
	int APP_INIT_PROGRESS_COPYRES_SUC = 2; // 资源拷贝完成
	int APP_INIT_PROGRESS_COPYASSET_SUC = 3; // asset 资源可用
	int APP_INIT_PROGRESS_MAINLISTGET = 4; // 主页面列表获取完成
	int APP_INIT_PROGRESS_SQUARELISTGET = 5; // 广场页面列表获取完成
	int APP_INIT_CHECK_UPDATE_COMPLETE = 6; // 检查更新完成
	

}
