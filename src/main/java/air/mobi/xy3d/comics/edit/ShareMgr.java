/*
 * Process-wide holder of the last share request. setData records every argument, and reShare
 * replays them unchanged through a new ShareWrapper. A separate bitmap slot lets the share dialog
 * park the image being uploaded. The instance is created on the first getInstance call and shared
 * after that.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.sns.ShareWrapper;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;

public class ShareMgr 
{
    private HashMap<String, String> mParams;
    private String mExportedPath;
    private List<String> mShareTypeList;
    private String mComicId;
    private String mContent;
    private int mComicType;
    private boolean isComic;
    private boolean isShareLink;
    private int mLoadingTicket;
    private boolean isDraw;
    private boolean hasFinished;
    private Bitmap mBitmap;
    private List<ShareWrapper> shareList;
    
    private static ShareMgr instance;
    /**
     * Synchronized, so two threads calling it at once cannot each create an instance.
     */
    public static synchronized ShareMgr getInstance() 
    {
        if (instance == null) 
        {
            instance = new ShareMgr();
        }
        return instance;
    }
    
    private ShareMgr() { }
    
    /**
     * Only stores references; nothing is sent until reShare. The map and list are kept as given,
     * so later changes by the caller show up in a replay.
     */
    public void setData(HashMap<String, String> params,             //分享参数
                        String exportedPath,                        //导出路径
                        List<String> type,                          //分享类型
                        String comicid,                             //漫画ID
                        String content,                             //描述文字
                        int comicType,                              //漫画类型
                        boolean isComic,                            //是否是漫画
                        boolean isShareLink,                        //是否分享链接
                        int loadingTicket,                          //Ticket
                        boolean reDraw,                             //是否重画
                        boolean hasFinished)                        //是否完成
    {
        mParams = params;
        mExportedPath = exportedPath;
        mShareTypeList = type;
        mComicId = comicid;
        mContent = content;
        mComicType = comicType;
        this.isComic = isComic;
        this.isShareLink = isShareLink;
        mLoadingTicket = loadingTicket;
        isDraw = reDraw;
        this.hasFinished = hasFinished;
    }
    
    /**
     * Builds a fresh ShareWrapper on each call and passes the stored fields in setData's order. If
     * called before setData, it passes nulls, zeros and false.
     */
    public void reShare()
    {
        ShareWrapper shareWrapper = new ShareWrapper();
        shareWrapper.share(
                mParams, 
                mExportedPath, 
                mShareTypeList, 
                mComicId, 
                mContent, 
                mComicType, 
                isComic, 
                isShareLink, 
                mLoadingTicket, 
                isDraw, 
                hasFinished);
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    /**
     * Set by the share dialog just before an upload starts; reShare does not use it.
     */
    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }
}
