/*
 * Renders one post in a ListView row: the picture, author, caption, tags, time, likes, emotion
 * counts and the newest few comments. It turns taps into profile navigation, like, emotion,
 * comment, reply, follow and share actions. setData binds a MediaItemWrapper, sizes the picture,
 * redraws the text parts and asks SquareViewMgr for the picture (type 6) and the author icon (type
 * 7). Actions go out as numbered requests through SquareViewMgr with this cell passed along, and
 * handlerRequest maps those type numbers back to UI updates. mData and mMediaItemWrapper are read
 * by every handler, so setData must run before any click or response uses them.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.CommentsDialog;
import air.mobi.xy3d.comics.communicate.IDialogListener;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.ShareWrapper;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.util.LoadingDialog;
import air.mobi.xy3d.comics.view.FollowStateView;
import air.mobi.xy3d.comics.view.custom.CommonDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainCellView extends BaseView implements View.OnClickListener {

  private static final String TAG = MainCellView.class.getSimpleName();

  /**
   * Picture frames for the square and the wide layout, built once by the first cell that needs
   * each one and then reused by every cell.
   */
  private static LinearLayout.LayoutParams sLayoutParams1;
  private static LinearLayout.LayoutParams sLayoutParams2;
  /**
   * Like and emotion on/off icons, loaded lazily by the update methods and shared by all cells.
   */
  private static Bitmap mCommendOnBitmap;
  private static Bitmap mCommendOffBitmap;
  private static Bitmap mEmotionOnBitmap;
  private static Bitmap mEmotionOffBitmap;
  /**
   * Most comments shown inline: updateCommentUI keeps the newest this many, and updateText offers
   * the full list once the count exceeds it.
   */
  private final int fCommentSize = 3;
  private LayoutInflater mLayoutInflater;
  private ListView mListView;
  /**
   * List row index, also used as a sentinel: -5 forces the square frame in setSize, and -10 shows
   * the follow control in setData.
   */
  private int mPosition;
  private View mView;
  /**
   * Set by setData and read by click handlers and request callbacks; volatile, so a new binding
   * written on one thread is seen by reads on another.
   */
  private volatile MediaItemWrapper mMediaItemWrapper;
  private volatile MediaPopularData mData;
  private ImageView mSquareImage;
  private ImageView mCommentImage;
  private ImageView mCommendImage;
  private ImageView mShareImage;
  private ImageView mUserIcon;
  private ImageView mTagImg;
  private ImageView mMessagesImg;
  private ImageView mLikeImg;
  private ImageView mTriangleImg;
  private ImageView mPublicImg;
  private TextView mSquareTitleText;
  private TextView mSquareTagText;
  private TextView mSquareTime;
  private TextView mUserName;
  private TextView mCheckAllText;
  private TextView mLikeNameText;
  private TextView mLikeMore;
  private LinearLayout mCommentLayout;
  private LinearLayout mNameLayout;
  private LinearLayout mMessagesLayout;
  private LinearLayout mLikeLayout;
  /**
   * Comma-joined liker names built in updateText; richTextView places its clickable spans at
   * offsets that match this exact join.
   */
  private String mLikeUsersName;
  private FollowStateView mState;
  private int mImageWidth;
  private int mImageHeight;
  /**
   * Off-screen TextView styled like the like-name line (size 14, bold), used only by
   * getTextViewLength to measure text width.
   */
  private TextView mCalculatText;
  /**
   * Ticket returned by LoadingDialog.show and passed on to ShareWrapper.share.
   */
  private int mLoadingDialogTicket;
  private ImageView mScrImg;
  private ImageView mEmotionImage;
  private TextView mEmotionWowText;
  private TextView mEmotionLaughText;
  private TextView mEmotionHeheText;
  private TextView mEmotionShyText;
  private LinearLayout mEmotionsLayout;
  private LinearLayout mEmotionWowLayout;
  private LinearLayout mEmotionLaughLayout;
  private LinearLayout mEmotionHeheLayout;
  private LinearLayout mEmotionShyLayout;
  private ScrollView mCommentScr;
  private ImageView mEmotionWowImage;
  private ImageView mEmotionLaughImage;
  private ImageView mEmotionHeheImage;
  private ImageView mEmotionShyImage;
  private CommentsDialog dialog;
  /**
   * Once setTime has run this stays true, and updateText stops overwriting the time label with the
   * post's own media time.
   */
  private boolean needSetDate = false;
  /**
   * Local path of the picture being shared; it is replaced by the path drawMark returns when a
   * share target is picked.
   */
  private String mSharePath;

  /**
   * Inflates and wires the whole row at once, so the view exists before setData; setData can later
   * replace the position.
   */
  public MainCellView(int position, ListView listView) {

    mListView = listView;
    mPosition = position;
    mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
    initial();
  }

  private void initial() {

    // Inflated with no parent, so the root's layout_ attributes from the XML are not applied here.
    mView = mLayoutInflater.inflate(R.layout.cell_view_main, null);

    mSquareImage = (ImageView) mView.findViewById(R.id.square_image);
    mCommentImage = (ImageView) mView.findViewById(R.id.square_comment_message);
    mCommendImage = (ImageView) mView.findViewById(R.id.square_comment_click);
    mShareImage = (ImageView) mView.findViewById(R.id.square_share);
    mUserIcon = (ImageView) mView.findViewById(R.id.square_avatar_icon);
    mTagImg = (ImageView) mView.findViewById(R.id.square_tag_img);
    mMessagesImg = (ImageView) mView.findViewById(R.id.square_check_message_img);
    mLikeImg = (ImageView) mView.findViewById(R.id.square_click_like_img);
    mTriangleImg = (ImageView) mView.findViewById(R.id.square_triangle_img);
    mPublicImg = (ImageView) mView.findViewById(R.id.square_public_img);
    mEmotionImage = (ImageView) mView.findViewById(R.id.square_emotion_img);
    mEmotionWowImage = (ImageView) mView.findViewById(R.id.square_emotion_wow_image);
    mEmotionLaughImage = (ImageView) mView.findViewById(R.id.square_emotion_laugh_image);
    mEmotionHeheImage = (ImageView) mView.findViewById(R.id.square_emotion_hehe_image);
    mEmotionShyImage = (ImageView) mView.findViewById(R.id.square_emotion_shy_image);

    mSquareTitleText = (TextView) mView.findViewById(R.id.square_title);
    mSquareTagText = (TextView) mView.findViewById(R.id.square_tag_site);
    mSquareTime = (TextView) mView.findViewById(R.id.square_time);
    mUserName = (TextView) mView.findViewById(R.id.square_avatar_name);
    mCheckAllText = (TextView) mView.findViewById(R.id.square_check_all_messages);
    mLikeNameText = (TextView) mView.findViewById(R.id.square_click_like);
    mLikeMore = (TextView) mView.findViewById(R.id.square_click_more);
    mEmotionWowText = (TextView) mView.findViewById(R.id.square_emotion_wow_text);
    mEmotionLaughText = (TextView) mView.findViewById(R.id.square_emotion_laugh_text);
    mEmotionHeheText = (TextView) mView.findViewById(R.id.square_emotion_hehe_text);
    mEmotionShyText = (TextView) mView.findViewById(R.id.square_emotion_shy_text);

    mEmotionsLayout = (LinearLayout) mView.findViewById(R.id.square_emotions_layout);
    mLikeLayout = (LinearLayout) mView.findViewById(R.id.square_click_like_layout);
    mMessagesLayout = (LinearLayout) mView.findViewById(R.id.square_check_message_layout);
    mCommentLayout = (LinearLayout) mView.findViewById(R.id.square_comment_layout);
    mNameLayout = (LinearLayout) mView.findViewById(R.id.square_like_name_layout);
    mState = (FollowStateView) mView.findViewById(R.id.square_follow_layout);

    mEmotionWowLayout = (LinearLayout) mView.findViewById(R.id.square_emotion_wow_layout);
    mEmotionLaughLayout = (LinearLayout) mView.findViewById(R.id.square_emotion_laugh_layout);
    mEmotionHeheLayout = (LinearLayout) mView.findViewById(R.id.square_emotion_hehe_layout);
    mEmotionShyLayout = (LinearLayout) mView.findViewById(R.id.square_emotion_shy_layout);

    mCommentScr = (ScrollView) mView.findViewById(R.id.square_comment_scroll);

    // Fixed icons come from inherited bitmaps and are set once here; the like and emotion icons
    // are swapped later by the update methods.
    mTriangleImg.setImageBitmap(sTriangleBitmap);
    mTagImg.setImageBitmap(sTagBitmap);
    mCommentImage.setImageBitmap(sCommentBitmap);
    mMessagesImg.setImageBitmap(mCommentsBitmap);
    mLikeImg.setImageBitmap(sLikeBitmap);
    mShareImage.setImageBitmap(sMoreBitmap);

    mEmotionImage.setImageBitmap(sEmotionOffBitmap);
    mEmotionWowImage.setImageBitmap(sEmotionWowSmallBitmap);
    mEmotionLaughImage.setImageBitmap(sEmotionLaughSmallBitmap);
    mEmotionHeheImage.setImageBitmap(sEmotionHeheSmallBitmap);
    mEmotionShyImage.setImageBitmap(sEmotionShySmallBitmap);

    // Every listed child routes to onClick, which switches on the view id.
    mSquareImage.setOnClickListener(this);
    mCommentImage.setOnClickListener(this);
    mCommendImage.setOnClickListener(this);
    mShareImage.setOnClickListener(this);
    mCheckAllText.setOnClickListener(this);
    mEmotionImage.setOnClickListener(this);
    mLikeMore.setOnClickListener(this);
    mState.setOnClickListener(this);
    mUserName.setOnClickListener(this);
    mUserIcon.setOnClickListener(this);
    mSquareTime.setOnClickListener(this);
    // The tag lets code that holds only the row view get back to this cell object.
    mView.setTag(this);

    // Measuring view for getTextViewLength; it is never added to a layout.
    mCalculatText = new TextView(CommicApplication.getContext());
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mCalculatText.setLayoutParams(params);
    mCalculatText.setTextSize(14);
    mCalculatText.setTypeface(Typeface.DEFAULT_BOLD);
  }

  /**
   * Chooses the picture frame and placeholder before the real bitmap arrives. A link containing
   * "-5.png", or position -5, gets a square frame of screen width. Anything else gets screen width
   * by width / 1.3658537, so a width of 1080 gives (int) 790.71 = 790 high. Because the params are
   * static, mImageWidth and mImageHeight are filled only in the cell that first creates each one.
   */
  private void setSize() {

    if ((mData.getMedia_link().contains("-5.png")) || (mPosition == -5)) {

      if (sLayoutParams1 == null) {
        mImageWidth = CommicApplication.ScreenWidth;
        mImageHeight = mImageWidth;
        sLayoutParams1 = new LinearLayout.LayoutParams(mImageWidth, mImageHeight);
      }

      mSquareImage.setLayoutParams(sLayoutParams1);
      mSquareImage.setImageBitmap(sDefaultPhotoBitmap);
    } else {
      if (sLayoutParams2 == null) {
        mImageWidth = CommicApplication.ScreenWidth;
        float scale = 1.3658537F;
        mImageHeight = (int) (mImageWidth / scale);
        sLayoutParams2 = new LinearLayout.LayoutParams(mImageWidth, mImageHeight);
      }

      mSquareImage.setLayoutParams(sLayoutParams2);
      mSquareImage.setImageBitmap(sDefaultBitmap);
    }
  }

  /**
   * Switches on the tapped view id. Avatar, name and time open the user's own page when the
   * author's user id, as a string, equals the account id; otherwise they open the other person's
   * page with that id and name. The other cases send requests whose types handlerRequest turns
   * into UI updates.
   */
  @Override
  public void onClick(View v) {

    switch (v.getId()) {
    case R.id.square_avatar_icon:
      if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(mData.getMedia_author().getUserid()))) {
        TransitionHelper.startPsersonActivity(mData.getMedia_author().getUsername());
      } else {
        TransitionHelper.startOtherPerson(mData.getMedia_author().getUserid(), mData.getMedia_author().getUsername());
      }
      break;
    case R.id.square_avatar_name:

      if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(mData.getMedia_author().getUserid()))) {
        TransitionHelper.startPsersonActivity(mData.getMedia_author().getUsername());
      } else {
        TransitionHelper.startOtherPerson(mData.getMedia_author().getUserid(), mData.getMedia_author().getUsername());
      }
      break;
    case R.id.square_time:
      if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(mData.getMedia_author().getUserid()))) {
        TransitionHelper.startPsersonActivity(mData.getMedia_author().getUsername());
      } else {
        TransitionHelper.startOtherPerson(mData.getMedia_author().getUserid(), mData.getMedia_author().getUsername());
      }
      break;
    case R.id.square_follow_layout:
      // The follow request is keyed by the author's user id, matching what getResourceId returns
      // for type 19.
      sendRequest(19, mData.getMedia_author().getUserid());
      break;
    case R.id.square_emotion_img:

      // With an emotion already set, a tap sends 33, which handlerRequest answers with the off
      // icon; otherwise a popup is opened on the icon with this cell passed in.
      if (mMediaItemWrapper.hasEmotion()) {
        sendRequest(33, mData.getMedia_id());
      } else {
        LogHelper.i(TAG, "show popup window");
        EmotionPopupWindow mPopupWindow = new EmotionPopupWindow(CommicApplication.getsCurrentActivity(), this);
        mPopupWindow.showPopupWindow(mEmotionImage);

      }
      break;
    case R.id.square_comment_click:

      // Like toggle: 2 when already liked and 1 when not; handlerRequest answers 1 with the on
      // icon and 2 with the off icon.
      if (mMediaItemWrapper.hasCommend()) {
        sendRequest(2, mData.getMedia_id());
      } else {
        sendRequest(1, mData.getMedia_id());
      }
      break;
    case R.id.square_comment_message:

      // New top-level comment: the reply-to comment id and user id are both 0, unlike replies from
      // CommentLayout, which pass the comment's own ids.
      InputDialog inputDialog = new InputDialog(CommicApplication.getsCurrentActivity());
      inputDialog.setListener(new IDialogListener() {
        @Override
        public void getEdit(String string) {
          SquareViewMgr.getInstance().requestCellCommend(3, mData.getMedia_id(),
              string, 0, 0, MainCellView.this);
        }
      });

      inputDialog.setmName(CommicApplication.getContext().getResources().getString(R.string.square_input));
      inputDialog.show();
      inputDialog.refresh("");
      inputDialog.replyObject();
      break;
    case R.id.square_share:

      // Sharing uses the locally cached picture named by the last URL segment without ".png", so a
      // link ending in /123.png maps to Atlas/Square/123.png. Nothing happens unless that file
      // exists and no share is already running.
      mSharePath = mData.getMedia_link();
      mSharePath = FileHelper.getInstance().getRealPath("Atlas/Square/" + getIDFromUrl(mSharePath) + ".png");
      boolean flag = new File(mSharePath).exists();

      if (!SnsMgr.inst().isSharing() && flag) {
        SnsMgr.inst().setMedia_id(mData.getMedia_id());

        // 2 when the current account wrote the post and 1 otherwise; the value is passed to the
        // share sheet.
        int mQuote;
        if (WePlayerMgr.getUserPlayer().getAccountId()
            .equals(String.valueOf("" + mData.getMedia_author().getUserid()))) {
          mQuote = 2;
        } else {
          mQuote = 1;
        }

        SnsMgr.inst().showShareActionSheet(true, mQuote, new SnsMgr.shareActionSheetOnClickListener() {
          @Override
          public void onClick(String type) {
            // Runs when a share target is picked: shows a loading dialog, fills the fixed share
            // parameters, and shares the file returned by drawMark to that single target.
            mLoadingDialogTicket =
                LoadingDialog.show(CommicApplication.getsCurrentActivity(),
                    CommicApplication.getContext().getString(R.string.sharing));

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("type", "4");
            hashMap.put("fulltitle", mData.getMedia_caption());
            hashMap.put("title", "");
            hashMap.put("comicid", "-3");
            hashMap.put("sharetype", "android");
            hashMap.put("scenetype", "1");
            hashMap.put("exttype", "png");
            hashMap.put("comictype", "");
            hashMap.put("from_popular", "1");
            hashMap.put("media_public", "1");

            mSharePath = SnsMgr.inst().drawMark(mSharePath);
            ShareWrapper wrapper = new ShareWrapper();
            List<String> typeList = new ArrayList<String>();

            typeList.add(type);

            wrapper.share(hashMap, mSharePath, typeList, null, mData.getMedia_caption(), -2, true,
                false, mLoadingDialogTicket, false, false);
          }
        });
      }

      break;
    case R.id.square_click_more:

      // Opens the list of users who liked this media, under the "like" key.
      TransitionHelper.startListWithTitle("like", mData.getMedia_id());
      break;

    case R.id.square_check_all_messages:
      // A new dialog is built on every tap. Its callback, attached only when comments exist,
      // redraws this cell's comments when the dialog reports an edit.
      dialog = new CommentsDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);

      if (mData.getComments() != null) {
        dialog.setCommentsData(mMediaItemWrapper, mData.getMedia_id(), new IDialogListener() {
          public void getEdit(String string) {
            updateComment();
          }
        });
      }

      dialog.show();

      break;
    default:
      break;
    }
  }

  /**
   * Maps the subscription status to the follow control: "no" and "subscribed_by" give the follow
   * state, "co_subscribed" gives the double state, and any other value gives the followed state. A
   * null status leaves the control as it was.
   */
  private void setFollowedState() {

    String stateString = mData.getSubscribe_status();
    if (stateString != null) {
      if (stateString.equals("no") || stateString.equals("subscribed_by")) {
        mState.followState();
      } else if (stateString.equals("co_subscribed")) {
        mState.doubleState();
      } else {
        mState.followedState();
      }
    }
  }

  /**
   * Selects list index mPosition + 1. The call is posted, so it runs later from the UI message
   * queue rather than inside the current click handling.
   */
  private void setListViewPos(final int pos) {

    mListView.post(new Runnable() {
      @Override
      public void run() {
        mListView.setSelection(mPosition + 1);
      }
    });
  }

  /**
   * One inline comment line: a TextView whose text is the sender, an optional reply marker and
   * receiver, then " : " and the text, with clickable spans on the parts. It is an inner class, so
   * its spans and dialogs can use the cell's mData, mListView and mPosition.
   */
  public class CommentLayout extends TextView {

    private CommentsData mCommentsData;

    @SuppressLint("NewApi")
    public CommentLayout(Context context) {
      super(context);
      init();
    }

    @SuppressLint("NewApi")
    public CommentLayout(Context context, AttributeSet attrs) {

      super(context, attrs);
      init();
    }

    @SuppressLint("NewApi")
    public CommentLayout(Context context, AttributeSet attrs, int defStyle) {

      super(context, attrs, defStyle);
      init();
    }

    /**
     * Each line is clickable and full width, uses text size 14 with 5 extra pixels of line
     * spacing, and takes the same dark color the spans paint.
     */
    private void init() {

      setClickable(true);
      setTextColor(Color.parseColor("#DE000000"));
      setTextSize(14);
      setLineSpacing(5, 1);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      setLayoutParams(params);
    }

    /**
     * Builds the text with appends and then sets spans by offset. With sender "ab", receiver "cd"
     * and text "hi", the text is "ab" + sReply + "cd : hi". The sender span covers 0 to 2, the
     * color span covers sReply, and the reply span runs from after the receiver to the end. With
     * no receiver, the reply span runs from the end of the sender name to the end.
     */
    public void setComment(final CommentsData commentsData) {

      mCommentsData = commentsData;

      // updateCommentUI replaces a null sender name with "null" before calling here, so this read
      // has a value.
      LogHelper.w(TAG, "commentsData.getFrom().getUsername(): " + commentsData.getFrom().getUsername());
      // The converted sender name is both shown and passed to the profile screens; the receiver
      // span below navigates with the unconverted name.
      final String fromUser = toDBC(commentsData.getFrom().getUsername());
      final int fromId = commentsData.getFrom().getUserid();

      String toUser = null;
      if (commentsData.getTo() != null) {
        toUser = commentsData.getTo().getUsername();
      }

      String reply = commentsData.getText();

      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
      spannableStringBuilder.clear();
      spannableStringBuilder.append(fromUser);
      // An empty or null receiver name means a top-level comment, so no reply marker or receiver
      // is appended.
      if (!TextUtils.isEmpty(toUser)) {
        toUser = toDBC(toUser);
        spannableStringBuilder.append(sReply);
        spannableStringBuilder.append(toUser);
      }

      if (!TextUtils.isEmpty(toUser)) {
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#DE000000")), fromUser.length(),
            fromUser.length() + sReply.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // The text is joined by string concatenation, so a null text shows as "null".
      spannableStringBuilder.append(" : " + reply);

      ClickableSpan span = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

          if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(fromId))) {
            TransitionHelper.startPsersonActivity(fromUser);
          } else {
            TransitionHelper.startOtherPerson(fromId, fromUser);
          }
        }

        @Override
        public void updateDrawState(TextPaint ds) {

          ds.setColor(Color.parseColor("#DE000000"));
          ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
      };

      // A tap anywhere after the names calls replycomments. That shows a confirm dialog for the
      // user's own comment and a reply box for anyone else's.
      ClickableSpan spanReply = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

          replycomments();
        }

        @Override
        public void updateDrawState(TextPaint ds) {

          ds.setColor(Color.parseColor("#DE000000"));
        }
      };

      if (!TextUtils.isEmpty(toUser)) {
        final String toUserName = commentsData.getTo().getUsername();
        final int toId = commentsData.getTo().getUserid();

        ClickableSpan spanTo = new ClickableSpan() {
          @Override
          public void onClick(View widget) {

            if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(toId))) {
              TransitionHelper.startPsersonActivity(toUserName);
            } else {
              TransitionHelper.startOtherPerson(toId, toUserName);
            }
          }

          @Override
          public void updateDrawState(TextPaint ds) {

            ds.setColor(Color.parseColor("#DE000000"));
            ds.setTypeface(Typeface.DEFAULT_BOLD);
          }
        };

        // The receiver span covers toUser.length() characters, starting 2 characters past the end
        // of the sender name.
        spannableStringBuilder.setSpan(spanTo, fromUser.length() + 2, fromUser.length() + 2 + toUser.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      spannableStringBuilder.setSpan(span, 0, fromUser.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      if (!TextUtils.isEmpty(toUser)) {
        spannableStringBuilder.setSpan(spanReply, fromUser.length() + 2 + toUser.length(),
            spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        spannableStringBuilder.setSpan(spanReply, fromUser.length(), spannableStringBuilder.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // LinkMovementMethod is what makes the ClickableSpans respond to taps.
      setText(spannableStringBuilder);
      setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Compares the comment's sender id with the account id parsed by Integer.valueOf, which throws
     * NumberFormatException on a non-numeric id. For the user's own comment, the CommonDialog's
     * right button sends type 4 with the comment id. For anyone else's comment, an input box
     * titled sReply + ":" + sender sends type 3 with the comment id and the sender id, and the
     * list is scrolled when the row position is 0 or more.
     */
    public void replycomments() {

      if (mCommentsData.getFrom().getUserid() == Integer.valueOf(WePlayerMgr.getUserPlayer().getAccountId())) {
        CommonDialog deleteDialog = new CommonDialog(CommicApplication.getsCurrentActivity(), R.style.UpdateDialog);
        deleteDialog.setRightClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            SquareViewMgr.getInstance().requestCellCommend(4,
                mData.getMedia_id(), "", mCommentsData.getId(), -1, MainCellView.this);
          }

        });

        deleteDialog.show();
      } else {
        InputDialog inputDialog = new InputDialog(CommicApplication.getsCurrentActivity());
        inputDialog.setListener(new IDialogListener() {

          @Override
          public void getEdit(String string) {
            SquareViewMgr.getInstance().requestCellCommend(3,
                mData.getMedia_id(), string, mCommentsData.getId(), mCommentsData.getFrom().getUserid(),
                MainCellView.this);
          }

        });

        inputDialog.setmName(sReply + ":" + mCommentsData.getFrom().getUsername());
        inputDialog.show();
        inputDialog.refresh("");
        inputDialog.replyObject();

        if (mPosition >= 0) {
          if (mListView != null) {
            setListViewPos(mPosition);
          }
        }
      }
    }

    /**
     * Rewrites char codes one by one in a copied array. 12288 becomes 32, and codes from 65281 to
     * 65374 are lowered by 65248, so 65281 becomes 33 and 65374 becomes 126. All other characters
     * are kept.
     */
    private String toDBC(String input) {

      if (!TextUtils.isEmpty(input)) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
          if (c[i] == 12288) {
            //空格
            c[i] = (char) 32;

            continue;
          }

          if (c[i] > 65280 && c[i] < 65375) {
            c[i] = (char) (c[i] - 65248);
          }
        }

        return new String(c);
      } else {
        // Empty input comes back as it is, and null as null.
        return input;
      }
    }

    /**
     * Span that only logs on tap and paints bold in the shared dark color; setComment builds its
     * own anonymous spans instead.
     */
    public class TextClickableSpan extends ClickableSpan {

      @Override
      public void onClick(View widget) {

        LogHelper.d(TAG, "text onClick reply");
      }

      @Override
      public void updateDrawState(TextPaint ds) {

        ds.setColor(Color.parseColor("#DE000000"));
        ds.setTypeface(Typeface.DEFAULT_BOLD);
      }
    }
  }

  /**
   * Returns the last "/"-separated segment with every ".png" removed. For example, "a/b/123.png"
   * gives "123", and "a/b/123" also gives "123". Null or empty input gives null. The share handler
   * uses the result to name the cached file.
   */
  public static String getIDFromUrl(String url) {

    if (TextUtils.isEmpty(url)) {
      return null;
    }

    String[] array = url.split("/");
    url = array[array.length - 1];

    return url.replace(".png", "");
  }

  /**
   * Returns the row built in the constructor; the same view stays in use across setData calls.
   */
  @Override
  public View generateView() {

    LogHelper.w("DownloadWrapper", "generateView");
    return mView;
  }

  /**
   * Rebinds this row to another item. The icon is reset to the default first, so a reused row does
   * not keep the previous author's picture while the new one loads. mMediaItemWrapper and mData
   * are assigned before setSize and the update calls, which all read them. refreshView runs last
   * and requests the picture and the author icon.
   */
  public void setData(MediaItemWrapper mediaPopularData, int position) {

    LogHelper.w("DownloadWrapper", "setData: " + position + mediaPopularData.getmMediaPopularData().getMedia_caption());
    mPosition = position;
    mUserIcon.setImageBitmap(sDefaultHeadBitmap);

    mMediaItemWrapper = mediaPopularData;
    mData = mMediaItemWrapper.getmMediaPopularData();
    setSize();

    // Media_public 0 shows the icon loaded from unpublic-icon.png, read from resources on each
    // bind.
    if (mData.getMedia_public() == 0) {
      mPublicImg.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/unpublic-icon.png"));
      mPublicImg.setVisibility(View.VISIBLE);
    } else {
      mPublicImg.setVisibility(View.GONE);
    }

    if (mPosition == -10) {
      mState.setVisibility(View.VISIBLE);
      setFollowedState();
    }

    updateComment();
    updateCommendImage();
    updateEmotionImage();

    refreshView();
  }

  public MediaPopularData getmData() {

    return mData;
  }

  private void refreshView() {

    // Type 6 is keyed by media id and type 7 by author id, the same keys getResourceId returns for
    // these types.
    sendRequest(6, mData.getMedia_id());
    sendRequest(7, mData.getMedia_author().getUserid());
  }

  @Override
  public void refresh() {

  }

  /**
   * Every cell request goes through the SquareViewMgr singleton, with this cell passed along as
   * the requester.
   */
  protected void sendRequest(int type, int resourceId) {

    SquareViewMgr.getInstance().requestCell(type, resourceId, this);
  }

  public void updateView(int resourceId) {

    if (resourceId != mData.getMedia_id()) {
      return;
    }
  }

  /**
   * A null bitmap is logged, and the placeholder set by setSize stays.
   */
  @Override
  public void setImage(Bitmap bitmap) {

    LogHelper.w(TAG, "setImage: " + mPosition);

    if (bitmap != null) {
      mSquareImage.setImageBitmap(bitmap);
    } else {
      LogHelper.w(TAG, "set image bitmap is null!" + mPosition);
    }
  }

  /**
   * A null bitmap is logged, and the default head bitmap set by setData stays.
   */
  @Override
  public void setIcon(Bitmap bitmap) {

    if (bitmap != null) {
      mUserIcon.setImageBitmap(bitmap);
    } else {
      LogHelper.w(TAG, "set icon bitmap is null!" + mPosition);
    }
  }

  /**
   * Picks the like icon from the wrapper's state for the current account id. Unlike the boolean
   * overload it does not call updateText; setData already redraws text through updateComment and
   * updateEmotionImage.
   */
  private void updateCommendImage() {

    int accountId = Integer.valueOf(WePlayerMgr.getUserPlayer().getAccountId());

    LogHelper.d(TAG, "updateCommendImage: " + mPosition + "  " + accountId);

    if (mMediaItemWrapper.hasCommend(accountId)) {
      if (mCommendOnBitmap == null) {
        mCommendOnBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-on.png");
      }
      mCommendImage.setImageBitmap(mCommendOnBitmap);
    } else {
      if (mCommendOffBitmap == null) {
        mCommendOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-off.png");
      }
      mCommendImage.setImageBitmap(mCommendOffBitmap);
    }
  }

  /**
   * Takes the icon state from the flag rather than the wrapper, then redraws the text parts from
   * mData.
   */
  @Override
  public void updateCommendImage(boolean isCommended) {

    if (isCommended) {
      if (mCommendOnBitmap == null) {
        mCommendOnBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-on.png");
      }
      mCommendImage.setImageBitmap(mCommendOnBitmap);
    } else {
      if (mCommendOffBitmap == null) {
        mCommendOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-off.png");
      }
      mCommendImage.setImageBitmap(mCommendOffBitmap);
    }

    updateText();
  }

  /**
   * Same lazy on/off choice as the like icon, based on whether the current account has an emotion
   * on this media, followed by a full updateText.
   */
  public void updateEmotionImage() {

    int accountId = Integer.valueOf(WePlayerMgr.getUserPlayer().getAccountId());

    LogHelper.d(TAG, "updateEmotionImage: " + mPosition + "  " + accountId);

    if (mMediaItemWrapper.hasEmotion(accountId)) {
      if (mEmotionOnBitmap == null) {
        mEmotionOnBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-face-on.png");
      }
      mEmotionImage.setImageBitmap(mEmotionOnBitmap);
    } else {
      if (mEmotionOffBitmap == null) {
        mEmotionOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-face-off.png");
      }
      mEmotionImage.setImageBitmap(mEmotionOffBitmap);
    }

    updateText();
  }

  /**
   * Called from handlerRequest with true for types 29 to 32 and false for 33.
   */
  public void updateEmotionImage(boolean isEmoted) {

    if (isEmoted) {
      if (mEmotionOnBitmap == null) {
        mEmotionOnBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-face-on.png");
      }
      mEmotionImage.setImageBitmap(mEmotionOnBitmap);
    } else {
      if (mEmotionOffBitmap == null) {
        mEmotionOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-face-off.png");
      }
      mEmotionImage.setImageBitmap(mEmotionOffBitmap);
    }

    updateText();
  }

  /**
   * Rebuilds the inline comments and then the text parts; it is also the callback of the full
   * comments dialog.
   */
  public void updateComment() {

    LogHelper.i(TAG, "updateComment: " + mPosition);

    updateCommentUI();
    updateText();
  }

  /**
   * Redraws the text parts from mData in a fixed order: caption, tags, check-all link, emotion
   * counts, likes, author name and time. The triangle icon ends hidden only when there are no
   * valid comments, no likes and no emotion counts. Emotions or likes each make it visible, and
   * updateCommentUI shows it when comments exist.
   */
  private void updateText() {

    if (mData == null) {
      return;
    }

    if ((mData.getMedia_caption() == null) || (mData.getMedia_caption().equals(""))) {
      mSquareTitleText.setVisibility(View.GONE);
    } else {
      mSquareTitleText.setText(mData.getMedia_caption());
      mSquareTitleText.setVisibility(View.VISIBLE);
    }

    mSquareTagText.setText(mData.getTags());

    // The check-all link appears only when the wrapper's comment count exceeds fCommentSize. Every
    // "%s" in the string becomes the count, so 7 comments put "7" in its place.
    if (mData.getComments() == null) {
      mMessagesLayout.setVisibility(View.GONE);
    } else {
      int maxCombine = mMediaItemWrapper.getCommentCount();

      if (maxCombine > fCommentSize) {
        String string = CommicApplication.getContext().getResources().getString(R.string.square_check_all);
        String title = string.replace("%s", String.valueOf(maxCombine));
        mCheckAllText.setText(title);
        mMessagesLayout.setVisibility(View.VISIBLE);
      } else {
        mMessagesLayout.setVisibility(View.GONE);
      }
    }

    //表情
    // emotion like types run from 2 (wow) to 5 (shy)
    boolean emotionFlag = false;
    // emotionFlag becomes true as soon as one of these types has a nonzero count.
    for (int i = 2; i <= 5; i++) {
      if ((mData.getLikes(i) != null) && (mData.getLikes(i).getCount() != 0)) {
        emotionFlag = true;
        break;
      }
    }

    if (!emotionFlag) {
      mEmotionsLayout.setVisibility(View.GONE);
      if ((mData.getComments() == null) || (mMediaItemWrapper.getValidCommentsDatas().size() == 0)) {
        //情况一:无评论、无点赞,无表情
        if ((mData.getLikes() == null) || (mData.getLikes().getCount() == 0)) {
          mTriangleImg.setVisibility(View.GONE);
        }
      }
    } else {
      mEmotionsLayout.setVisibility(View.VISIBLE);
      if ((mData.getComments() == null) || (mMediaItemWrapper.getValidCommentsDatas().size() == 0)) {
        if ((mData.getLikes() == null) || (mData.getLikes().getCount() == 0)) {
          mTriangleImg.setVisibility(View.VISIBLE);
        }
      }

      // Each emotion block is shown, with its count, only when its type has a nonzero count.
      // Counts 0, 3, 0, 1 for types 2 to 5 show just the laugh and shy blocks.
      if ((mData.getLikes(2) == null) || (mData.getLikes(2).getCount() == 0)) {
        mEmotionWowLayout.setVisibility(View.GONE);
      } else {
        mEmotionWowLayout.setVisibility(View.VISIBLE);
        mEmotionWowText.setText(String.valueOf(mData.getLikes(2).getCount()));
      }

      if ((mData.getLikes(3) == null) || (mData.getLikes(3).getCount() == 0)) {
        mEmotionLaughLayout.setVisibility(View.GONE);
      } else {
        mEmotionLaughLayout.setVisibility(View.VISIBLE);
        mEmotionLaughText.setText(String.valueOf(mData.getLikes(3).getCount()));
      }

      if ((mData.getLikes(4) == null) || (mData.getLikes(4).getCount() == 0)) {
        mEmotionHeheLayout.setVisibility(View.GONE);
      } else {
        mEmotionHeheLayout.setVisibility(View.VISIBLE);
        mEmotionHeheText.setText(String.valueOf(mData.getLikes(4).getCount()));
      }

      if ((mData.getLikes(5) == null) || (mData.getLikes(5).getCount() == 0)) {
        mEmotionShyLayout.setVisibility(View.GONE);
      } else {
        mEmotionShyLayout.setVisibility(View.VISIBLE);
        mEmotionShyText.setText(String.valueOf(mData.getLikes(5).getCount()));
      }

    }

    //点赞
    if ((mData.getLikes() == null) || (mData.getLikes().getCount() == 0)) {
      mLikeUsersName = "";
      mLikeLayout.setVisibility(View.GONE);
      if ((mData.getComments() == null) || mMediaItemWrapper.getValidCommentsDatas().size() == 0) {
        //情况一:无评论、无点赞,无表情
        if (!emotionFlag) {
          mTriangleImg.setVisibility(View.GONE);
        }
      }
    } else {
      // Under 20 liker entries, the names are joined with ", ". If that line measures two or more
      // available widths, the count text replaces the names. From 20 entries on, only the count
      // text is shown, without measuring.
      if (mData.getLikes().getData().length < 20) {

        mLikeUsersName = mData.getLikes().getData()[0].getFrom().getUsername();

        for (int i = 1; i < mData.getLikes().getData().length; i++) {
          String nameString = ", " + mData.getLikes().getData()[i].getFrom().getUsername();
          mLikeUsersName += nameString;
        }

        if (getTextViewLength(mLikeUsersName) >= 2) {
          mNameLayout.setVisibility(View.GONE);
          mLikeMore.setVisibility(View.VISIBLE);
          mLikeMore.setText(mData.getLikes().getCount() + CommicApplication.getContext().getString(R.string.name_num));
        } else {
          mNameLayout.setVisibility(View.VISIBLE);
          mLikeMore.setVisibility(View.GONE);
          // richTextView relies on mLikeUsersName being exactly as joined above.
          richTextView(mLikeUsersName);
        }
      } else {
        mNameLayout.setVisibility(View.GONE);
        mLikeMore.setVisibility(View.VISIBLE);
        mLikeMore.setText(mData.getLikes().getCount() + CommicApplication.getContext().getString(R.string.name_num));
      }

      mLikeLayout.setVisibility(View.VISIBLE);
      // Any like makes the triangle visible, whatever the comments or emotions.
      mTriangleImg.setVisibility(View.VISIBLE);
    }

    // When the new author has no name, the label keeps the text from the previous bind.
    if ((mData.getMedia_author() != null) && (!TextUtils.isEmpty(mData.getMedia_author().getUsername()))) {
      mUserName.setText(mData.getMedia_author().getUsername());
    }

    if (!needSetDate) {
      getDate(mData.getMedia_time());
      mSquareTime.setText(mCurrentDate);
    }
  }

  /**
   * Shows a time supplied from outside and pins it, so later updateText calls leave the label
   * alone.
   */
  public void setTime(long time) {
    needSetDate = true;

    getDate(time);
    mSquareTime.setText(mCurrentDate);
  }

  /**
   * Places one clickable span per liker on the joined string, walking in the same order updateText
   * used and advancing by name length plus 2 for ", ". A name that is not last gets a span over
   * the name and comma but not the space; the last name, or a single name, gets just the name. For
   * "ab, cd" the spans cover 0 to 3 ("ab,") and 4 to 6 ("cd").
   */
  public void richTextView(String stringSum) {

    SpannableString styledText = new SpannableString(stringSum);

    int position = 0;
    for (int i = 0; i < mData.getLikes().getData().length; i++) {
      final String userName = mData.getLikes().getData()[i].getFrom().getUsername();
      final int userId = mData.getLikes().getData()[i].getFrom().getUserid();

      String now = userName + ", ";
      int mLength = now.length();

      ClickableSpan span = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

          if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(userId))) {
            TransitionHelper.startPsersonActivity(userName);
          } else {
            TransitionHelper.startOtherPerson(userId, userName);
          }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
          // Underline is turned off after the default draw state, so names look like bold text
          // rather than links.
          super.updateDrawState(ds);
          ds.setColor(Color.parseColor("#DE000000"));
          ds.setUnderlineText(false);
          ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
      };

      if ((mData.getLikes().getData().length != 1) && (i != mData.getLikes().getData().length - 1)) {
        styledText.setSpan(span, position, position + mLength - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        styledText.setSpan(span, position, userName.length() + position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      position += mLength;
    }

    mLikeNameText.setText(styledText);

    mLikeNameText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Returns the text width divided by the space left after an 80dp margin. measure(0, 0) passes an
   * unspecified size, so the width is the natural one-line width. A screen 1080 wide at density 3
   * leaves 1080 - 240 = 840, and text 1680 wide returns 2.0, enough to switch updateText to the
   * count.
   */
  public float getTextViewLength(String string) {
    mCalculatText.setText(string);
    mCalculatText.measure(0, 0);
    float textWidth = mCalculatText.getMeasuredWidth();

    // width available for the like names, in screen widths
    float textSize = CommicApplication.ScreenWidth - 80 * CommicApplication.getContext().getResources().getDisplayMetrics().density;

    return textWidth / textSize;
  }

  /**
   * Clears the container first, so repeated calls replace the rows rather than append to them.
   * With no valid comments, the scroll area is hidden and nothing else changes. Otherwise the
   * newest fCommentSize valid comments are shown: 5 comments give start 2 and rows for indices 2,
   * 3 and 4, while 2 comments give rows 0 and 1.
   */
  private void updateCommentUI() {

    mCommentLayout.removeAllViews();

    if ((mData == null) || (mData.getComments() == null) || (mMediaItemWrapper.getValidCommentsDatas().size() == 0)) {
      LogHelper.e(TAG,
          mPosition + " updateCommentUI comments null " + (mData == null ? "null" : mData.getMedia_id()));
      mCommentScr.setVisibility(View.GONE);
      return;
    }

    mTriangleImg.setVisibility(View.VISIBLE);
    mCommentScr.setVisibility(View.VISIBLE);
    int maxSize = mMediaItemWrapper.getValidCommentsDatas().size();
    int start = 0;

    LogHelper.v(TAG, mPosition + " updateCommentUI " + maxSize);
    if (maxSize > fCommentSize) {
      start = maxSize - fCommentSize;
    }

    for (int i = start; i < maxSize; i++) {
      // Each row is a newly inflated layout plus a new CommentLayout; mScrImg ends up holding the
      // icon of the last row built.
      CommentLayout message = new CommentLayout(CommicApplication.getContext());

      LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.cell_scr_comments, null, false);

      mScrImg = (ImageView) view.findViewById(R.id.square_comment_scr_img);
      mScrImg.setImageBitmap(mCommentsBitmap);

      // A null sender name is replaced in the shared data by the text "null", so setComment can
      // measure and show it.
      if (mMediaItemWrapper.getValidCommentsDatas().get(i).getFrom().getUsername() == null) {
        mMediaItemWrapper.getValidCommentsDatas().get(i).getFrom().setUsername("null");
      }

      message.setComment(mMediaItemWrapper.getValidCommentsDatas().get(i));

      // The icon is visible only on the row built from index 0; other rows are INVISIBLE, which
      // keeps the icon's space, so the text starts at the same place.
      if (i == 0) {
        mScrImg.setVisibility(View.VISIBLE);
      } else {
        mScrImg.setVisibility(View.INVISIBLE);
      }

      view.addView(message);
      mCommentLayout.addView(view);
    }
  }

  public MediaItemWrapper getmMediaItemWrapper() {

    return mMediaItemWrapper;
  }

  public void setmMediaItemWrapper(MediaItemWrapper mMediaItemWrapper) {

    this.mMediaItemWrapper = mMediaItemWrapper;
  }

  @Override
  public <V> void request(V v) {

  }

  @Override
  public <T> T getData() {

    return null;
  }

  /**
   * Returns -1 when no data is bound or the type is not listed; each listed type other than 7 and
   * 19 yields the media id.
   */
  @Override
  public int getResourceId(int type) {

    // icon (7) and follow (19) requests are keyed by the author, the rest by the media
    int ret = -1;
    if (mData != null) {
      if (type == 6) {
        ret = mData.getMedia_id();
      } else if (type == 7) {
        ret = mData.getMedia_author().getUserid();
      } else if (type == 3) {
        ret = mData.getMedia_id();
      } else if (type == 4) {
        ret = mData.getMedia_id();
      } else if (type == 2) {
        ret = mData.getMedia_id();
      } else if (type == 1) {
        ret = mData.getMedia_id();
      } else if (type == 19) {
        ret = mData.getMedia_author().getUserid();
      } else if (type == 29) {
        ret = mData.getMedia_id();
      } else if (type == 30) {
        ret = mData.getMedia_id();
      } else if (type == 31) {
        ret = mData.getMedia_id();
      } else if (type == 32) {
        ret = mData.getMedia_id();
      } else if (type == 33) {
        ret = mData.getMedia_id();
      }
    }

    return ret;
  }

  /**
   * Returns null before any data is bound.
   */
  @Override
  public String getMedia_link() {

    return mData == null ? null : mData.getMedia_link();
  }

  /**
   * Returns -1 before any data is bound.
   */
  @Override
  public int getUserid() {

    return mData == null ? -1 : mData.getMedia_author().getUserid();
  }

  @Override
  public String getLog() {

    return mData != null ? mData.getMedia_caption() : null;
  }

  /**
   * Version parsed by BaseNetRequest from the author's avatar URL; needs bound data.
   */
  @Override
  public int getIconVersion() {

    return BaseNetRequest.getVersionFromIconUrl(mData.getMedia_author().getUseravatar());
  }

  /**
   * Acts only when the base class accepts the response. It then turns the request type into a UI
   * update and returns true, while unknown types and rejected responses return false. Types 6 and
   * 7 read the bitmap from BitmapController under the id built from resource, type and request id,
   * and keep the placeholder when that bitmap is null. Types 1 and 2 also post COMMEND_UI_CHANGE
   * with the media id on EventBus for any subscriber.
   */
  @Override
  public boolean handlerRequest(Integer resource, Integer requestType, Integer requestId) {

    if (super.handlerRequest(resource, requestType, requestId)) {
      Bitmap bitmap;

      switch (requestType) {
      case 6:
        bitmap =
            BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId),
                requestType, requestId);
        LogHelper.w(TAG, "setImage: " + mPosition);

        if (bitmap != null) {
          mSquareImage.setImageBitmap(bitmap);
        } else {
          LogHelper.w(TAG, "set image bitmap is null!" + mPosition);
        }

        return true;
      case 7:
        bitmap =
            BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId),
                requestType, requestId);

        if (bitmap != null) {
          mUserIcon.setImageBitmap(bitmap);
        } else {
          LogHelper.w(TAG, "set icon bitmap is null!" + mPosition);
        }

        return true;
      case 3:
      // Type 3, sent by the comment and reply boxes, and type 4, sent from the own-comment dialog,
      // both rebuild comments and text the same way updateComment does.
      case 4:
        LogHelper.i(TAG, "updateComment: " + mPosition);
        updateCommentUI();
        updateText();
        return true;
      case 19:
        setFollowedState();
        return true;
      case 1:

        updateCommendImage(true);
        EventBus.getDefault().post(new UIEventMsg(EventID.COMMEND_UI_CHANGE, "UI change", mData.getMedia_id()));

        return true;

      case 2:
        updateCommendImage(false);
        EventBus.getDefault().post(new UIEventMsg(EventID.COMMEND_UI_CHANGE, "UI change", mData.getMedia_id()));

        return true;
      case 29:
      // Any of 29 to 32 counts as an emotion being set.
      case 30:
      case 31:
      case 32:
        updateEmotionImage(true);
        return true;
      case 33:
        updateEmotionImage(false);
        return true;
      default:
        break;
      }
    }

    return false;
  }
}
