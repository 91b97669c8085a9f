package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.view.adapter.ViewPagerAdapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-start guide: a few swipeable pages; a tap on the last one closes it. Dismissing it in
 * any way records the "guide" preference, so it shows only once; the splash screen's dismiss
 * listener then carries on to the login buttons.
 */
public class GuideDialog extends Dialog {
    private static final int[] PAGE_TEXTS = { R.string.notice_guice1, R.string.notice_guice2,
            R.string.notice_guice3 };

    private ViewPager mViewPager;

    public GuideDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mViewPager = (ViewPager) findViewById(R.id.guide_pager);

        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < PAGE_TEXTS.length; i++) {
            TextView page = new TextView(getContext());
            page.setText(PAGE_TEXTS[i]);
            page.setGravity(Gravity.CENTER);
            page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // A tap turns to the next page; on the last page it closes the guide.
            final int next = i + 1;
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (next < PAGE_TEXTS.length) {
                        mViewPager.setCurrentItem(next, true);
                    } else {
                        dismiss();
                    }
                }
            });
            pages.add(page);
        }
        mViewPager.setAdapter(new ViewPagerAdapter(pages));
    }

    @Override
    public void dismiss() {
        // Set before the dismiss listener runs, since the splash screen checks it again there.
        LoginStatus.setGuide(true);
        super.dismiss();
    }
}
