/*
 * Shows one user's uploaded items in a swipeable pager, with the title made from the user name
 * plus a fixed suffix string. Callers set the name, the item list and the start position through
 * the setters before the dialog is first shown, because onCreate reads them only once, to build
 * the title and the adapter. Afterwards refreshData passes a changed item id to the adapter, and
 * it closes the dialog with a toast once the list is empty.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.adapter.PersonalDetailAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 个人上传详细
 *
 */
public class PersonalDetailDialog extends Dialog {

    private static final String TAG = PersonalDetailDialog.class.getSimpleName();
    private ImageButton mBackButton;
    private TextView mTitleTextView;
    private ViewPager mViewPager;

    private String mUserName;
    private ArrayList<MediaItemWrapper> mSquareList;
    private PersonalDetailAdapter mAdapter;
    private int mPosition;

    /**
     * The theme id goes straight to Dialog and sets the window style.
     */
    public PersonalDetailDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Runs when the dialog is first shown. A user name left unset at that point makes the title
     * begin with "null", because of Java string concatenation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_personal_detail);

        mBackButton = (ImageButton)findViewById(R.id.personal_detail_backImageButton);
        mTitleTextView = (TextView)findViewById(R.id.personal_detail_titleTextView);
        mViewPager = (ViewPager)findViewById(R.id.personal_detail_viewpager);
        
        mTitleTextView.setText(mUserName
                + CommicApplication.getContext().getResources().getString(R.string.comic_title_suffix));
        mAdapter = new PersonalDetailAdapter(mSquareList);
        mViewPager.setAdapter(mAdapter);
        // Opens on the item the caller picked, not on the first page.
        mViewPager.setCurrentItem(mPosition);
        LogHelper.d(TAG, "mPosition" + mPosition);
        mBackButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));

        // cancel() also fires any cancel listener before it dismisses, unlike a direct dismiss().
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // This empty listener replaces any dismiss listener that was set on the dialog before
        // onCreate ran.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public ArrayList<MediaItemWrapper> getmSquareList() {
        return mSquareList;
    }

    public void setmSquareList(ArrayList<MediaItemWrapper> mSquareList) {
        this.mSquareList = mSquareList;
    }

    public int getmPosition() {
        return mPosition;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    /**
     * Needs onCreate to have run first, because mAdapter is only created there. The adapter checks
     * its list against the id. If the list is then empty and isSeleted is true, the dialog closes
     * and a toast is shown. With an empty list and isSeleted false, the dialog stays open on an
     * empty pager.
     */
    public void refreshData(int id, boolean isSeleted) {
        mAdapter.checkSquareList(id);
        if (mAdapter.getmList().size() == 0) {
            if (isSeleted) {
                this.dismiss();
                Toast.makeText(CommicApplication.getContext(),
                        CommicApplication.getContext().getResources().getString(R.string.delete_per_toast), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // Runs on every path, including right after dismiss, so the adapter always matches its
        // list.
        mAdapter.notifyDataSetChanged();
    }

}
