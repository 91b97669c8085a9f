/*
 * Builds the share screen for a finished comic image. The caller supplies the bitmap, source
 * screen name, title and comic through the setters before showing the dialog, and onCreate wires
 * the views from those values. Each platform button toggles a key in shareTypeList and swaps its
 * icon between a selected image and a cached unselected one, with one boolean per platform kept in
 * step with the list. Pressing share while online, with no upload running, starts the upload,
 * sends list, title, tag and public flag to EditSelectMgr or PhotoActivity by source name, resets
 * the selection and closes.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.EditActivity;
import air.mobi.xy3d.comics.PhotoActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.helper.ToastUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.MainViewHolder;
import air.mobi.xy3d.comics.view.adapter.ShareEditDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShareImageDialog extends Dialog implements View.OnClickListener 
{
    private static final String TAG = ShareImageDialog.class.getSimpleName();
    /**
     * Image shown as the preview and later uploaded. It is set through setShareBitmap before the
     * dialog is shown, because onCreate reads it when the views are built.
     */
    public Bitmap shareBitmap;
    private ImageButton share_backButton;
    private ImageButton addButton;
    private ImageView shareImg;     //底图
    private ImageView mTagImg;      //Tag Icon
    private ImageButton qqSpaceButton;
    private ImageButton weixinMomentsButton;
    private ImageButton weiboButton;
    private ImageButton qqButton;
    private ImageButton weixinButton;
    private ImageButton mMobileBtn;
    private LinearLayout mPublicLayout;
    private ImageButton mPublicBtn;
    private Button shareButton;
    /**
     * Unselected icons are loaded once in onCreate. They are reused whenever a platform is
     * deselected or the selection is reset after sharing.
     */
    private Bitmap mQQUnBindImg;
    private Bitmap mWeixinUnBindImg;
    private Bitmap mWeiboUnBindImg;
    private Bitmap mZoneUnBindImg;
    private Bitmap mMomentsUnBindImg;
    private Bitmap mMobileUnBindImg;
    
    /**
     * Icon shown on the public button while public sharing is on; the button shows no icon when it
     * is off.
     */
    private Bitmap mPublicImg;
    /**
     * There is one flag per share target, each true only while its key is in shareTypeList; the
     * click handlers flip the flag and the list together.
     */
    private boolean qqZoneJudege = false;
    private boolean momentsJudge = false;
    private boolean weiboJudge = false;
    private boolean qqJudge = false;
    private boolean weixinJudge = false;
    /**
     * Public flag, passed to the export code on share; the share branch does not reset it.
     */
    private boolean mPublicJudge = false;
    private boolean isMobile = false;
    /**
     * Comic passed to exportComic when sharing, set through setmShareComic.
     */
    private Comic mShareComic;
    /**
     * Created on first tap of the add-tag button and reused for later taps.
     */
    private AddTagDialog addTagDialog;
    public TextView addTagText;
    /**
     * Keys used are qqspace, weixintimeline, sinaweibo, qq, weixinsession and local. The list
     * object itself is handed to the export code on share, then replaced by a fresh one.
     */
    private List<String> shareTypeList;     //保存要分享的类型
    /**
     * Name of the screen that opened the dialog; onClick acts on EditActivity, PhotoActivity and
     * ComicBaseAdapt. It must be set before show, since onCreate calls equals on it.
     */
    private String shareActivity;
    private TextView mEditText;
    /**
     * Initial caption text; a null value leaves the layout's default text in place.
     */
    private String mTitle;
    
    public ShareImageDialog(Context context, int theme) 
    {
        super(context, theme);
    }

    protected ShareImageDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Inflates the layout, binds the controls, puts all platform buttons in their unselected
     * state, registers this dialog as the click listener and fills the caption and tag.
     * shareTypeList is created here, so onClick relies on onCreate having run first.
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_share_edit);
        
        share_backButton = (ImageButton)findViewById(R.id.share_back);
        addButton = (ImageButton)findViewById(R.id.share_add_tag_button);
        qqSpaceButton = (ImageButton)findViewById(R.id.share_type_qqZone);
        weixinMomentsButton = (ImageButton)findViewById(R.id.share_type_moments);
        weiboButton = (ImageButton)findViewById(R.id.share_type_weibo);
        qqButton = (ImageButton)findViewById(R.id.share_type_qq);
        weixinButton = (ImageButton)findViewById(R.id.share_type_weixin);
        shareButton = (Button)findViewById(R.id.share_button);
        mPublicBtn = (ImageButton)findViewById(R.id.share_public_btn);
        mMobileBtn = (ImageButton)findViewById(R.id.share_type_mobile);
        
        mEditText = (TextView)findViewById(R.id.share_edit_text);
        addTagText = (TextView)findViewById(R.id.share_add_tag);
        shareImg = (ImageView)findViewById(R.id.share_eidt_image);
        mTagImg = (ImageView)findViewById(R.id.share_add_tag_img);
        mPublicLayout = (LinearLayout)findViewById(R.id.square_public_layout);
        // With no bitmap, the layout's default image stays.
        if (shareBitmap != null)
        {
            shareImg.setImageBitmap(shareBitmap);
        }
        
        share_backButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
        addButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/addtag.png"));
        mTagImg.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-tag-s.png"));
        // Unselected icons are kept in fields so resets need not reload them; selected icons are
        // instead loaded on each tap.
        mQQUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/qq_unbinded.png");
        mWeixinUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weixin_unbinded.png");
        mWeiboUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weibo_unbinded.png");
        mZoneUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/QQZone_unbinded.png");
        mMomentsUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/moments_unbinded.png");
        mPublicImg = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/unpublic-icon.png");
        mMobileUnBindImg = ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/mobile_unbinded.png");
        qqSpaceButton.setImageBitmap(mZoneUnBindImg);
        weixinMomentsButton.setImageBitmap(mMomentsUnBindImg);
        weiboButton.setImageBitmap(mWeiboUnBindImg);
        qqButton.setImageBitmap(mQQUnBindImg);
        weixinButton.setImageBitmap(mWeixinUnBindImg);
        mMobileBtn.setImageBitmap(mMobileUnBindImg);

        // All clicks route to onClick, which switches on the view id. The public toggle listens on
        // its surrounding layout rather than on mPublicBtn itself.
        qqSpaceButton.setOnClickListener(this);
        weixinMomentsButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        share_backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        mPublicLayout.setOnClickListener(this);
        mEditText.setOnClickListener(this);
        mMobileBtn.setOnClickListener(this);
        
        shareTypeList = new ArrayList<String>();
        
        setEditText();  //设置编辑框文字
        setAddTagText();    //设置addTag
    }
    
    //修改编辑框文字
    private void setEditText()
    {
        if (mTitle != null)
        {
            mEditText.setText(mTitle);
        }
    }
    
    //设置addTag文字
    private void setAddTagText()
    {
        // Throws NullPointerException if setShareActivity was never called. Photo shares get a
        // fixed tag string, while other sources use the tab selected on the main screen, or keep
        // the layout default when that is null.
        if (shareActivity.equals("PhotoActivity"))      //拍照编辑
        {
            addTagText.setText(
                    CommicApplication.getContext().getResources().
                    getString(R.string.tag_photo));
        }
        
        else    //模板编辑
        {
            if (MainViewHolder.getInstance().getSelectTabString() != null)
            {
                addTagText.setText(MainViewHolder.getInstance().getSelectTabString());
            }
        }
    }
    
    /**
     * Handles every registered control by id. Platform and public taps only change the selection;
     * nothing is exported until the share button is pressed.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) 
        {
            case R.id.share_back:       //返回
                // Cancels the dialog and clears the screen lock, as onBackPressed does, so both
                // ways out leave the lock off.
                ShareImageDialog.this.cancel();
                TransitionHelper.setLockScreen(false);
                break;
                
            case R.id.share_edit_text:      //编辑文字
                // Opens an editor on the current caption and preview image; the edited text only
                // comes back when its confirm button is pressed.
                final ShareEditDialog mDialog =         //自定义对话框
                        new ShareEditDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
                mDialog.setmBitmapImg(shareBitmap);     //设置底图
                mDialog.setmTextString(mEditText.getText().toString());
                mDialog.show(); 
                
                //点击确定时，将修改过得文字重新显示在share对话框
                mEditText.post(new Runnable(){
                    @Override
                    public void run() {
                        // The confirm listener is attached from a Runnable posted to mEditText, so
                        // it runs on a later main-thread pass after show() has returned.
                        mDialog.setmEnsureClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShareImageDialog.this.mEditText.setText(
                                        mDialog.getmEditText().getText().toString());
                                mDialog.dismiss();
                            }
                        });
                    }
                });
              
                break;
                
            case R.id.share_add_tag_button:      //添加Tag设置
                // Created lazily once; each tap still refreshes its back-reference and type before
                // showing it.
                if (addTagDialog == null)
                {
                    addTagDialog = new AddTagDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
                }
                addTagDialog.setShareDialog(this);
                addTagDialog.setmType(shareActivity);
                addTagDialog.show();
                break;
                
            case R.id.share_type_qqZone:        //QQ空间
                // Toggle: a first tap adds the key and shows the selected icon. A second tap, or a
                // key already in the list, takes the else path, which removes the key and restores
                // the cached icon.
                if (!qqZoneJudege && !shareTypeList.contains("qqspace"))
                {
                    qqZoneJudege = true;
                    qqSpaceButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/QQZone.png"));
                    shareTypeList.add("qqspace");
                }
                else
                {
                    qqZoneJudege = false;
                    qqSpaceButton.setImageBitmap(mZoneUnBindImg);
                    shareTypeList.remove("qqspace");
                }
                break;
                
            case R.id.share_type_moments:       //朋友圈
                // Moments, QQ and WeChat first ask SnsMgr whether the type is valid; if not, only
                // a toast is shown and the selection is untouched. QQ Zone, Weibo and local save
                // skip this check.
                if (SnsMgr.inst().shareTypeIsValid("weixintimeline"))     //安装微信
                {
                    if (!momentsJudge && !shareTypeList.contains("weixintimeline"))
                    {
                        momentsJudge = true;
                        weixinMomentsButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/moments.png"));
                        shareTypeList.add("weixintimeline");
                    }
                    else
                    {
                        momentsJudge = false;
                        weixinMomentsButton.setImageBitmap(mMomentsUnBindImg);
                        shareTypeList.remove("weixintimeline");
                    }
                }
                else
                {
                    Toast.makeText(CommicApplication.getContext(), 
                            CommicApplication.getContext().getResources().getString(R.string.uninstall), Toast.LENGTH_SHORT).show();//提示没安装
                }
                
                break;
                
            case R.id.share_type_weibo:     //微博
                // Same toggle as QQ Zone, keyed by sinaweibo, with no validity check.
                if (!weiboJudge && !shareTypeList.contains("sinaweibo"))
                {
                    weiboJudge = true;
                    weiboButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weibo.png"));
                    shareTypeList.add("sinaweibo");
                }
                else
                {
                    weiboJudge = false;
                    weiboButton.setImageBitmap(mWeiboUnBindImg); 
                    shareTypeList.remove("sinaweibo");
                }
                
                break;
                
            case R.id.share_type_qq:        //QQ
                // Same check-then-toggle pattern as moments, keyed by qq.
                if (SnsMgr.inst().shareTypeIsValid("qq"))     //安装QQ
                {
                    if (!qqJudge && !shareTypeList.contains("qq"))
                    {
                        qqJudge = true;
                        qqButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/qq.png"));
                        shareTypeList.add("qq");
                    }
                    else
                    {
                        qqJudge = false;
                        qqButton.setImageBitmap(mQQUnBindImg);
                        shareTypeList.remove("qq");
                    }
                }
                else
                {
                    Toast.makeText(CommicApplication.getContext(), 
                            CommicApplication.getContext().getResources().getString(R.string.uninstall), Toast.LENGTH_SHORT).show();
                }
                
                break;
                
            case R.id.share_type_weixin:        //微信
                // Same check-then-toggle pattern, keyed by weixinsession.
                if (SnsMgr.inst().shareTypeIsValid("weixinsession"))     //安装微信
                {
                    if (!weixinJudge && !shareTypeList.contains("weixinsession"))
                    {
                        weixinJudge = true;
                        weixinButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/weixin.png"));
                        shareTypeList.add("weixinsession");
                    }
                    else
                    {
                        weixinJudge = false;
                        weixinButton.setImageBitmap(mWeixinUnBindImg);
                        shareTypeList.remove("weixinsession");
                    }
                }
                else
                {
                    Toast.makeText(CommicApplication.getContext(), 
                            CommicApplication.getContext().getResources().getString(R.string.uninstall), Toast.LENGTH_SHORT).show();
                }
                
                break;
                
            case R.id.share_type_mobile:        //手机端保存
                // Local save is toggled under the key local, so saving to the phone travels in the
                // same list as the network targets.
                if (!isMobile && !shareTypeList.contains("local"))
                {
                    isMobile = true;
                    mMobileBtn.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/share3.1/mobile.png"));
                    shareTypeList.add("local");
                }
                else
                {
                    isMobile = false;
                    mMobileBtn.setImageBitmap(mMobileUnBindImg);
                    shareTypeList.remove("local");
                }
                
                break;
                
            case R.id.square_public_layout:     //公开到广场
                // This only flips the flag and the button's icon and selected state; the flag is
                // read later, when sharing.
                if (!mPublicJudge)
                {
                    mPublicJudge = true;
                    mPublicBtn.setImageBitmap(mPublicImg);
                    mPublicBtn.setSelected(true);
                }
                else
                {
                    mPublicJudge = false;
                    // A null bitmap removes the icon for the off state.
                    mPublicBtn.setImageBitmap(null);
                    mPublicBtn.setSelected(false);
                }
                
                break;
                
            case R.id.share_button:     //分享
                LogHelper.d(TAG, "List:" + shareTypeList);
                // When offline, nothing is exported and the selection stays as it is; only the
                // else-branch messages run.
                if (Util.isNetworkAvailable(CommicApplication.getContext()))
                {
                    // While SnsMgr reports an upload in progress, the tap does nothing and the
                    // dialog stays open.
                    if (!SnsMgr.inst().isUpload())  //检测是否在上传中
                    {
                        //再次上传则切换到Main的Home界面
                        if (SnsMgr.inst().isReUpload())
                        {
                            MainViewHolder.getInstance().transformView();
                        }
                        
                        // Both flags are set before exporting. Further share taps are ignored
                        // until something calls setUpload(false), and the next share counts as a
                        // re-upload.
                        SnsMgr.inst().setUpload(true);
                        SnsMgr.inst().setReUpload(true);
                        TransitionHelper.setLockScreen(false);
                        
                        //恢复初始值
                        qqZoneJudege = false;
                        momentsJudge = false;
                        weiboJudge = false;
                        qqJudge = false;
                        weixinJudge = false;
                        isMobile = false;
                        
                        // Platform icons return to their cached unselected images; the public flag
                        // and its icon keep their state.
                        qqSpaceButton.setImageBitmap(mZoneUnBindImg);
                        weixinMomentsButton.setImageBitmap(mMomentsUnBindImg);
                        weiboButton.setImageBitmap(mWeiboUnBindImg);
                        qqButton.setImageBitmap(mQQUnBindImg);
                        weixinButton.setImageBitmap(mWeixinUnBindImg);
                        mMobileBtn.setImageBitmap(mMobileUnBindImg);
                        
                        // Caption and tag are read after the reset, which clears neither field.
                        String editText = mEditText.getText().toString();
                        String tagText = addTagText.getText().toString();
                        
                        Log.i(TAG, "shareActivity: " + shareActivity);
                        
                        // ShareMgr keeps the bitmap, then the home view is shown before the upload
                        // of the same bitmap starts.
                        ShareMgr.getInstance().setmBitmap(shareBitmap);
                        MainViewHolder.getInstance().jumpToHomeView();
                        MainViewHolder.getInstance().startUpload(shareBitmap);
                        
                        // EditActivity source: export through EditSelectMgr with true as the
                        // second argument, then finish the current activity, which the cast
                        // requires to be an EditActivity.
                        if (shareActivity.equals("EditActivity"))   //模板编辑
                        {  
                            EditSelectMgr.getInstance().setShareType(shareTypeList);    //设置分享类型
                            EditSelectMgr.getInstance().setmComicTitle(editText);   //设置漫画Title
                            EditSelectMgr.getInstance().setmTag(tagText);
                            EditSelectMgr.getInstance().setmPublic(mPublicJudge);
                            EditSelectMgr.getInstance().exportComic(mShareComic, true, editText, false);
                            ((EditActivity)CommicApplication.getsCurrentActivity()).finish();
                        }
                        
                        // PhotoActivity source: the same values go to the current activity, cast
                        // to PhotoActivity, which exports the comic itself; then the main screen
                        // is started.
                        if (shareActivity.equals("PhotoActivity"))  //拍照编辑
                        {
                            ((PhotoActivity)CommicApplication.getsCurrentActivity()).setShareType(shareTypeList);
                            ((PhotoActivity)CommicApplication.getsCurrentActivity()).setmTitle(editText);
                            ((PhotoActivity)CommicApplication.getsCurrentActivity()).setmTag(tagText);
                            ((PhotoActivity)CommicApplication.getsCurrentActivity()).setmPublic(mPublicJudge);
                            ((PhotoActivity)CommicApplication.getsCurrentActivity()).exportComic(mShareComic, true, editText, false);
                            TransitionHelper.startMain(true);
                        }
                        
                        // ComicBaseAdapt source: like EditActivity but exported with false as the
                        // second argument, and no activity is closed or started. Any other source
                        // name exports nothing, though the upload above has already begun.
                        if (shareActivity.equals("ComicBaseAdapt"))
                        {
                            EditSelectMgr.getInstance().setShareType(shareTypeList);
                            EditSelectMgr.getInstance().setmComicTitle(editText);
                            EditSelectMgr.getInstance().setmTag(tagText);
                            EditSelectMgr.getInstance().setmPublic(mPublicJudge);
                            EditSelectMgr.getInstance().exportComic(mShareComic, false, editText, false);
                        }
                        // A new list replaces the old one instead of clearing it, so later toggles
                        // never touch the object just handed to EditSelectMgr or PhotoActivity.
                        shareTypeList = new ArrayList<String>();
                        ShareImageDialog.this.cancel();
                    }
                }
                else
                {
                    // While the app's countdown is running, the no-network message is also queued
                    // through addProcess; the toast is shown in both cases.
                    if (CommicApplication.isInCountDownTimer())
                    {
                        CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.no_net_return));
                    }
                    
                    ToastUtil.showToast(CommicApplication.getContext(), R.string.no_net_toast);
                }
                break;  
                
            default:
                break;
        }
    }

    /**
     * Back press cancels through the superclass and also clears the screen lock, matching the
     * on-screen back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionHelper.setLockScreen(false);
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    public Comic getmShareComic() {
        return mShareComic;
    }

    public void setmShareComic(Comic mShareComic) {
        this.mShareComic = mShareComic;
    }

    public String getShareActivity() {
        return shareActivity;
    }

    /**
     * Must be called before the dialog is first shown, since onCreate reads this value.
     */
    public void setShareActivity(String shareActivity) {
        this.shareActivity = shareActivity;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    
}
